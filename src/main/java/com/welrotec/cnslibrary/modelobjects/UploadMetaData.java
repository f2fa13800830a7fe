/*
 * Describes a local file to be uploaded. Its name, size and last-modified time are read from disk
 * at construction, and a copy mode defaults to 3.
 */
package com.welrotec.cnslibrary.modelobjects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadMetaData extends FileMetaData {
    private final static String LAST_DATE_MODIFIED_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    private final static int DEFAULT_COPY_MODE = 3;
    private String lastDateModified;
    private int mCopyMode;

    /**
     * If the path does not exist, File.length and File.lastModified return 0, so the size becomes
     * 0 and the date is the epoch shown in the default time zone.
     */
    public UploadMetaData(String path) {
        this.setFilePath(path);
        File file = new File(path);
        this.setFileName(file.getName());
        this.setLastDateModified(file.lastModified());
        super.setFileSize(file.length());
        this.setParentFolderId(null);
        mCopyMode = DEFAULT_COPY_MODE;
    }

    /**
     * The argument is ignored; the size is re-read from the file at the stored path, so it always
     * reflects the file's current length.
     */
    @Override
    public void setFileSize(Long fileSize) {
        super.setFileSize(new File(this.getFilePath()).length());
    }

    public void setCopyMode(int copyMode) {
        this.mCopyMode = copyMode;
    }

    public int getCopyMode() {
        return this.mCopyMode;
    }

    public String getLastDateModified() {
        return lastDateModified;
    }

    private void setLastDateModified(long fileLastModified) {

        Date date = new Date(fileLastModified);
        // Z prints the numeric zone offset, such as +0100; the default time zone and locale are
        // used.
        SimpleDateFormat sdf = new SimpleDateFormat(LAST_DATE_MODIFIED_FORMAT);
        this.lastDateModified = sdf.format(date);
    }

}
