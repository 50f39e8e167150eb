/*
 * Holds the properties of one field in a single instance that lives for the whole process and is
 * reached through getInstance. These are its name, length limit, flags, type and group, word-list
 * rows, selected value, column settings, raw property map, the document class and field IDs, and a
 * request object. Whoever calls getInstance shares this state. A value therefore stays as the last
 * writer set it until someone overwrites it. No method resets the holder. Each setter replaces
 * exactly one value, so a reader may see values left over from an earlier field unless every one
 * is set again.
 */
package de.pelmelin.scanviewapp.data;

import de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataRequest;

import java.util.ArrayList;
import java.util.Map;

public class FieldPropertiesHolder {

    /**
     * Built once when the class is initialised; getInstance hands back this same object on every
     * call.
     */
    private static final FieldPropertiesHolder holder = new FieldPropertiesHolder();
    private String mFieldName;
    private int mMaxLength;
    private boolean mIsMandatory;
    private boolean mIsReadOnly;
    private int mCurrentFieldType;
    private int mCurrentFieldGroup;
    /**
     * Each row of the word list is a map from column key to value; the setter keeps the caller's
     * list itself, so later changes to that list show here too.
     */
    private ArrayList<Map<String, Object>> mWordListItems;
    private String mSelectedValue;
    /**
     * Unlike the other fields, these three have explicit defaults: false and two empty strings. So
     * until a setter runs, the column getters return "" rather than null.
     */
    private boolean mIsOnlyListValues = false;
    private String mColumnDestinations = "";
    private String mColumnHeaders = "";
    private Map<String, Object> mFieldProperties;
    private boolean mMultipleValues;

    public static FieldPropertiesHolder getInstance() {
        return holder;
    }

    /**
     * Document class and field IDs, both null until set; they sit apart from the other properties
     * and are plain stored strings.
     */
    private String docClassID;
    private String fieldID;

    /**
     * Stored as given; the holder never reads it itself and only returns it through the getter.
     */
    private GetFieldPropertiesWithDataRequest fieldPropertiesWithDataRequest;

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int maxLength) {
        this.mMaxLength = maxLength;
    }

    public boolean isIsMandatory() {
        return mIsMandatory;
    }

    public void setIsMandatory(boolean isMandatory) {
        this.mIsMandatory = isMandatory;
    }

    public boolean getIsReadOnly() {
        return mIsReadOnly;
    }

    public void setIsReadOnly(boolean isReadOnly) {
        this.mIsReadOnly = isReadOnly;
    }

    public ArrayList<Map<String, Object>> getWordListItems() {
        return mWordListItems;
    }

    public void setWordListItems(ArrayList<Map<String, Object>> wordListItems) {
        mWordListItems = wordListItems;
    }

    public boolean getIsMultipleValues() {
        return mMultipleValues;
    }

    public void setMultipleValues(boolean multipleValues) {
        mMultipleValues = multipleValues;
    }

    public Map<String, Object> getFieldProperties() {
        return mFieldProperties;
    }

    /**
     * Keeps the caller's map by reference, not a copy, so changes the caller makes later are
     * visible through getFieldProperties.
     */
    public void setFieldProperties(Map<String, Object> mFieldProperties) {
        this.mFieldProperties = mFieldProperties;
    }

    public String getColumnHeaders() {
        return mColumnHeaders;
    }

    public void setColumnHeaders(String mColumnHeaders) {
        this.mColumnHeaders = mColumnHeaders;
    }

    public String getColumnDestinations() {
        return mColumnDestinations;
    }

    public void setColumnDestinations(String mColumnDestinations) {
        this.mColumnDestinations = mColumnDestinations;
    }

    public boolean getIsOnlyListValues() {
        return mIsOnlyListValues;
    }

    public void setIsOnlyListValues(boolean mIsOnlyListValues) {
        this.mIsOnlyListValues = mIsOnlyListValues;
    }

    public String getSelectedValue() {
        return mSelectedValue;
    }

    public void setSelectedValue(String mSelectedValue) {
        this.mSelectedValue = mSelectedValue;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String mFieldName) {
        this.mFieldName = mFieldName;
    }

    public int getCurrentFieldType() {
        return mCurrentFieldType;
    }

    public void setCurrentFieldType(int currentFieldType) {
        this.mCurrentFieldType = currentFieldType;
    }

    public int getCurrentFieldGroup() {
        return mCurrentFieldGroup;
    }

    public void setCurrentFieldGroup(int currentFieldGroup) {
        this.mCurrentFieldGroup = currentFieldGroup;
    }

    public GetFieldPropertiesWithDataRequest getFieldPropertiesWithDataRequest() {
        return fieldPropertiesWithDataRequest;
    }

    public void setFieldPropertiesWithDataRequest(GetFieldPropertiesWithDataRequest fieldPropertiesWithDataRequest) {
        this.fieldPropertiesWithDataRequest = fieldPropertiesWithDataRequest;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setDocClassID(String docClassID) {
        this.docClassID = docClassID;
    }

    public String getDocClassID() {
        return docClassID;
    }
}
