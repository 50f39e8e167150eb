package de.pelmelin.scanviewlib;

import java.util.ArrayList;
import java.util.Map;

/**
 * One page of documents as the server returns it, with the total number of documents across all
 * pages (null when the answer does not carry it).
 */
public class DocumentResponse {

    private ArrayList<Map<String, Object>> mList;
    private Double mNumDocuments;

    public DocumentResponse(ArrayList<Map<String, Object>> list, Double numDocuments) {
        this.mList = list;
        this.mNumDocuments = numDocuments;
    }

    public ArrayList<Map<String, Object>> getList() {
        return mList;
    }

    public Double getNumDocuments() {
        return mNumDocuments;
    }
}
