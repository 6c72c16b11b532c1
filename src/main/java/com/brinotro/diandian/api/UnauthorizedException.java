package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to NotSignInException.
 */
public final class UnauthorizedException extends RuntimeException {

}
