package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to UserExistException.
 */
public final class UserExistsException extends Exception {

}
