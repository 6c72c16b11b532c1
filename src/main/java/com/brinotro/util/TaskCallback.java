package com.brinotro.util;

/**
 * Receives the results of an asynchronous call.
 */
public abstract class TaskCallback<T> {

    public abstract void deliver(Object[] results);
}
