package com.e1c.g5rt.rtmetadata.inprocess.internal;

import com.e1c.g5rt.bytes.ByteString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The message digest of metadata content and snapshots: SHA-256.
 */
public final class DigestUtils {

    private static final String ALGORITHM = "SHA-256";

    public static final int DIGEST_LENGTH = 32;

    /**
     * Stands for "no data" where a path is written without an object: all zero bytes, which no
     * content hashes to.
     */
    public static final ByteString EMPTY_HASH = ByteString.wrap(new byte[DIGEST_LENGTH]);

    private DigestUtils() {
    }

    public static MessageDigest newMessageDigest() {
        try {
            return MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
