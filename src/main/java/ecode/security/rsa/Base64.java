package ecode.security.rsa;

/**
 * Base64 as commons-codec does it (no line breaks).
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
