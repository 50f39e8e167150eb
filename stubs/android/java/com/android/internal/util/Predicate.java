package com.android.internal.util;

/**
 * Stand-in for the framework's internal Predicate, which Android 9 and later no longer hold:
 * ACRA 4.9.2 (org.acra.util.IOUtils) still names it, and the app runs here on Android 15.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
