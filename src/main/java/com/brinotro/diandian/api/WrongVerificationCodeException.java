package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to WrongIdentifyingCode.
 */
public final class WrongVerificationCodeException extends RuntimeException {

}
