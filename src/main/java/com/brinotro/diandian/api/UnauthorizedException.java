package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to NotSignInException.
 */
public final class UnauthorizedException extends Exception {

}
