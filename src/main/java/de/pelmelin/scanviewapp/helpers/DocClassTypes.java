/*
 * Integer codes for document-class kinds, with -1 for an unknown kind.
 */
package de.pelmelin.scanviewapp.helpers;

public class DocClassTypes {
    public static final int Unknown = -1;
    public static final int Normal = 0;
    public static final int ParentOnlyClass = 1;
    public static final int ParentWithDocuments = 2;
    public static final int ParentWithoutDocuments = 3;
    public static final int Global = 4;
}
