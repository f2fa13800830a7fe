/*
 * Maps the JSON reply to an upload into one FileMetaData, reading the file's keys from the root
 * object rather than from a files array. The field helpers match those in MediaListResponseParser:
 * each catches its own JSONException, so a missing key only leaves that field null. Null is
 * returned when the response is null or is not valid JSON.
 */
package com.welrotec.cnslibrary.parser;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponseParser extends ResponseParser<FileMetaData> {
    @Override
    public FileMetaData parseResponse(String response) {
        JSONObject root = null;
        FileMetaData metaData = null;
        // The helpers swallow their own exceptions, so this catch only sees a failure of the
        // JSONObject constructor. That failure happens before metaData is created, so null is
        // returned.
        try {
            if (response != null) {
                root = new JSONObject(response);
            }
            if (root != null) {
                // Created as soon as the root parses, so an empty object {} still yields a
                // FileMetaData with every field null.
                metaData = new FileMetaData();
                setId(root, metaData);
                setFileName(root, metaData);
                setFilePath(root, metaData);
                setFileSize(root, metaData);
                setFileDate(root, metaData);
                setWidth(root, metaData);
                setHeight(root, metaData);
                setParentFolderId(root, metaData);
                setDeletedStatus(root, metaData);
            }

        } catch (JSONException e1) {
            Log.debug("Failed to parse response for UploadResponse in " +
                    "UploadResponseParser " + e1 + " " + e1.getMessage());
            e1.printStackTrace();

        }
        return metaData;

    }

    /**
     * id is read with getString; when the key is absent the id stays null and the object is still
     * returned.
     */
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
            Log.debug("Failed to parse name for UploadResponse " + e + " " + e.getMessage());
        }
    }

    private void setFilePath(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFilePath(fileJson.getString("fullPath"));
        } catch (JSONException e) {
            Log.debug("Failed to parse path for UploadResponse " + e + " " + e.getMessage());
        }
    }

    /**
     * Size is read with getLong; a missing or non-numeric value leaves it null rather than 0.
     */
    private void setFileSize(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFileSize(fileJson.getLong("size"));
        } catch (JSONException e) {
            Log.debug("Failed to parse size for UploadResponse " + e + " " + e.getMessage());
        }
    }

    private void setFileDate(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setFileDate(fileJson.getString("date"));
        } catch (JSONException e) {
            Log.debug("Failed to parse date for UploadResponse " + e + " " + e.getMessage());
        }
    }

    /**
     * getInt throws for a missing or non-numeric width or height, leaving that dimension null.
     */
    private void setWidth(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setWidth(fileJson.getInt("width"));
        } catch (JSONException e) {
            Log.debug("Failed to parse width for UploadResponse " + e + " " + e.getMessage());
        }
    }

    private void setHeight(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setHeight(fileJson.getInt("height"));
        } catch (JSONException e) {
            Log.debug("Failed to parse height for UploadResponse " + e + " " + e.getMessage());
        }
    }

    /**
     * parentFolderId stays null when the key is absent, the same value UploadMetaData sets for a
     * new local file.
     */
    private void setParentFolderId(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setParentFolderId(fileJson.getString("parentFolderId"));
        } catch (JSONException e) {
            Log.debug("Failed to parse parent folder id for UploadResponse " + e + " " + e.getMessage());
        }
    }

    /**
     * An absent deleted key leaves the flag null rather than false.
     */
    private void setDeletedStatus(JSONObject fileJson, FileMetaData attributes) {
        try {
            attributes.setDeletedStatus(fileJson.getBoolean("deleted"));
        } catch (JSONException e) {
            Log.debug("Failed to parse deleted status for UploadResponse " + e + " " + e.getMessage());
        }
    }
}
