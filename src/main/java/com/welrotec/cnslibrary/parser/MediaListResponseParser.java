/*
 * Converts a JSON reply listing files into FileMetaData objects, one per element of the top-level
 * files array. getFileAttributes maps each element by calling one helper per field. Every helper
 * catches its own JSONException, so a missing or mistyped key only leaves that field null. The
 * result is never null: a null response, a reply without files, or text that fails to parse gives
 * an empty list, and a bad element gives a partial one.
 */
package com.welrotec.cnslibrary.parser;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListResponseParser extends ResponseParser<List<FileMetaData>> {

    @Override
    public List<FileMetaData> parseResponse(String response) {
        // Created before parsing so that every exit, including the catch below, returns a list.
        List<FileMetaData> uploadedItemList = new ArrayList<FileMetaData>();
        try {
            JSONObject jsonObject = null;
            // A null response skips parsing and yields an empty list.
            if (response != null) {
                jsonObject = new JSONObject(response);
            }
            if (jsonObject != null && jsonObject.has("files")) {
                JSONArray filesJsonArray = jsonObject
                        .getJSONArray("files");
                if (filesJsonArray.length() > 0) {
                    // If an element is not a JSON object, getJSONObject throws and the loop ends,
                    // and the list keeps only the items before it. For example, a bad third
                    // element returns two items.
                    for (int i = 0; i < filesJsonArray.length(); i++) {
                        JSONObject fileJson = filesJsonArray.getJSONObject(i);
                        FileMetaData attributes = getFileAttributes(fileJson);
                        // getFileAttributes always returns an object, so every element that is a
                        // JSON object is added, even one with no readable keys.
                        if (attributes != null)
                            uploadedItemList.add(attributes);
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uploadedItemList;
    }

    /**
     * The helpers run one after another and each handles its own failure, so one bad key does not
     * stop the rest. For example, an element with only id and name yields an object whose other
     * fields are null.
     */
    private FileMetaData getFileAttributes(JSONObject fileJson) {
        FileMetaData attributes = new FileMetaData();
        setId(fileJson, attributes);
        setFileName(fileJson, attributes);
        setFilePath(fileJson, attributes);
        setFileSize(fileJson, attributes);
        setFileDate(fileJson, attributes);
        setWidth(fileJson, attributes);
        setHeight(fileJson, attributes);
        setParentFolderId(fileJson, attributes);
        setDeletedStatus(fileJson, attributes);
        return attributes;
    }

    private void setId(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setId(fileJson.getString("id"));
        } catch (JSONException e) {
            Log.debug("Failed to parse id for UploadResponse " + e + " " + e.getMessage());
        }
    }

    private void setFileName(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFileName(fileJson.getString("name"));
        } catch (JSONException e) {
            Log.debug("Failed to parse name for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    private void setFilePath(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFilePath(fileJson.getString("fullPath"));
        } catch (JSONException e) {
            Log.debug("Failed to parse path for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    /**
     * getLong throws when size is missing or cannot be read as a number, leaving the size null
     * rather than 0.
     */
    private void setFileSize(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFileSize(fileJson.getLong("size"));
        } catch (JSONException e) {
            Log.debug("Failed to parse size for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    private void setFileDate(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFileDate(fileJson.getString("date"));
        } catch (JSONException e) {
            Log.debug("Failed to parse date for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    /**
     * getInt behaves the same way here and for height: a missing or non-numeric value leaves the
     * dimension null.
     */
    private void setWidth(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setWidth(fileJson.getInt("width"));
        } catch (JSONException e) {
            Log.debug("Failed to parse width for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    private void setHeight(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setHeight(fileJson.getInt("height"));
        } catch (JSONException e) {
            Log.debug("Failed to parse height for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    private void setParentFolderId(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setParentFolderId(fileJson.getString("parentFolderId"));
        } catch (JSONException e) {
            Log.debug("Failed to parse parent folder id for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }

    /**
     * getBoolean throws for a missing key, so an absent deleted flag stays null rather than false.
     */
    private void setDeletedStatus(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setDeletedStatus(fileJson.getBoolean("deleted"));
        } catch (JSONException e) {
            Log.debug("Failed to parse deleted status for MediaListResponseParser " + e + " " + e.getMessage());
        }
    }
}
