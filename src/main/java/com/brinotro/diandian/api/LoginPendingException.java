package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to UserNotFoundException.
 */
public final class LoginPendingException extends Exception {

}
