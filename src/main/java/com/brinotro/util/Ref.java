package com.brinotro.util;

/**
 * Holder for a value a method hands back besides its return value.
 */
public final class Ref<T> {
    public T value;
}
