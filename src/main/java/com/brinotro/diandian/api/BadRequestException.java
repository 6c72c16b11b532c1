package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to ParamsInvalidException.
 */
public final class BadRequestException extends RuntimeException {

}
