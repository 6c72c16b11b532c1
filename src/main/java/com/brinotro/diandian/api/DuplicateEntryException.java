package com.brinotro.diandian.api;

/**
 * Checked exception with no fields; ErrorCodes maps it to TableNameExistException.
 */
public final class DuplicateEntryException extends Exception {

}
