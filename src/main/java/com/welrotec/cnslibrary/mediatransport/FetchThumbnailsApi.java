/*
 * Returns a local file path for a server file's thumbnail. If the file is already in the on-device
 * cache, that path is returned. Otherwise the thumbnail is fetched with a GET that carries the
 * session cookie, and the bytes are written into the cache directory. fetchThumbnail stores the
 * file ID and size in fields before the request is built, and createFetchThumnailImageRequest
 * reads them back, so they must be set first. A 302 answer is remembered per file ID in private
 * shared preferences, and later calls for that ID return null without a request. Non-200 answers
 * and file write failures return null.
 */
package com.welrotec.cnslibrary.mediatransport;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FetchThumbnailsApi extends BaseCnsEndpoint {
    /**
     * Name of the preferences file that maps each file ID to its last recorded response code; only
     * 302 is ever written into it.
     */
    public static final String THUMBNAIL_RESP_DETAILS = "Thumbnail_Resp_Details";
    private static final String FILE_THUMBNAIL_URL = "files/%1$s/thumbnail?options=";
    /**
     * Set by fetchThumbnail before each request and read when the request URL and the cache file
     * name are built; every call overwrites both fields.
     */
    private String mCurrentFileID;
    private String mThumbnailSize;

    public FetchThumbnailsApi(Context context, String baseRequestUrl) {
        super(context, baseRequestUrl);
    }

    /**
     * Returns the cached or newly saved path, or null in three cases: the ID was last answered
     * with 302, the server answers with anything other than 200 with a body, or writing the file
     * fails.
     */
    public String fetchThumbnail(String fileId, String thumbnailSize) {
        Log.debug("FetchThumbnail method called for file ID: " + fileId);
        String thumbPath = Utility.getThumbnailCachePath(fileId);
        File thumbnail = new File(thumbPath);
        if (thumbnail.exists()) {
            Log.debug("FetchThumbnail found in cache..." + fileId);
            return thumbPath;
        }
        Log.debug("FetchThumbnail not found in cache..." + fileId);

        // ------- Skip the download if the last attempt for this file returned HTTP 302 -------------------
        Log.debug("Check if we should retry..." + fileId);
        if (!shouldRetryLoadingThumbnail(fileId)) {
            return null;
        }
        // --------------------------------------------------------------------------------------------------
        this.mCurrentFileID = fileId;
        this.mThumbnailSize = thumbnailSize;
        // The two fields above must already hold this call's values, because the thumbnail request
        // is built from them.
        Request request = this.createRequest(RequestType.FETCH_THUMBNAIL_IMAGE);
        Log.debug("Fetch Thumbnail Image Request Sent");
        Response response = processRequest(request);
        if (response.getResponseCode() == 200
                && response.getResponseData() != null) {
            /*The file is downloaded successfully and
			 * saved to the thumbnail cache directory */
            File thumb = new File(Utility.getThumbnailCachePath(null));
            // If mkdirs fails, opening the FileOutputStream below throws FileNotFoundException and
            // the method returns null.
            makeDirs(thumb);
            String thumbnailFileAbsPath = thumb.getAbsolutePath() + File.separator
                    + this.mCurrentFileID;
            FileOutputStream out = null;
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append("Thumbnail Path=")
                    .append(thumbnailFileAbsPath)
                    .append(" for FileId")
                    .append(this.mCurrentFileID);
            Log.debug(strBuffer.toString());
            try {
                out = new FileOutputStream(thumbnailFileAbsPath);
                out.write(response.getResponseData());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file must not be served from the cache later.
                new File(thumbnailFileAbsPath).delete();
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return thumbnailFileAbsPath;
        } else if (response.getResponseCode() == 302) {
            saveThumbnailDownloadResponseCode(fileId, response.getResponseCode());
        }
        return null;
    }

    private void makeDirs(File filePath) {
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
    }

    /**
     * commit writes synchronously, so the 302 mark is stored before fetchThumbnail returns null.
     */
    private synchronized void saveThumbnailDownloadResponseCode(String fileId, int responseCode) {
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(
                THUMBNAIL_RESP_DETAILS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(fileId, responseCode);
        editor.commit();
    }

    /**
     * Returns false only when the stored code is exactly 302. Both preference helpers synchronize
     * on this instance, so within one FetchThumbnailsApi a read and a write do not interleave.
     */
    private synchronized boolean shouldRetryLoadingThumbnail(String fileId) {
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(
                THUMBNAIL_RESP_DETAILS, Context.MODE_PRIVATE);
        // Default - flow proceeds to download attempt - for
        // fileID that are not found in the shared preferences
        int lastResponseCode = sharedPreferences.getInt(fileId, 0);
        boolean shouldRetry = true;
        if (lastResponseCode == 302) {
            shouldRetry = false;
        }
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("Response code for last download of ")
                .append(fileId)
                .append(" was ")
                .append(lastResponseCode);
        Log.debug(strBuf.toString());
        return shouldRetry;
    }

    @Override
    public Request createEndPointRequest(RequestType requestType) {
        Request request = null;
        switch (requestType) {
            case FETCH_THUMBNAIL_IMAGE:
                request = createFetchThumnailImageRequest();
                Log.debug("Setting Request Parameter for Fetch Thumbnail Image");
                break;
            default:
                break;
        }
        return request;
    }

    @Override
    public RequestType handleResponse(Response response, RequestType requestType) {
        // Always NONE; the thumbnail answer is handled directly in fetchThumbnail from the
        // Response that processRequest returns.
        return RequestType.NONE;
    }

    private Request createFetchThumnailImageRequest() {
        Request request = new Request();
        Map<String, String> headers = new HashMap<String, String>();
        // The session cookie is the only header sent with the thumbnail GET.
        headers.put("Cookie", SessionManager.getInstance().getCookieHeader());
        // %1$s takes the file ID, and the size follows options=, so ID abc with size small gives
        // files/abc/thumbnail?options=small. The size is appended to the pattern before
        // formatting, so any % in it is parsed by String.format.
        String url = String.format(FILE_THUMBNAIL_URL + this.mThumbnailSize, this.mCurrentFileID);
        request.setUrl(this.mBaseRequestURL + url);
        request.setMethodType("GET");
        request.setHeaders(headers);
        return request;
    }
}
