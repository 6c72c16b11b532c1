package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to WrongPasswordException.
 */
public final class WrongPasswordException extends RuntimeException {

}
