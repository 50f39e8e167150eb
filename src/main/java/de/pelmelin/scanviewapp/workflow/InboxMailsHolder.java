package de.pelmelin.scanviewapp.workflow;

import java.util.ArrayList;
import java.util.Map;

/**
 * Process-wide singleton that hands the mails of a chosen inbox node from InboxFilterFragment to
 * MailsFragment; the reader clears it after use.
 */
public class InboxMailsHolder {

    private static final InboxMailsHolder holder = new InboxMailsHolder();
    private ArrayList<Map<String, Object>> mData;

    public static InboxMailsHolder getInstance() {
        return holder;
    }

    public ArrayList<Map<String, Object>> getData() {
        return mData;
    }

    public void setData(ArrayList<Map<String, Object>> data) {
        mData = data;
    }
}
