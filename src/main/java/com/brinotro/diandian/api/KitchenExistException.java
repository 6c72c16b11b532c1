package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to KitchenExistException.
 */
public final class KitchenExistException extends Exception {

}
