/*
 * Holds shared keys, request codes and fixed IDs used across the app; nothing here is computed,
 * and several names share one value.
 */
package de.pelmelin.scanviewapp.utils;

/**
 * Contains constants for whole project.
 */
public class Constants {

    public static final String SharedPreferencesKey = "de.pelmelin.scanviewapp";
    /**
     * KEY_USERFOLDER_ID and KEY_DOCUMENT_ID are both "ID", the same key the folder tree reads from
     * each folder map.
     */
    public static final String KEY_USERFOLDER_ID = "ID";
    public static final String KEY_DOCUMENT_ID = "ID";
    public static final String OPEN_FILE_UPLOAD_ACTIVITY = "FileUploadActivityKey";

    /**
     * Folder IDs are kept as strings, so they match string IDs such as those read from folder
     * maps.
     */
    public static final String USER_FOLDER_ID_RECENTLY_EDITED_DOCS = "1";
    public static final String USER_FOLDER_ID_TRASHBIN = "3";
    public static final String DOC_CLASS = "doc_class";

    public static final String INTERNET_TIMEOUT = "scanview_timeout_";
    /**
     * A FileProvider authority must equal the one declared for the provider in the manifest, or
     * building content URIs with it fails.
     */
    public static final String FILE_PROVIDER = "de.allgeierit.scanviewapp.fileprovider";
    public static final String INTENT_NOTES_LIST = "notes_list";
    public static final String INTENT_NOTE = "note";
    public static final String INTENT_IS_EDIT = "is_edit";

    /**
     * Codes that tell results apart; any two reaching the same handler must differ, for example
     * OPEN_FILE_CHOOSER 2000 and PICKFILE_REQUEST_CODE 2001.
     */
    public static final int OPEN_FILE_CHOOSER = 2000;
    public static final int OPEN_CAMERA = 1000;
    public static final int EDIT_FILE = 999;
    public static final int EDIT_IMAGE = 998;
    public static final int SCAN_CAMERA = 200;
    public static final int RESULT_CODE_FILTER_INBOX = 1001;
    public static final int RESULT_SELECTED = 1222;
    public static final int NORMAL_INDEX_FIELD_ID_LIMIT = 90000000;

    public static final Integer INBOX_INTENT_ID = 1;
    public static final Integer OUTBOX_INTENT_ID = 2;

    /**
     * FILTER_REMINDERS is the same Integer as INBOX_INTENT_ID, so both are 1 and changing one
     * changes the other.
     */
    public static final Integer FILTER_REMINDERS = INBOX_INTENT_ID;
    public static final Integer FILTER_CURRENT_MESSAGE = 0;
    public static final String INTENT_TAG_ADD_FILE_NOTE_LIST = "NotesList";
    public static final String INTENT_TAG_ADD_FILE_FILE_ID = "FileID";

    public static final String INBOX_OUTBOX_INTENT = "Inbox_Outbox";
    public static final String INTENT_TAG_ITEM_ID = "ItemId";
    public static final String LEAD_TOOLS_SERVICE_URL = "LeadtoolsServiceUrl";
    public static final String LEAD_TOOLS_SERVICE_HOST = "LeadtoolsServiceHost";
    public static final String DO_NOT_SHOW_REFRESH_ICON = "DoNotShowRefreshIcon";

    public static final String AnnotationSupport = "AnnotationSupport";
    public static final String VIEWER_SUPPORT = "ViewerSupport";
    public static final String USER_FOLDER = "user_folder";
    public static final String SHOW_LOGIN_WINDOW = "show_login_window";

    /**
     * Permission request codes come back in the result callback, so each must differ from the
     * other codes handled there.
     */
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 10098;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 300;
    public static final int MAXPICSIZE=1024;

    public static final int PICKFILE_REQUEST_CODE=2001;
    public static final String INTENT_IS_FROM_DOCUMENT_DETAILS = "from_document_detail";
    public static final String INTENT_IS_FROM_ADD_DOCUMENT = "from_add_document";
}
