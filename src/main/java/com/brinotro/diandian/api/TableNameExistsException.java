package com.brinotro.diandian.api;

/**
 * Unchecked exception with no fields; ErrorCodes maps it to TableNameExistException.
 */
public final class TableNameExistsException extends RuntimeException {

}
