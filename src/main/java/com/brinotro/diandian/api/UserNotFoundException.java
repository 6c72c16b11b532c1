package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to UserNotFoundException.
 */
public final class UserNotFoundException extends RuntimeException {

}
