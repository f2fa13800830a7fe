package com.welrotec.cnslibrary.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.sync.SyncEventItem;

import com.cylevan.core.syncmedia.parsers.BillingResponseParser;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The media-list, upload, sign-in and billing reply parsers on the JSON the servers send.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    private static final String FILE = "{\"id\":\"f1\",\"name\":\"a.jpg\",\"fullPath\":\"/Pictures/a.jpg\",\"size\":2048,"
            + "\"date\":\"2024-05-01 10:00:00 +0000\",\"width\":640,\"height\":480,\"parentFolderId\":\"p1\",\"deleted\":false}";

    @Test
    public void mediaListGivesOneEntryPerFile() {
        List<FileMetaData> files = new MediaListResponseParser().parseResponse(
                "{\"files\":[" + FILE + ",{\"id\":\"f2\",\"size\":\"big\",\"deleted\":true}]}");

        assertEquals(2, files.size());
        FileMetaData first = files.get(0);
        assertEquals("f1 a.jpg /Pictures/a.jpg 2048 2024-05-01 10:00:00 +0000 640x480 p1 false",
                first.getId() + " " + first.getFileName() + " " + first.getFilePath() + " " + first.getFileSize() + " "
                        + first.getFileDate() + " " + first.getWidth() + "x" + first.getHeight() + " "
                        + first.getParentFolderId() + " " + first.getDeletedStatus());
        // A missing or mistyped key leaves only that field empty.
        FileMetaData second = files.get(1);
        assertEquals("f2", second.getId());
        assertNull(second.getFileSize());
        assertNull(second.getFileName());
        assertTrue(second.getDeletedStatus());
    }

    @Test
    public void malformedMediaListGivesNoFiles() {
        assertTrue(new MediaListResponseParser().parseResponse("{\"files\":[").isEmpty());
        assertTrue(new MediaListResponseParser().parseResponse("{\"error\":\"denied\"}").isEmpty());
    }

    @Test
    public void uploadReplyGivesTheStoredFile() {
        FileMetaData file = new UploadResponseParser().parseResponse(FILE);

        assertEquals("f1", file.getId());
        assertEquals(Long.valueOf(2048), file.getFileSize());
        assertEquals("p1", file.getParentFolderId());
        assertNull(new UploadResponseParser().parseResponse("<html>502</html>"));
    }

    @Test
    public void signInReplyGivesTheAssertionOrTheError() {
        SAMLAssertionResponse saml = new AuthenticateResponseParser().parseResponse(
                "{\"data\":{\"url\":\"http://127.0.0.1/saml/consumer\",\"SAMLResponse\":\"PHNhbWw+\"}}");
        assertEquals("http://127.0.0.1/saml/consumer", saml.getUrl());
        assertEquals("PHNhbWw+", saml.getSamlResponse());
        assertNull(saml.getError());

        SAMLAssertionResponse refused = new AuthenticateResponseParser().parseResponse("{\"data\":{\"error\":\"unknown user\"}}");
        assertEquals("unknown user", refused.getError());
        assertNull(refused.getSamlResponse());

        assertNull(new AuthenticateResponseParser().parseResponse("{\"data\":\"none\"}"));
    }

    @Test
    public void billingReplyFillsTheEventItem() {
        SyncEventItem item = new BillingResponseParser().parseResponse("{\"iserror\":false,\"requestid\":\"r7\",\"timestamp\":\"1714557600\","
                + "\"data\":{\"mode\":\"daily\",\"cost\":1.5,\"currency\":\"EUR\",\"freePassExpiry\":1717236000000,\"customMessage\":\"Try it\"}}");

        assertFalse(item.enabled);
        assertEquals("r7", item.accountName);
        assertEquals("1714557600", item.authCode);
        assertEquals("daily", item.event.key);
        assertEquals(1.5, item.event.weight, 0);
        assertEquals("EUR", item.event.text);
        assertEquals(1717236000000L, item.event.timestamp);
        assertEquals("Try it", item.event.extra);
    }

    @Test
    public void billingErrorKeepsTheCode() {
        SyncEventItem item = new BillingResponseParser().parseResponse("{\"iserror\":true,\"error\":{\"code\":402}}");

        assertTrue(item.enabled);
        assertEquals(402, item.count);
        assertNull(item.event);
        assertNull(new BillingResponseParser().parseResponse("not json"));
    }
}
