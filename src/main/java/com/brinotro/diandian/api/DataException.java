package com.brinotro.diandian.api;

/**
 * Checked exception with no fields and no message of its own.
 */
public final class DataException extends Exception {

}
