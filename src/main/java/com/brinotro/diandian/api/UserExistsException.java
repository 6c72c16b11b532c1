package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to UserExistException.
 */
public final class UserExistsException extends RuntimeException {

}
