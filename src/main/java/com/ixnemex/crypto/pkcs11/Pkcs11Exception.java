package com.ixnemex.crypto.pkcs11;

/** Pkcs11 exceptions */
public class Pkcs11Exception extends Exception {
  private static final long serialVersionUID = -5749005461888779457L;

  /** Error Code */
  protected final int myCode;

  /** Constructor
   * @param code Error code
   */
  public Pkcs11Exception(final int code) {
    super();
    myCode = code;
  }

  /** Constructor
   * @param code Error code
   * @param s Exception message
   */
  public Pkcs11Exception(final int code, final String s) {
    super(s);
    myCode = code;
  }

  /** Constructor
   * @param s Exception message
   */
  public Pkcs11Exception(final String s) {
    // Code 0 renders in getMessage as "0 (0x0) CKR_OK".
    this(0, s);
  }

  /** Constructor
   * @param message Exception message
   * @param cause cause of exception (exception chaining)
   */
  public Pkcs11Exception(final String message, final Throwable cause) {
    super(message, cause);
    myCode = 0;
  }

  /** Constructor
   * @param cause cause of exception (exception chaining)
   */
  public Pkcs11Exception(final Throwable cause) {
    super(cause);
    myCode = 0;
  }

  /**
   * @return error code
   */
  public int getCode() {
    return myCode;
  }

  @Override
  public String getMessage() {
    // Every message starts with the decoded code, for example "160 (0xa0) CKR_PIN_INCORRECT,
    // login"; the code-only constructor leaves the base message null, printed as "null".
    return Pkcs11.ckr2string(myCode) + ", " + super.getMessage();
  }
}
