/*
 * Integer codes for field groups, compared in GetDocClassAsyncTask to keep only normal and
 * attribute fields.
 */
package de.pelmelin.scanviewapp.helpers;

public class FieldGroup {
    public static int NormalField = 0;
    public static int CustomSystemField = 1;
    public static int SystemField = 2;
    public static int AttributeField = 3;
}
