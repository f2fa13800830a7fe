/*
 * Plain holder for one file's attributes, filled by the JSON parsers below through its setters and
 * extended by UploadMetaData for local files. All fields use boxed or reference types, so any
 * value never set stays null. The parsers leave a field unset when its JSON key is missing or
 * unreadable. Callers must therefore null-check size, width, height and the deleted flag before
 * unboxing them.
 */
package com.welrotec.cnslibrary.modelobjects;

public class FileMetaData {

    private String mId;
    private String mFileName;
    private String mFileDate;
    private String mFilePath;
    /**
     * Boxed so that an unknown size (null) can be told apart from a real size of 0.
     */
    private Long mFileSize;
    private Integer mWidth;
    private Integer mHeight;
    private String mParentFolderId;
    /**
     * Null when the deleted key was absent, which is not the same as false.
     */
    private Boolean mDeletedStatus;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public Long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(Long fileSize) {
        this.mFileSize = fileSize;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public void setWidth(Integer width) {
        this.mWidth = width;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public void setHeight(Integer height) {
        this.mHeight = height;
    }

    public String getFileDate() {
        return mFileDate;
    }

    public void setFileDate(String mFileDate) {
        this.mFileDate = mFileDate;
    }

    public String getParentFolderId() {
        return mParentFolderId;
    }

    public void setParentFolderId(String parentFolderId) {
        this.mParentFolderId = parentFolderId;
    }

    public Boolean getDeletedStatus() {
        return mDeletedStatus;
    }

    public void setDeletedStatus(Boolean deletedStatus) {
        this.mDeletedStatus = deletedStatus;
    }

}
