/*
 * Callback that receives a search field update, either by name and value or by id alone.
 */
package de.pelmelin.scanviewapp.helpers;

public interface SearchFieldUpdate {
    void updateSearchField(String fieldName, String fieldValue);
    void updateSearchField(String fieldId);
}
