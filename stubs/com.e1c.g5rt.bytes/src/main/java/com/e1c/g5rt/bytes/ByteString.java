// Stand-in for the platform module com.e1c.g5rt.bytes (see stubs/ in the README).
package com.e1c.g5rt.bytes;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

/** Stands in for the platform's immutable byte string: equal by content. */
public final class ByteString {

  public static final ByteString EMPTY = new ByteString(new byte[0]);

  private final byte[] bytes;

  private ByteString(byte[] bytes) {
    this.bytes = bytes;
  }

  /** Keeps the given array; the caller must not change it afterwards. */
  public static ByteString wrap(byte[] bytes) {
    return new ByteString(bytes);
  }

  public int size() {
    return bytes.length;
  }

  /** Drops the first {@code beginIndex} bytes. */
  public ByteString substring(int beginIndex) {
    return new ByteString(Arrays.copyOfRange(bytes, beginIndex, bytes.length));
  }

  /** The bytes themselves, not a copy: they must not be changed. */
  public byte[] asUnsafeByteArray() {
    return bytes;
  }

  public ByteBuffer asReadOnlyByteBuffer() {
    return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
  }

  public String toHexString() {
    return HexFormat.of().formatHex(bytes);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public String toString() {
    return toHexString();
  }
}
