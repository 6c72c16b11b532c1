package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to ParamsInvalidException.
 */
public final class BadRequestException extends Exception {

}
