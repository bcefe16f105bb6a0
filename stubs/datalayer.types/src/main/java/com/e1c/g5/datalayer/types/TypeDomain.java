// Stand-in for the platform module datalayer.types (see stubs/ in the README).
package com.e1c.g5.datalayer.types;

/**
 * Stands in for the platform's type of a column: strings and bytes of a length (0: no bound;
 * fixed bytes always have it), integer ids and the Undefined type.
 */
public class TypeDomain {

  /** The kinds of column. */
  public enum Kind { STRING, BYTES, INTEGER_ID, UNDEFINED }

  private final Kind kind;
  private final int length;
  private final boolean fixedLength;

  protected TypeDomain(Kind kind, int length, boolean fixedLength) {
    this.kind = kind;
    this.length = length;
    this.fixedLength = fixedLength;
  }

  public static TypeDomain bytes(int length, boolean fixedLength) {
    return new TypeDomain(Kind.BYTES, length, fixedLength);
  }

  public static TypeDomain string(int length) {
    return new TypeDomain(Kind.STRING, length, false);
  }

  public static TypeDomain integerId() {
    return new TypeDomain(Kind.INTEGER_ID, 0, false);
  }

  public static TypeDomain undefined() {
    return new TypeDomain(Kind.UNDEFINED, 0, false);
  }

  public Kind getKind() {
    return kind;
  }

  public int getLength() {
    return length;
  }

  public boolean isFixedLength() {
    return fixedLength;
  }
}
