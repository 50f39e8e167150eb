/*
 * Extends the crash report with a public list of file details, which can also be read and replaced
 * through a plain getter and setter.
 */
package de.pelmelin.scanviewapp.data;

import de.pelmelin.acralog.CrashReport;
import de.pelmelin.scanviewlib.FileDetails;

import java.util.List;

public class AppData extends CrashReport {
	public List<FileDetails> listOfFilesAdded;
	
	public List<FileDetails> getListOfFilesAdded() {
		return listOfFilesAdded;
	}
	
	public void setListOfFilesAdded(List<FileDetails> listOfFilesAdded) {
		this.listOfFilesAdded = listOfFilesAdded;
	}
}
