package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to KitchenExistException.
 */
public final class KitchenExistException extends RuntimeException {

}
