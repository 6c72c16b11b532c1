package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields and no message of its own.
 */
public final class DataException extends RuntimeException {

}
