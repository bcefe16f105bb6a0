/*
 * Immutable value pairing a name with a bare digest, checked on construction: both must be
 * non-null and the hash exactly DIGEST_LENGTH bytes long. Equality and hashing use both fields, so
 * instances can serve as map keys or set members.
 */
package com.e1c.g5rt.rtmetadata.inprocess.internal.repository;

import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;
import com.e1c.g5rt.rtmetadata.inprocess.internal.DigestUtils;

public final class NamedHash {

	private final String name;
	private final ByteString hash;

	public NamedHash(String name, ByteString hash) {
		G5Preconditions.checkArgumentNotNull(name);
		G5Preconditions.checkArgumentNotNull(hash);
		// Accepts only a bare digest of exactly DIGEST_LENGTH bytes; a CONTENT_HASH_SIZE value with
		// its prefix is rejected.
		Preconditions.checkArgument(hash.size() == DigestUtils.DIGEST_LENGTH);
		this.name = name;
		this.hash = hash;
	}

	public String getName() {
		return this.name;
	}

	public ByteString getHash() {
		return this.hash;
	}

	@Override
	public String toString() {
		// Produces "name: " followed by the hash in hex.
		return this.name + ": " + this.hash.toHexString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NamedHash namedHash = (NamedHash) o;
		// Compares names first and returns early, so the hash is compared only when the names
		// match.
		if (!this.name.equals(namedHash.name)) {
			return false;
		}
		return this.hash.equals(namedHash.hash);
	}

	@Override
	public int hashCode() {
		int result = this.name.hashCode();
		// Usual 31-multiplier combination over the same two fields that equals compares, which
		// keeps it consistent with equals.
		result = 31 * result + this.hash.hashCode();
		return result;
	}
}
