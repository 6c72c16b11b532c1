package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to WrongIdentifyingCode.
 */
public final class UserRegisteredException extends Exception {

}
