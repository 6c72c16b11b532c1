/*
 * Declares a checked exception that carries no message or cause.
 */
package com.brinotro.diandian.printer;

public final class PrinterException extends Exception {

    public PrinterException() {
    }

}
