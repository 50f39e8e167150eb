/*
 * Parameter holder for GetFieldPropertiesWithDataAsyncTask. The class id, field id and request
 * fields can be changed through setters, but the action type is fixed at construction. The
 * request-field list is stored by reference, not copied.
 */
package de.pelmelin.scanviewapp.helpers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Model which holds parameters for {@link GetFieldPropertiesWithDataAsyncTask}.
 */
public class GetFieldPropertiesWithDataRequest {
    private static final String TAG = "de.pelmelin.scanviewapp.helpers.GetFieldPropertiesWithDataRequest";
    private int docClassId;
    private int fieldId;
    private ArrayList<Map<String, Object>> requestFields;
    private final IndexActionType type;

    public GetFieldPropertiesWithDataRequest(int docClassId, int fieldId, ArrayList<Map<String, Object>> requestFields, IndexActionType type) {
        this.docClassId = docClassId;
        this.fieldId = fieldId;
        this.requestFields = requestFields;
        this.type = type;
    }

    public int getDocClassId() {
        return docClassId;
    }

    public void setDocClassId(int docClassId) {
        this.docClassId = docClassId;
    }

    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public ArrayList<Map<String, Object>> getRequestFields() {
        return requestFields;
    }

    public void setRequestFields(ArrayList<Map<String, Object>> requestFields) {
        this.requestFields = requestFields;
    }

    public IndexActionType getType() {
        return type;
    }
}
