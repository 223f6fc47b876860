package wt.util.resource;

public enum MessageCategory
{
  INFO((byte)0),
  WARNING((byte)1),
  ERROR((byte)2);

  private final byte value;

  private MessageCategory(byte value) {
    this.value = value;
  }

  public byte getByte() {
    return this.value;
  }
}
