/*
 * Integer codes 0 to 7 for field data types.
 */
package de.pelmelin.scanviewapp.helpers;

public class FieldType {
    public static final int String = 0;
    public static final int Number = 1;
    public static final int Currency = 2;
    public static final int DateTime = 3;
    public static final int FullText = 4;
    public static final int Counter = 5;
    public static final int User = 6;
    public static final int Category = 7;
}
