package altarel.util;

/**
 * A record item's data type.
 */
public enum DataType {
  /**
   * The <code>Boolean</code> data type.
   */
  Boolean,
  /**
   * The <code>Integer</code> data type.
   */
  Integer,
  /**
   * The <code>Long</code> data type.
   */
  Long,
  /**
   * The <code>Double</code> data type.
   */
  Double,
  /**
   * The <code>String</code> data type.
   */
  String,
  /**
   * The data type of an item that can not be processed and must be uploaded as it is.
   */
  Unhandled,
}
