/*
 * Serializable record for one note, holding its name, its text and the id of the file it belongs
 * to.
 */
package de.pelmelin.scanviewlib;

import java.io.Serializable;

public class NotesDetails implements Serializable {

	private String Name;

	private String NoteText;

	private String FileId;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getNoteText() {
		return NoteText;
	}

	public void setNoteText(String noteText) {
		NoteText = noteText;
	}


	public String getFileId() {
		return FileId;
	}

	public void setFileId(String id) {
		this.FileId = id;
	}

}
