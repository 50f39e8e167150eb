/*
 * Holds the state of one document: its content Uri, display name, extension, text data, id,
 * attached notes and two flags for whether it is being created or edited. A single shared instance
 * is reachable through getInstance, while the public constructor still allows separate copies.
 * Parceling carries only the Uri, name, data, extension and id, so notes, the FileURI field and
 * both flags are lost when an object crosses a Parcel. getItemName and setItemName both depend on
 * the extension already being set.
 */
package de.pelmelin.scanviewlib;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class FileDetails implements Parcelable {

	private static final String TAG = FileDetails.class.getSimpleName();

	/**
	 * Created once when the class loads and returned by getInstance, so every caller of
	 * getInstance reads and changes the same fields.
	 */
	private static final FileDetails holder = new FileDetails();

	private String fileId;

	private Uri file;
	private Uri FileURI;

	public String itemName = "";

	private String fileExtension = "";

	private String FileData;

	private List<NotesDetails> NoteList;

	private boolean isCreatingDocument;

	private boolean isEditingFile;

	public FileDetails() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them (Uri, name, data, extension,
	 * id); changing one order without the other shifts every later string into the wrong field.
	 */
	private FileDetails(Parcel in) {

		super();
        file = in.readParcelable(Uri.class.getClassLoader());
        itemName = in.readString();
		FileData = in.readString();
        fileExtension = in.readString();
        fileId = in.readString();
	}

	public boolean getIsCreatingDocument() {
		return isCreatingDocument;
	}

	public void setCreatingDocument(boolean isCreatingDocument) {
		this.isCreatingDocument = isCreatingDocument;
	}

	public boolean getIsEditingFile() {
		return isEditingFile;
	}

	public void setEditingFile(boolean isEditingFile) {
		this.isEditingFile = isEditingFile;
	}

	public static FileDetails getInstance() {
		return holder;

	}

	/**
	 * Sets the name and extension to null, so setFileExtension and setItemName must be called
	 * again before getItemName, which calls endsWith on the name; the creating and editing flags
	 * are left as they were.
	 */
	public void clearFileDetails() {
		file = null;
		itemName = null;
		fileExtension = null;
		FileData = null;
		fileId = null;
        NoteList = null;
	}

	public String getFileData() {
		return FileData;
	}

	public void setFileData(String fileData) {
		FileData = fileData;
	}

	public Uri getFile() {
        return file;
	}

	public void setFile(Uri file) {
		this.file = file;
	}

	public String getItemName() {
		// Strips a trailing ".ext", and a name that is only the extension (a file name without a dot)
		// becomes empty, overwriting the stored field; with "pdf", "mypdf.pdf.v2.pdf" becomes "mypdf.pdf.v2".
		if (itemName.endsWith("." + fileExtension))
			itemName = itemName.substring(0, itemName.length() - fileExtension.length() - 1);
		itemName = itemName.equals(fileExtension) ? "" : itemName;
		return itemName;
	}

	public void setItemName(String fileName) {
		// Only strips a trailing ".ext" when the extension is already set, so call setFileExtension first.
		if (fileName.endsWith("." + fileExtension))
			fileName = fileName.substring(0, fileName.length() - fileExtension.length() - 1);
		this.itemName = fileName;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public List<NotesDetails> getNoteList() {
		return NoteList;
	}

	public void setNoteList(List<NotesDetails> NoteList) {
		this.NoteList = NoteList;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
        // The Uri is written first with the given flags, followed by the strings in the order the
        // parcel constructor reads them back.
        parcel.writeParcelable(file, i);
        parcel.writeString(itemName);
		parcel.writeString(FileData);
		parcel.writeString(fileExtension);
		parcel.writeString(fileId);
	}

	/**
	 * Android uses this to rebuild objects from a Parcel; each one comes from the private parcel
	 * constructor, not from the shared instance.
	 */
	public static final Creator<FileDetails> CREATOR = new Creator<FileDetails>() {
		@Override
		public FileDetails createFromParcel(Parcel in) {
			return new FileDetails(in);
		}

		@Override
		public FileDetails[] newArray(int size) {
			return new FileDetails[size];
		}
	};

}
