/*
 * Callback for a click on an index field, or on that field's scan action together with the scan
 * title, both identified by field ID.
 */
package de.pelmelin.scanviewapp.listeners;

public interface OnIndexFieldClickListener
{
	void onFieldClick(int fieldID);
    void onScanClick(String scanTitle, int fieldID);
}
