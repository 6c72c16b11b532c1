package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to WrongPasswordException.
 */
public final class PasswordConflictException extends Exception {

}
