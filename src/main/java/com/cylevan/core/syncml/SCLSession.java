/*
 * Runs a SyncML client session from a mobile device: it builds each outgoing message as a tree in
 * one SCLParser, posts the binary form over HTTP, parses every reply into a second SCLParser and
 * reacts to the statuses and commands found there. A subclass implements performSync and drives
 * the protected phases. initialize posts credentials, device info and one alert per engine until
 * authentication succeeds or fails. sendData keeps posting local changes while any engine still
 * has data. receiveData keeps answering server commands until a response carries a token-18
 * element. sendData and receiveData each begin by reading the response the previous phase left in
 * m_Parser, so the phases must run in that order. Message and command IDs, negotiated sizes, the
 * pending map list and the abort flag held by the trigger handler are shared by all steps, and
 * most loops call pump and then check that flag so a cancel takes effect between commands.
 */
package com.cylevan.core.syncml;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.datatypes.CharArrayHolder;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.mobile.datatypes.VectorHolder;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SCLEngineHolder;
import com.cylevan.core.syncml.datatypes.SCLItem;
import com.cylevan.core.syncml.datatypes.SCLMapItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.CryptoHandler;
import com.cylevan.core.syncml.handler.CustoUpdateHandler;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.EnvironmentHandler;
import com.cylevan.core.syncml.handler.FileHandler;
import com.cylevan.core.syncml.handler.HttpHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.sync.AppConfig;
import app.sync.AppLogger;
import app.sync.AnalyticsTracker;
import app.sync.AutoSyncScreen;
import app.sync.ProfileManager;
import app.sync.SyncErrorException;

/**
 * Subclasses supply performSync. The HTTP, environment and database handlers are dereferenced
 * without null checks, so they must be set through the setters before any protocol method runs.
 */
public abstract class SCLSession {

    // ---- public constants ----

    public static final int SYNC_ACTION_ABORTING = 0;
    /**
     * Phase codes written to the profile with setCurrentAction; within this class only WORKING,
     * SENDING and RECEIVING are ever set.
     */
    public static final int SYNC_ACTION_WORKING = 1;
    public static final int SYNC_ACTION_SENDING = 2;
    public static final int SYNC_ACTION_RECEIVING = 3;
    public static final int SYNC_ACTION_AUTHENTICATING = 4;
    public static final int SYNC_ACTION_FINALIZING = 5;
    public static final int SYNC_ACTION_INITIALISING = 6;

    // ---- private constants ----

    private static final int COMMAND = 1;
    /**
     * COMMAND, ALERT and HEADER select which status-code table getErrorCode applies. The AUTH_
     * values are returned by checkAuthStatus and processAuthFailure; AUTH_CHAL means the server
     * sent an MD5 challenge and initialize should post again.
     */
    private static final int ALERT = 2;
    private static final int HEADER = 4;
    private static final int AUTH_FAIL = 0;
    private static final int AUTH_OK = 1;
    private static final int AUTH_CHAL = -1;
    private static final int AUTH_PARSEERR = 2;

    // ---- variables ----
    protected Context context;
    /**
     * Endpoint for every post. It starts as the profile URL forced to end in /syncml.osp, and
     * checkHeader may replace it with a same-origin URL found in a response header.
     */
    protected String m_SyncMLURL;
    /**
     * Limit sent in each header. It starts at 500000; checkHeader can lower it to the server's
     * value but never raises it, while setMaxMsgSize sets it directly.
     */
    private int m_MaxMsgSize;
    /**
     * Largest object size announced to the server. It starts from configuration and, like the
     * message size, is only lowered by checkHeader.
     */
    private int m_MaxObjSize;

    /**
     * When true, failed posts are reported under the restore analytics events instead of the sync
     * events.
     */
    protected boolean refreshSync;

    /**
     * Sent as the X-SYNC-TRIGGER-MODE header, and used as the trigger type in error analytics
     * whenever typeOfTrigger is -1.
     */
    private final int type;
    private int typeOfTrigger;
    /**
     * Switched on by processAuthFailure after an MD5 challenge; from then on buildCredentials
     * hashes the login with m_Nonce instead of sending basic credentials.
     */
    private boolean m_IsMD5;
    /**
     * Set once the header status reports 200 or 212, and passed into every later header built by
     * buildInitHeader.
     */
    private boolean m_AuthSuccess;
    /**
     * Stays true only while every alerted store is client one-way or client refresh. In that case
     * receiveData returns as soon as the final response is processed, without posting a last
     * reply.
     */
    private boolean m_ClientOneWayOnly;
    /**
     * Only assigned here, so version 1.2, the devinf12 URI and the 1.2 device-info version are
     * always chosen.
     */
    private boolean use12 = true;
    private int m_SyncMLVer;
    /**
     * ID of the next outgoing message. buildInitHeader writes it into the header and then
     * increments it, which is why insertSyncItems stores m_MsgID - 1 on each sent item.
     */
    private int m_MsgID;
    /**
     * Message ID read from the latest response header (token 27). It is echoed in every status
     * reply so the server can match the reply to its message.
     */
    private int m_MsgRef;
    /**
     * Next command ID in the message under construction. Every added command or status takes one,
     * and each parsed response resets it to 1.
     */
    private IntHolder m_CmdID = new IntHolder();
    /**
     * Server nonce, stored decoded, that buildCredentials appends in the MD5 scheme.
     */
    private String m_Nonce;
    /**
     * Tree of the outgoing message; buildInitHeader replaces it before each message is built.
     */
    private SCLParser m_OutParser = null;
    /**
     * Header table sent with every post. prepareHttpHeaders fills it, and the FCM listener may add
     * one more entry later.
     */
    private Hashtable m_HttpHeaders;

    private EnvironmentHandler m_env;
    private CryptoHandler m_cryptoHandler;
    private FileHandler m_FileHandler;
    protected HttpHandler m_Http;
    private ProgressListener m_ProgressListener;
    private CustoUpdateHandler m_custoUpdateHandler;
    protected SyncTriggerHandler syncTriggerHandler;
    /**
     * Parsed tree of the latest server response; every check and process method reads from it.
     */
    private SCLParser m_Parser = null;
    protected DBHandler m_DataBase = null;
    /**
     * Auth type and format sent in each header. They start as basic and b64, and
     * processAuthFailure overwrites them from the server's challenge.
     */
    private StringHolder m_AuthType = new StringHolder();
    private StringHolder m_AuthFormat = new StringHolder();
    protected Vector m_EngineList;
    /**
     * Number of engines that still have local changes to send. setAlertDB increments it,
     * addSyncCmd decrements it when all of an engine's items fit, and sendData loops until it
     * reaches zero.
     */
    protected int m_EngineCount;
    /**
     * Items placed in the current outgoing message. It is reset after each response and caps a
     * message at about 50 items.
     */
    private int m_ItemCount = 0;
    /**
     * ID mappings collected from server adds answered with 201. processMapTagList writes them into
     * the next reply and empties the list.
     */
    private Vector m_MapTagList;
    private String m_SessionID;
    /**
     * Set by processSync when a response contains a token-18 element; it ends the receiveData
     * loop.
     */
    private boolean m_Final;
    /**
     * When true, maxM_MsgSize replaces m_MaxMsgSize for sizing outgoing data chunks.
     */
    private boolean useMMCustomMsgSize = false;
    /**
     * With useSIDAuth set, buildInitHeader sends sID as the password together with an empty login.
     */
    private boolean useSIDAuth = false;
    private String sID = null;
    protected SyncProfile profile;

    /**
     * Bytes of every serialized request plus every response body, summed over all posts and
     * returned by size().
     */
    private long amountOfBytes = 0;
    /**
     * Wall-clock milliseconds summed over all posts and returned by networkDuration().
     */
    private long milisecondOfNetworkDuration = 0;
    /**
     * Chunk-size limit taken from the profile. Unlike m_MaxMsgSize, the server header never lowers
     * it.
     */
    private int maxMM_MsgSize;
    /**
     * Number of HTTP attempts per message made by HTTP_PostAsyncEx.
     */
    private int retryCount;

    /**
     * Reads the selected profile and configuration once and starts every counter at 1 or 0.
     * Handlers are not set here and must be supplied through the setters before the protocol
     * methods run.
     */
    public SCLSession(SyncTriggerHandler triggerHandler, Context c, boolean _refreshSync, int type, int typeOfTrigger) {
        this.context = c;
        profile = ProfileManager.getInstance(c).getSelectedProfile();
        m_SyncMLURL = profile.getSyncMLURL();
        // Normalises the endpoint: a profile URL ending in /sync gets /syncml.osp appended, one
        // ending in a slash gets syncml.osp appended, and one already ending in /syncml.osp is
        // used as is.
        if (!m_SyncMLURL.endsWith("/syncml.osp")) {
            if (m_SyncMLURL.endsWith("/")) {
                m_SyncMLURL += "syncml.osp";
            } else {
                m_SyncMLURL += "/syncml.osp";
            }
        }
        // Default message size; checkHeader may lower it once the server replies.
        m_MaxMsgSize = 500000;
        m_MaxObjSize = AppConfig.getMaxObjectSize(c);
        this.syncTriggerHandler = triggerHandler;
        this.type = type;
        this.typeOfTrigger = typeOfTrigger;
        refreshSync = _refreshSync;
        m_IsMD5 = false;
        m_AuthSuccess = false;
        m_ClientOneWayOnly = true;

        // checkHeader requires version 1.2 together with the 1.2 DTD.
        if (use12) {
            m_SyncMLVer = SCLParser.fV12;
        } else {
            m_SyncMLVer = SCLParser.fV11;
        }
        m_MsgID = 1;
        m_MsgRef = 1;
        m_CmdID.value = 1;
        m_ItemCount = 0;
        m_EngineCount = 0;

        m_Http = null;
        m_OutParser = null;
        m_Parser = null;
        m_DataBase = null;

        m_EngineList = new Vector();
        m_MapTagList = new Vector();
        // Any session ID containing the text -1 anywhere is replaced by 1 before the first header
        // is built.
        m_SessionID = profile.getNextSessionID();
        if (m_SessionID.indexOf("-1") != -1)
            m_SessionID = "1";
        m_Final = false;

        // The first attempt uses basic credentials in base64; an MD5 challenge changes both
        // values.
        m_AuthType.value = "syncml:auth-basic";
        m_AuthFormat.value = "b64";

        // The profile value must be a decimal integer, otherwise parseInt throws
        // NumberFormatException out of the constructor.
        useMMCustomMsgSize = AppConfig.getBoolean("MaxMsgSize", false);
        if (useMMCustomMsgSize) {
            maxMM_MsgSize = Integer.parseInt(AppConfig.getProfileValue("MaxMsgSize", profile, "500000"));
        } else {
            maxMM_MsgSize = 500000;
        }

        // With the option off, one attempt is made per message. A configured value of 3 gives up
        // to three attempts with pauses between them.
        if (AppConfig.getBoolean("RetryRequest", false)) {
            retryCount = Integer.parseInt(AppConfig.getProfileValue("RetryRequest", profile, "1"));
        } else {
            retryCount = 1;
        }

        // Only the value version2 switches to session-ID credentials. Any other stored version
        // keeps the login and password from the profile.
        if (AppConfig.getBoolean("SettingsSavedRemotely", false)) {
            String settingsVersion = AppConfig.getProfileValue("SettingsSavedRemotely", ProfileManager.getInstance(c).getSelectedProfile(), "version0");
            if (settingsVersion.equals("version2")) {
                useSIDAuth = true;
                sID = profile.getSSOSessionID(c);
            }
        }
    }

    public int getM_MaxMsgSize() {
        return m_MaxMsgSize;
    }

    public int getM_MaxObjSize() {
        return m_MaxObjSize;
    }

    /**
     * Returns the total request plus response bytes across all posts so far.
     */
    public long size() {
        return amountOfBytes;
    }

    /**
     * Returns the time spent inside HTTP_PostAsyncEx, so retry pauses and pump sleeps are
     * included.
     */
    public long networkDuration() {
        return milisecondOfNetworkDuration;
    }

    /**
     * Fills the header table that every post sends. The FCM token is fetched asynchronously, and
     * its listener adds X-FCM-REGISTRATIONID to the same table only if the task succeeds. Posts
     * made before the listener runs, or after a failure, go out without that header.
     */
    private void prepareHttpHeaders() {
        // Requires m_Http to be set already; setHttpHandler calls this method right after
        // assigning it.
        m_HttpHeaders = m_Http.getDefaultHeader();
        m_HttpHeaders.put("User-Agent", "O3SIS-Android");
        m_HttpHeaders.put("Accept", "application/vnd.syncml+wbxml");
        m_HttpHeaders.put("Accept-Charset", "ISO-8859-1, UTF-8");
        m_HttpHeaders.put("Content-Type", "application/vnd.syncml+wbxml");
        m_HttpHeaders.put("Content-Transfer-Encoding", "quoted-printable");
        // Sends the trigger mode passed to the constructor as a decimal string.
        m_HttpHeaders.put("X-SYNC-TRIGGER-MODE", String.valueOf(type));
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure only a trace is written and the token header is never added.
                        if (!task.isSuccessful()) {
                            AppLogger.writeTrace("getInstanceId failed" + task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String mToken = task.getResult().getToken();
                        m_HttpHeaders.put("X-FCM-REGISTRATIONID", mToken);
                        AppLogger.writeTrace("FCM Token received");
                    }
                });
    }

    // ---- set-methods ----
    public void setProgressListener(ProgressListener progressListener) {
        m_ProgressListener = progressListener;
    }

    public void setCryptoHandler(CryptoHandler cryptoHandler) {
        m_cryptoHandler = cryptoHandler;
    }

    public void setDBHandler(DBHandler dbHandler) {
        m_DataBase = dbHandler;
    }

    /**
     * Calling this again rebuilds the header table from the new handler and starts another token
     * request.
     */
    public void setHttpHandler(HttpHandler httpHandler) {
        m_Http = httpHandler;
        prepareHttpHeaders();
    }

    public void setEnvironmentHandler(EnvironmentHandler envHandler) {
        m_env = envHandler;
    }

    public void setFileHandler(FileHandler fileHandler) {
        m_FileHandler = fileHandler;
    }

    // ---- package methods ----
    void setAlertDB(DataStoreItem item, Context c) {
        if (item == null)
            return;

        SCLEngine engine = SCLEngine.getSCLEngine(item, c);

        // any sync type other than the one-way ones needs the server data
        int syncType = item.getM_SyncType();
        if (syncType != SCLEngine.fOneWayClient && syncType != SCLEngine.fRefreshClient) {
            m_ClientOneWayOnly = false;
        }

        m_EngineList.addElement(engine);
        m_EngineCount++;
    }

    /**
     * Sets the limit directly with no check; checkHeader may still lower it later.
     */
    void setMaxMsgSize(int size) {
        m_MaxMsgSize = size;
    }

    void setMaxObjSize(int sizeToSet) {
        m_MaxObjSize = sizeToSet;
    }

    // ---- private methods ----
    private boolean HTTP_PostAsyncEx(String url, byte[] outData, int outLen, ByteArrayOutputStream inData, IntHolder inLen, IntHolder statusCode) {
        // Checks the abort flag once before the first attempt, so a cancelled session sends
        // nothing.
        pump();
        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        int i = 1;
        int rc = retryCount;
        // rc counts the remaining attempts down from retryCount; i only numbers the attempts in
        // the trace.
        while (rc > 0) {
            AppLogger.writeTrace("ATTEMP to connect No. " + i++);

            if (m_Http.postAsyncEx(url, outData, outLen, inData, inLen, statusCode, m_HttpHeaders)) {
                return true;
            } else {
                // When retryCount is different from initial we should do
                // statistics about that
                if (rc != retryCount) {
                    // report error for retry
                    if (refreshSync) {
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        if (analyticsTracker.isEnable()) {
                            analyticsTracker.recordAction("mobileapp/restore/retry", analyticsTracker.actionPrefix + "mobileapp/restore/retry", null, 0);
                        }
                    } else {
                        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
                        if (analyticsTracker.isEnable()) {
                            analyticsTracker.recordAction("mobileapp/sync/retry", analyticsTracker.actionPrefix + "mobileapp/sync/retry", null, 0);
                        }
                    }

                }

                // An abort seen after a failed attempt ends the retries with fCancel instead of a
                // network error.
                if (syncTriggerHandler.isSyncAborted()) {
                    AutoSyncScreen.setSyncStatus(Status.fCancel);
                    return false;
                }
                // Last attempt failed: the HTTP status code and the response body as text go to
                // analytics, and the UI shows a network error.
                if (rc == 1) {
                    // report error
                    if (refreshSync) {
                        AnalyticsTracker.getInstance(context).recordRestoreError(statusCode.value, new String(inData.toByteArray()));
                    } else {

                        // typeOfTrigger replaces type in the error report unless it is -1.
                        int triggerType = type;
                        if (typeOfTrigger != -1) {
                            triggerType = typeOfTrigger;
                        }

                        AnalyticsTracker.getInstance(context).recordSyncError(triggerType, statusCode.value, new String(inData.toByteArray()));
                    }
                    AutoSyncScreen.setSyncStatus(Status.fNetworkError);
                    return false;
                } else {
                    AppLogger.writeTrace("Unsuccessful http post. Performing thread sleep before next retry...");
                    try {
                        // Fixed 2 s pause before the next attempt; an interruption only ends the
                        // pause early.
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        AppLogger.writeTrace("Exception while sleeping " + ex.getMessage());
                    }
                }
            }
            rc--;
        }
        return true;
    }

    /**
     * Appends one token-6 command per engine, in engine-list order. Each carries a fresh command
     * ID, the engine's sync type, its client and server store names and the last and next anchors.
     * The body is then closed with a token-18 element. It returns false only on abort, and
     * initialize checks the flag itself before posting.
     */
    private boolean addAlert(Vector rootNode) {
        Vector cmdNode;
        Vector childNode;
        Vector itemNode;
        Vector sourceNode;

        for (Enumeration n1 = m_EngineList.elements(); n1.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLEngine engine = (SCLEngine) n1.nextElement();

            cmdNode = m_OutParser.addChild(rootNode, 6, 0, null);
            m_OutParser.addChild(cmdNode, 11, 0, m_CmdID.value, null);
            m_CmdID.value++;
            m_OutParser.addChild(cmdNode, 15, 0, engine.getSyncType(), null);
            itemNode = m_OutParser.addChild(cmdNode, 20, 0, null);
            // Store names go into the item node through setSourceAndTarget, which skips empty
            // names, before the anchor subtree.
            setSourceAndTarget(itemNode, engine.getClientDB(), engine.getServerDB());
            sourceNode = m_OutParser.addChild(itemNode, 26, 0, null);
            childNode = m_OutParser.addChild(sourceNode, 5, 1, null);
            m_OutParser.addChild(childNode, 10, 1, engine.getLastAnchor(), null);
            m_OutParser.addChild(childNode, 15, 1, engine.getNextAnchor(), null);
        }

        m_OutParser.addChild(rootNode, 18, 0, null);
        return true;
    }

    /**
     * Answers the token-6 commands of the parsed response. A command with a token-54 child is
     * answered with -106. Otherwise a 200 reply is added only when its token-15 value lies in
     * 200..205: 201 gets a reply, 206 gets none. Returns quietly when the response has no token-43
     * element.
     */
    private void addAlertStatus(Vector rootNode) {
        IntHolder msgID = new IntHolder();
        IntHolder value = new IntHolder();
        Vector childNode;

        SCLItem dataNode = m_Parser.findItemEx(null, 43, 0);
        if (dataNode == null)
            return;

        for (Enumeration en = dataNode.getM_Children().elements(); en.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return;
            }

            SCLItem cmdNode = (SCLItem) en.nextElement();
            childNode = cmdNode.getM_Children();

            // The server command's token-11 value becomes the cmdRef of the status reply.
            m_Parser.getItemValueEx(childNode, 11, 0, msgID);

            switch (cmdNode.getM_Tok()) {
                case 6:
                    if (m_Parser.getItemValueEx(childNode, 54, 0, value))
                        addStatusReply(rootNode, msgID.value, null, null, (byte) 6, -106, null, m_MsgRef);
                    else {
                        m_Parser.getItemValueEx(childNode, 15, 0, value);
                        if (value.value >= 200 && value.value <= 205) {
                            addStatusReply(rootNode, msgID.value, null, null, (byte) 6, 200, null, m_MsgRef);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Adds one token-42 command per engine that has not finished sending and fills it through
     * insertSyncItems. The method stops at the first engine whose items do not all fit, so later
     * engines wait for the next message.
     */
    private boolean addSyncCmd(Vector rootNode) {
        Vector itemNode;
        Vector sourceNode;
        SCLEngine engine;

        for (Enumeration en = m_EngineList.elements(); en.hasMoreElements(); ) {

            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            engine = (SCLEngine) en.nextElement();
            // Engines finished in an earlier message are skipped, so each message only continues
            // unfinished stores.
            if (engine.isAllDataSent())
                continue;

            itemNode = m_OutParser.addChild(rootNode, 42, 0, null);
            m_OutParser.addChild(itemNode, 11, 0, m_CmdID.value, null);

            m_CmdID.value++;

            setSourceAndTarget(itemNode, engine.getClientDB(), engine.getServerDB());

            // First message for this engine: its change list is loaded once and progress is reset
            // to the change count. The count (token 51) and the local maximum object size (token
            // 26/21) are announced to the server.
            if (!engine.isStartSentData()) {
                profile.setCurrentAction(SYNC_ACTION_WORKING);
                profile.setCurrentDataType(engine.getDataType());

                engine.initData(m_DataBase);
                setProgressMaximum(engine.getNumberOfChanges());
                setProgressValue(0);

                profile.setCurrentAction(SYNC_ACTION_SENDING);
                profile.setCurrentDataType(engine.getDataType());

                m_OutParser.addChild(itemNode, 51, 0, engine.getNumberOfChanges(), null);
                sourceNode = m_OutParser.addChild(itemNode, 26, 0, null);
                m_OutParser.addChild(sourceNode, 21, 1, m_MaxObjSize, null);
            }

            // Progress is switched to sending for every store except server refresh and server
            // one-way.
            if (!(engine.getSyncType() == SCLEngine.fRefreshServer ||
                    engine.getSyncType() == SCLEngine.fOneWayServer)) {
                setProgressMaximum(engine.getNumberOfChanges());

                profile.setCurrentAction(SYNC_ACTION_SENDING);
                profile.setCurrentDataType(engine.getDataType());

                if (engine.isAllDataSent()) {
                    setProgressValue(0);
                }
            }

            // If all items fit, the engine stops counting toward m_EngineCount. Otherwise the
            // message is full or ends with a chunk, and the method returns false at once, without
            // a token-18 element.
            if (insertSyncItems(engine, itemNode)) {
                m_EngineCount--;
                engine.setAllDataSent(true);
                setProgressMaximum(0);
                setProgressValue(0);
            } else
                return false;
        }

        // Token 18 is added only after the last engine finishes. sendData ignores this result and
        // loops on m_EngineCount instead.
        if (m_EngineCount == 0) {
            m_OutParser.addChild(rootNode, 18, 0, null);
            return true;
        } else
            return false;
    }

    /**
     * Writes an engine's unprocessed items into the given sync command until the message is full
     * or an item has to be chunked. It returns true only when every item has been written
     * completely. On false, the unwritten or partial item stays unprocessed and is taken up again
     * by the next message.
     */
    protected boolean insertSyncItems(SCLEngine engine, Vector itemNode) {
        SyncItem syncItem;
        Vector addNode = new Vector();
        Vector itemDP = new Vector();
        Vector copyNode = new Vector();
        CharArrayHolder outData = new CharArrayHolder();
        BooleanHolder moreFlag = new BooleanHolder();

        for (Enumeration en = engine.getDataList().elements(); en.hasMoreElements(); ) {
            outData = new CharArrayHolder();
            syncItem = (SyncItem) en.nextElement();

            // Marks the engine as started so addSyncCmd does not reload its data in a later
            // message.
            engine.setStartSentData(true);

            // Items already acknowledged or fully sent are skipped, which is how a later message
            // resumes where the previous one stopped.
            if (syncItem.m_Processed)
                continue;

            // Items that cannot be opened, are empty or return no bytes are skipped without being
            // marked processed.
            if (!calcMoreItemAndGetData(engine, syncItem, outData, 0, moreFlag)) {

                if (outData.value != null)
                    outData.value = null;
                continue;
            }

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            // A null buffer for a non-delete means calcMoreItemAndGetData found no room: under 200
            // characters left, or more than 50 items. Returning false ends this message, and the
            // item is retried in the next one.
            if (outData.value == null && syncItem.m_Command != 3)
                return false;

            // Deletes carry no data, so only the item count limits them: the delete that takes
            // m_ItemCount past 50 stops the message and is sent next time.
            if (outData.value != null && outData.value.length == 0 && syncItem.m_Command == 3
                    && m_ItemCount > 50)
                return false;

            pump();

            // Maps the item's command 1, 2, 3 and 4 to tokens 5, 32, 16 and 59, the same pairing
            // that pdDel reverses for incoming items.
            if (syncItem.m_Command == 1) {
                addNode = m_OutParser.addChild(itemNode, 5, 0, null);
            } else if (syncItem.m_Command == 2) {
                addNode = m_OutParser.addChild(itemNode, 32, 0, null);
            } else if (syncItem.m_Command == 3) {
                addNode = m_OutParser.addChild(itemNode, 16, 0, null);
            } else if (syncItem.m_Command == 4) {
                addNode = m_OutParser.addChild(itemNode, 59, 0, null);
            }

            // Records the message and command IDs the item was sent under, so
            // processSyncItemStatus can match the server's status by msgRef and cmdRef.
            // buildInitHeader has already incremented m_MsgID, hence the -1.
            syncItem.m_MsgID = m_MsgID - 1;
            syncItem.m_CmdID = m_CmdID.value;
            m_OutParser.addChild(addNode, 11, 0, m_CmdID.value, null);
            m_CmdID.value++;

            itemDP = m_OutParser.addChild(addNode, 26, 0, null);
            m_OutParser.addChild(itemDP, 19, 1, syncItem.m_MIMEType, null);
            itemDP = m_OutParser.addChild(addNode, 20, 0, null);

            copyNode = m_OutParser.addChild(itemDP, 39, 0, null);
            m_OutParser.addChild(copyNode, 23, 0, syncItem.m_ClientID, null);

            // Only commands 1 and 2 attach data; deletes and token-59 commands send just the
            // client ID.
            if (syncItem.m_Command == 1 || syncItem.m_Command == 2)
                m_OutParser.addChild(itemDP, 15, 0, outData.value, outData.value.length, null);

            if (moreFlag.value) {
                // item is chunked, the rest follows in the next message
                m_OutParser.addChild(itemDP, 52, 0, null);
                // Clearing the all-sent flag and returning false keeps the engine counted.
                // addSyncCmd then adds no token-18 element, and the item stays unprocessed for the
                // next message.
                engine.setAllDataSent(false);
                return false;
            } else {
                incCurrentProgressValue(1);
                syncItem.m_Processed = true;

                // Mail and streaming items keep their buffer until close(false) has run; every
                // item's m_Data is cleared afterwards.
                if (engine.getDataType() != SCLEngine.fMail && !syncItem.isStreamingItem()) {
                    syncItem.m_Data = null;
                }

                syncItem.close(false);

                syncItem.m_Data = null;
            }
        }

        return true;
    }

    /**
     * Progress updates are dropped when no listener has been set; the same holds for the two
     * helpers below.
     */
    protected void incCurrentProgressValue(int value) {
        if (m_ProgressListener != null) {
            m_ProgressListener.incCurrentProgressValue(value);
        }
    }

    protected void setProgressMaximum(int value) {
        if (m_ProgressListener != null) {
            m_ProgressListener.setProgressMaximum(value);
        }
    }

    protected void setProgressValue(int value) {
        if (m_ProgressListener != null) {
            m_ProgressListener.setCurrentProgressValue(value);
        }
    }

    /**
     * Writes the credential string into t. Basic form: base64 of id:pass, so login u with password
     * p encodes the text u:p. MD5 form, used after a challenge: the digest of id:pass is
     * base64-encoded, joined to m_Nonce with a colon, and that text is digested and base64-encoded
     * again.
     */
    private boolean buildCredentials(String id, String pass, StringHolder t) {
        if (m_IsMD5 == false) {
            // client side b64(id:pass)
            t.value = id + ":" + pass;

            t.value = m_cryptoHandler.base64encode(t.value.getBytes(), 0, t.value.length());
        } else {
            // MD5 - client side
            StringHolder q = new StringHolder();
            t.value = "";

            t.value = t.value + id + ":" + pass;

            if (m_cryptoHandler != null) {
                byte[] md5 = m_cryptoHandler.md5encode(t.value);
                q.value = m_cryptoHandler.base64encode(md5, 16, md5.length);

                t.value = "";
                t.value = t.value + q.value;

                t.value = t.value + ":";

                t.value = t.value + m_Nonce;

                q = new StringHolder();

                md5 = m_cryptoHandler.md5encode(t.value);
                q.value = m_cryptoHandler.base64encode(md5, 16, md5.length);
                t.value = q.value;
            }
        }

        return false;
    }

    /**
     * Starts a new outgoing message. It replaces m_OutParser, optionally builds credentials and
     * creates the header tree with the version, session ID, message ID, endpoint, IMEI, login,
     * size limits, auth type and format and the auth-success flag, placing the tree in rootNode.
     */
    private boolean buildInitHeader(VectorHolder rootNode, boolean auth) {
        StringHolder t = new StringHolder();

        // A new tree for each message, so nothing from the previous message is resent.
        m_OutParser = null;
        m_OutParser = new SCLParser(m_FileHandler);

        // Only initialize passes auth=true; later headers carry no credentials built here and pass
        // m_AuthSuccess instead.
        if (auth) {
            if (useSIDAuth) {
                buildCredentials("", sID, t);
            } else {
                buildCredentials(profile.getLogin(), profile.getPassword(), t);
            }
        }

        pump();
        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        rootNode.value = m_OutParser.initSyncML(m_SyncMLVer, m_SessionID, m_MsgID, m_SyncMLURL, m_env.getIMEI(),
                t.value, profile.getLogin(), m_MaxMsgSize, m_MaxObjSize, m_AuthType.value, m_AuthFormat.value, m_AuthSuccess);

        // Incremented after building, so the header carries the old value and m_MsgID now names
        // the next message.
        m_MsgID++;
        return true;
    }

    /**
     * Checks the statuses the server returned for the alerts sent in initialize. Codes mapped by
     * getErrorCode throw SyncErrorException: 409 raises fSyncAlreadyRunning and 503 raises
     * fServerError. An unmapped non-200 code such as 404 aborts with fDBFail. Returns false when
     * the response has no token-43 element or the session is aborted.
     */
    private boolean checkAlertStatus() {
        StringHolder val = new StringHolder();
        IntHolder intVal = new IntHolder();
        Vector vo;

        SCLItem stBody = m_Parser.findItemEx(null, 43, 0);
        if (stBody == null)
            return false;

        for (Enumeration en = stBody.getM_Children().elements(); en.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLItem s = (SCLItem) en.nextElement();
            vo = s.getM_Children();
            m_Parser.getItemValueEx(vo, 11, 0, intVal);

            switch (s.getM_Tok()) {
                case 41:
                    m_Parser.getItemValueEx(vo, 10, 0, val);
                    if ("Alert".equals(val.value)) {
                        m_Parser.getItemValueEx(vo, 15, 0, val);
                        if (!("200".equals(val.value))) {
                            // 508 does not fail the session; resetSyncType converts the sync type
                            // of the store named in token 40.
                            if ("508".equals(val.value)) {
                                // refresh required: fall back to a slow sync for this store
                                StringHolder sourceRef = new StringHolder();
                                m_Parser.getItemValueEx(vo, 40, 0, sourceRef);
                                resetSyncType(sourceRef.value);
                            } else {
                                int errorCode = getErrorCode(ALERT, val.value);
                                if (errorCode != -1) {
                                    throw new SyncErrorException(errorCode);
                                } else {
                                    syncTriggerHandler.setAbortSync(true);
                                    AutoSyncScreen.setSyncStatus(Status.fDBFail);
                                    return false;
                                }
                            }
                        }
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Decides the outcome of the initialize handshake from the status that answers the header.
     * Returns AUTH_PARSEERR without a token-43 element, AUTH_OK for 200 or 212, and otherwise
     * whatever processAuthFailure returns.
     */
    private int checkAuthStatus() {
        StringHolder val = new StringHolder();
        IntHolder intVal = new IntHolder();
        Vector vo;

        SCLItem hdr = m_Parser.findItemEx(null, 43, 0);
        if (hdr == null)
            return AUTH_PARSEERR;

        for (Enumeration en = hdr.getM_Children().elements(); en.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return AUTH_FAIL;
            }

            SCLItem s = (SCLItem) en.nextElement();
            vo = s.getM_Children();
            m_Parser.getItemValueEx(vo, 11, 0, intVal);

            switch (s.getM_Tok()) {
                case 41:
                    m_Parser.getItemValueEx(vo, 10, 0, val);
                    // Only the status whose command name is SyncHdr and whose cmdRef is 0 decides
                    // authentication; all other statuses are passed over.
                    if (!(val.value.equals("SyncHdr")))
                        break;
                    m_Parser.getItemValueEx(vo, 12, 0, val);
                    if ((val.value.equals("0"))) {
                        m_Parser.getItemValueEx(vo, 15, 0, val);
                        // 200 and 212 are accepted. Any other code goes to processAuthFailure,
                        // which gives AUTH_CHAL only for an MD5 challenge.
                        if (!(val.value.equals("212")) && !(val.value.equals("200")))
                            return processAuthFailure();
                        else {
                            m_AuthSuccess = true;
                            return AUTH_OK;
                        }

                    }
                    break;
            }
        }
        // A response without a matching header status counts as a failed login.
        return AUTH_FAIL;
    }

    /**
     * Returns true when the status answering the header is 200 or 212. Only the first status named
     * SyncHdr is examined; a missing one gives false.
     */
    private boolean checkHeaderStatus() {
        StringHolder val = new StringHolder();
        IntHolder intVal = new IntHolder();
        Vector vo;

        SCLItem hdr = m_Parser.findItemEx(null, 43, 0);
        if (hdr == null)
            return false;

        for (Enumeration en = hdr.getM_Children().elements(); en.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLItem s = (SCLItem) en.nextElement();
            vo = s.getM_Children();
            m_Parser.getItemValueEx(vo, 11, 0, intVal);

            switch (s.getM_Tok()) {
                case 41:
                    m_Parser.getItemValueEx(vo, 10, 0, val);
                    if (!(val.value.equals("SyncHdr")))
                        break;
                    m_Parser.getItemValueEx(vo, 15, 0, val);
                    // Example: 503 throws with fServerError, while 401 maps to nothing and returns
                    // false so the caller picks the failure status.
                    if ((val.value.equals("200")) || (val.value.equals("212"))) {
                        return true;
                    } else {
                        int errorCode = getErrorCode(HEADER, val.value);
                        if (errorCode != -1)
                            throw new SyncErrorException(errorCode);
                        return false;
                    }
            }
        }
        return false;
    }

    /**
     * Reads the token-44 header of the parsed response. It lowers the size limits, takes the
     * response message ID, accepts a same-origin redirect and checks the DTD and public ID. It
     * runs before each new message is built so that all of these apply to that message.
     */
    private boolean checkHeader() {
        final String dtd12 = "1.2";
        final String pubid12 = "SyncML/1.2";
        String dtd = null, pubid = null;

        IntHolder intVal = new IntHolder();
        IntHolder value = new IntHolder();
        Vector t;

        t = m_Parser.getSubTreeEx(null, 44, 0);
        if (t == null)
            return false;

        // Server limits only lower the local ones: a server maximum message size of 20000 replaces
        // 500000, while 900000 leaves 500000 in place.
        if (m_Parser.getItemValueEx(t, 12, 1, intVal) == true) {
            if (intVal.value < m_MaxMsgSize)
                m_MaxMsgSize = intVal.value;
        }

        if (m_Parser.getItemValueEx(t, 21, 1, value) == true) {
            if (value.value < m_MaxObjSize)
                m_MaxObjSize = value.value;
        }

        for (Enumeration en = t.elements(); en.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLItem u = (SCLItem) en.nextElement();

            switch (u.getM_Tok()) {
                case 27:
                    if (u.getM_Data() != null) {
                        // Must be a decimal number, otherwise parseInt throws
                        // NumberFormatException.
                        m_MsgRef = Integer.parseInt(new String(u.getM_Data()));
                    }
                    break;
                case 33:
                    // the server may redirect the session to another URL on the same host
                    if (u.getM_Data() != null) {
                        String respURI = new String(u.getM_Data());
                        // Accepted only when the scheme, host and effective port match the profile
                        // URL; otherwise the current URL stays.
                        if (isSameOrigin(respURI)) {
                            m_SyncMLURL = respURI;
                        }
                    }
                    break;
                case 49:
                    dtd = new String(u.getM_Data());
                    break;
                case 50:
                    pubid = new String(u.getM_Data());
                    break;
            }
        }

        // The version check runs only when both the DTD and the public ID are present. A mismatch
        // aborts through the trigger handler, yet the method still returns true; no caller here
        // uses the result.
        if ((dtd != null) && (pubid != null)) {
            if (m_SyncMLVer != SCLParser.fV12 || (!dtd.equals(dtd12) || !pubid.equals(pubid12))) {
                AutoSyncScreen.setSyncStatus(Status.fWrongVersion);
                syncTriggerHandler.setAbortSync(true);
            }
        }
        return true;
    }

    /**
     * Compares scheme and host case-insensitively and compares effective ports, taking the
     * scheme's default port when none is given. For example, https to host H without a port
     * matches https to host h on port 443.
     */
    private boolean isSameOrigin(String url) {
        try {
            URL base = new URL(profile.getSyncMLURL());
            URL target = new URL(url);
            int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && base.getHost().equalsIgnoreCase(target.getHost())
                    && basePort == targetPort;
        } catch (MalformedURLException e) {
            // An unparsable URL never counts as the same origin.
            return false;
        }
    }

    /**
     * Lets each engine prepare against the database in list order, then saves the session ID in
     * the profile. An abort stops the loop early and skips saving the ID.
     */
    protected void initializeSync() {
        for (Enumeration n1 = m_EngineList.elements(); n1.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return;
            }

            SCLEngine engine = (SCLEngine) n1.nextElement();
            engine.initializeSync(m_DataBase);
        }

        profile.setSessionID(m_SessionID);
    }

    /**
     * Commits each engine's results and advances its anchors, with no abort checks, so every
     * engine is finished.
     */
    protected final void finishSync() {
        Enumeration n1;
        SCLEngine engine;

        for (n1 = m_EngineList.elements(); n1.hasMoreElements(); ) {
            engine = (SCLEngine) n1.nextElement();
            engine.finishSync(m_DataBase);

            engine.setLastAnchor(engine.getNextAnchor());
            // The next anchor must be a decimal string: next 7 becomes last 7 and next 8.
            engine.setNextAnchor(Integer.toString(Integer.parseInt(engine.getNextAnchor()) + 1));
        }

        profile.setSessionID(m_SessionID);
    }

    /**
     * Both holders are reset to empty first, so a missing source or target reads as an empty
     * string.
     */
    private void getSourceAndTarget(Vector in, StringHolder sourceRef, StringHolder targetRef) {
        sourceRef.value = "";
        targetRef.value = "";

        /* fetch source LocURI */
        SCLItem s = m_Parser.findItemEx(in, 39, 0);
        if (s != null) {
            m_Parser.getItemValueEx(s.getM_Children(), 23, 0, sourceRef);
        }

        /* fetch target LocURI */
        SCLItem t = m_Parser.findItemEx(in, 46, 0);
        if (t != null) {
            m_Parser.getItemValueEx(t.getM_Children(), 23, 0, targetRef);
        }
    }

    /**
     * Same lookup as getSourceAndTarget plus the token-58 parent reference.
     */
    private void getSourceTargetAndParent(Vector in, StringHolder sourceRef, StringHolder targetRef, StringHolder parentRef) {
        sourceRef.value = "";
        targetRef.value = "";

        /* fetch source LocURI */
        SCLItem s = m_Parser.findItemEx(in, 39, 0);
        if (s != null) {
            m_Parser.getItemValueEx(s.getM_Children(), 23, 0, sourceRef);
        }

        /* fetch target LocURI */
        SCLItem t = m_Parser.findItemEx(in, 46, 0);
        if (t != null) {
            m_Parser.getItemValueEx(t.getM_Children(), 23, 0, targetRef);
        }
        //parent ref
        SCLItem p = m_Parser.findItemEx(in, 58, 0);
        if (p != null) {
            m_Parser.getItemValueEx(p.getM_Children(), 23, 0, parentRef);
        }
    }

    /**
     * Runs the first exchange. It builds a header with credentials, device info and one alert per
     * engine, posts it and parses the reply. It then applies the header and evaluates
     * authentication. AUTH_OK returns true with the response left in m_Parser for sendData. A
     * challenge repeats the exchange with MD5 credentials.
     */
    protected final boolean initialize() {
        VectorHolder rootNode = new VectorHolder();
        IntHolder inLen = new IntHolder();
        IntHolder outLength = new IntHolder();
        ByteArrayOutputStream inData = new ByteArrayOutputStream();
        ByteArrayOutputStream outData = new ByteArrayOutputStream();
        IntHolder statusCode = new IntHolder();
        pump();
        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        int attempts = 0;
        while (true) {
            // Credentials are built again on every pass, so after a challenge the MD5 form with
            // the new nonce is sent.
            buildInitHeader(rootNode, true);
            putDevInfo(rootNode.value);
            addAlert(rootNode.value);

            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            // Serializes the tree into outData and puts its length in outLength.
            m_OutParser.getBinDoc(outData, outLength, false);

            long nt = System.currentTimeMillis();

            amountOfBytes += outLength.value;

            // A failed post closes the request buffer and ends the handshake; the failure status
            // was already set by HTTP_PostAsyncEx.
            if (!HTTP_PostAsyncEx(m_SyncMLURL, outData.toByteArray(), outLength.value, inData, inLen, statusCode)) {
                try {
                    outData.close();
                    outData = null;
                } catch (IOException ex) {
                    outData = null;
                } finally {
                }

                return false;
            }

            amountOfBytes += inLen.value;

            long ln = System.currentTimeMillis();
            ln = ln - nt;

            milisecondOfNetworkDuration += ln;

            try {
                outData.close();
                outData = new ByteArrayOutputStream();
            } catch (IOException ex) {
                outData = new ByteArrayOutputStream();
            } finally {
            }

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            // New response: command IDs restart at 1 and the per-message item count clears.
            m_CmdID.value = 1;
            m_ItemCount = 0;

            // An empty response ends the handshake with false.
            if (inData != null && inLen.value > 0) {
                m_Parser = null;
                m_Parser = new SCLParser(m_FileHandler);
                m_Parser.parse(inData.toByteArray(), inLen.value);

                try {
                    inData.close();
                    inData = new ByteArrayOutputStream();
                } catch (IOException ex1) {
                    inData = new ByteArrayOutputStream();
                } finally {
                }
            } else {
                try {
                    inData.close();
                } catch (IOException ex1) {
                } finally {
                }
                return false;
            }

            // checkHeader takes the size limits, the response message ID and a possible redirect
            // before the auth status is read.
            checkHeader();
            int authResult = checkAuthStatus();

            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            if (authResult == AUTH_OK) {
                return true;
            }

            if (authResult == AUTH_FAIL) {
                AutoSyncScreen.setSyncStatus(Status.fAuthFail);
                return false;
            }

            if (authResult == AUTH_PARSEERR) {
                AutoSyncScreen.setSyncStatus(Status.fFail);
                return false;
            }

            // AUTH_CHAL
            if (++attempts >= 3) {
                AutoSyncScreen.setSyncStatus(Status.fAuthFail);
                return false;
            }
        }
    }

    /**
     * Sleeps 10 ms between steps so an abort flag set elsewhere can be seen at the next check. An
     * interrupt only ends the sleep; catching InterruptedException leaves the thread's interrupt
     * status cleared.
     */
    protected final void pump() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Reads the challenge in the token-9 element of the response. Only syncml:auth-md5 is
     * supported: it switches to MD5, stores the decoded nonce and the format, and returns
     * AUTH_CHAL. Any other type, or a missing token-9 element, gives AUTH_FAIL.
     */
    private int processAuthFailure() {
        Vector v = new Vector();
        SCLItem s = m_Parser.findItemEx(null, 9, 0);
        if (s == null)
            return AUTH_FAIL;

        v = s.getM_Children();
        // The server's auth type overwrites m_AuthType even when it is not supported.
        m_Parser.getItemValueEx(v, 19, 1, m_AuthType);

        if (m_AuthType.value.equals("syncml:auth-md5")) {
            m_IsMD5 = true;
            StringHolder nonce = new StringHolder();

            m_Parser.getItemValueEx(v, 16, 1, nonce);

            // The nonce arrives base64-encoded and is stored decoded for buildCredentials.
            m_Nonce = new String(m_cryptoHandler.base64decode(nonce.value));

            m_Parser.getItemValueEx(v, 7, 1, m_AuthFormat);
            return AUTH_CHAL;
        }

        /* any auth-type not supported: */
        return AUTH_FAIL;
    }

    /**
     * Writes one token-24 command per pending mapping. Each has a fresh command ID, the server
     * store as target and the client store as source, then a token-25 entry pairing the server ID
     * with the local ID. Mappings for the same stores still get separate commands.
     */
    private void processMapTagList(Vector rootNode) {
        Vector cmdNode;
        Vector mapNode;
        Vector sourceNode;
        Vector newChildNode;

        if (m_MapTagList.size() == 0)
            return;

        for (Enumeration en = m_MapTagList.elements(); en.hasMoreElements(); ) {
            SCLMapItem mapItem = (SCLMapItem) en.nextElement();
            cmdNode = m_OutParser.addChild(rootNode, 24, 0, null);
            m_OutParser.addChild(cmdNode, 11, 0, m_CmdID.value, null);
            m_CmdID.value++;
            sourceNode = m_OutParser.addChild(cmdNode, 46, 0, null);
            m_OutParser.addChild(sourceNode, 23, 0, mapItem.getM_TargetDB(), null);
            sourceNode = m_OutParser.addChild(cmdNode, 39, 0, null);
            m_OutParser.addChild(sourceNode, 23, 0, mapItem.getM_SourceDB(), null);
            mapNode = m_OutParser.addChild(cmdNode, 25, 0, null);

            newChildNode = m_OutParser.addChild(mapNode, 46, 0, null);
            m_OutParser.addChild(newChildNode, 23, 0, mapItem.getM_TargetID(), null);
            newChildNode = m_OutParser.addChild(mapNode, 39, 0, null);
            m_OutParser.addChild(newChildNode, 23, 0, mapItem.getM_SourceID(), null);
        }

        // Cleared after writing, so each mapping is sent once.
        m_MapTagList.removeAllElements();
    }

    /**
     * Handles the server's token-42 commands in the parsed response, queues their status replies
     * and results into rootNode, appends the pending mappings, and sets m_Final when the response
     * holds a token-18 element. Returns false without a token-43 element or when aborted.
     */
    private boolean processSync(Vector rootNode) {
        Vector vt;
        StringHolder targetRef = new StringHolder();
        StringHolder sourceRef = new StringHolder();
        IntHolder msgID = new IntHolder();
        IntHolder count = new IntHolder();
        SCLEngineHolder engine = new SCLEngineHolder();

        SCLItem stBody = m_Parser.findItemEx(null, 43, 0);
        if (stBody == null)
            return false;

        for (Enumeration en = stBody.getM_Children().elements(); en.hasMoreElements(); ) {
            // Reset for each command so one without token 51 does not reuse the previous count.
            count.value = -1;

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLItem s = (SCLItem) en.nextElement();
            vt = s.getM_Children();
            m_Parser.getItemValueEx(vt, 11, 0, msgID);
            m_Parser.getItemValueEx(vt, 51, 0, count);

            switch (s.getM_Tok()) {
                case 42:

                    getSourceAndTarget(vt, sourceRef, targetRef);

                    pump();
                    if (syncTriggerHandler.isSyncAborted()) {
                        return false;
                    }

                    // Progress is reset to the announced change count only when the command
                    // carries one.
                    if (count.value != -1) {
                        findEngineByTarget(targetRef.value, engine);

                        setProgressMaximum(count.value);

                        //  Set engine type
                        profile.setCurrentAction(SYNC_ACTION_RECEIVING);
                        profile.setCurrentDataType(engine.value.getDataType());

                        setProgressValue(0);

                    }

                    if (!syncTriggerHandler.isSyncAborted()) {
                        processSyncItem(rootNode, vt, targetRef.value, sourceRef.value);
                    } else
                        return false;

                    break;
            }
        }

        // Mappings collected while processing this response go into the same reply, after its
        // status entries.
        processMapTagList(rootNode);

        if (m_Parser.findItemEx(null, 18, 0) != null) {
            m_Final = true;
        }

        return true;
    }

    /**
     * Looks up the engine whose client store name equals db, ignoring case; for example target
     * Contacts matches client store contacts. Without a match, the holder keeps the last engine in
     * the list and false is returned.
     */
    private boolean findEngineByTarget(String db, SCLEngineHolder engine) {
        for (Enumeration en = m_EngineList.elements(); en.hasMoreElements(); ) {
            engine.value = (SCLEngine) en.nextElement();

            if ((engine.value.getClientDB().toLowerCase()).equals(db.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Processes one incoming token-42 command. It queues a status for the command itself and hands
     * each item command to pdDel or refuses it. All queued results are then given to pdDelItems,
     * which applies them and writes the status replies.
     */
    private boolean processSyncItem(Vector rootNode, final Vector vo, String target, String source) {
        SCLEngineHolder engine = new SCLEngineHolder();
        Vector vt;
        SCLItem s;
        IntHolder msgID = new IntHolder();

        Vector pdl = new Vector();
        m_Parser.getItemValueEx(vo, 11, 0, msgID);

        // The command is answered with 200 when its target store is known. An unknown store aborts
        // with fDBFail, and the loop below returns false on its first element.
        if (findEngineByTarget(target, engine) == true)
            pdl.addElement(new ProcessItem(source, target, msgID.value, 200, (byte) 42));
        else {
            syncTriggerHandler.setAbortSync(true);
            AutoSyncScreen.setSyncStatus(Status.fDBFail);
        }

        for (Enumeration en = vo.elements(); en.hasMoreElements(); ) {
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            s = (SCLItem) en.nextElement();
            vt = s.getM_Children();
            SCLItem addItem = m_Parser.findItem(vt, 29, 0);
            switch (s.getM_Tok()) {
                case 5:
                case 16:
                case 32:
                case 59: {
                    // Token 59 is refused with 406 when the session version is below 1.2 and no
                    // token 29 is present; otherwise it is processed like the other three item
                    // commands.
                    if (s.getM_Tok() == 59 && m_SyncMLVer < SCLParser.fV12 && addItem == null) {
                        pdl.addElement(new ProcessItem(source, target, msgID.value,
                                406, (byte) s.getM_Tok()));
                    } else {
                        pdDel(rootNode, vt, (byte) s.getM_Tok(), engine.value, pdl);
                    }
                    break;
                }
                case 13:
                case 36: {
                    // Tokens 13 and 36 are never processed; they get 406 unless token 29 is
                    // present, in which case nothing is queued.
                    if (addItem == null) {
                        pdl.addElement(new ProcessItem(source, target, msgID.value,
                                406, (byte) s.getM_Tok()));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // All queued results go to the engine together and only then become status replies.
        pdDelItems(rootNode, engine.value, pdl);

        return true;
    }

    /**
     * Turns each token-20 item of one incoming command into a SyncItem and queues a ProcessItem
     * for it. A chunked item is held on the engine as its more-item until the last chunk arrives;
     * a size mismatch queues 424. Returns true when a pending chunked item was continued.
     */
    private boolean pdDel(Vector rootNode, Vector vo, byte commandType, SCLEngine engine, Vector pdl) {
        Vector vt;
        SyncItem syncItem = new SyncItem(m_DataBase.getItemDB(engine.getDataType()));
        StringHolder target = new StringHolder();
        StringHolder source = new StringHolder();
        StringHolder parentRef = new StringHolder();
        StringHolder itemData = new StringHolder();
        StringHolder itemType = new StringHolder();
        IntHolder msgID = new IntHolder();
        IntHolder itemSize = new IntHolder();
        SCLItem hasMoreTag;
        boolean moreFlag = false;
        boolean doContinue = false;
        itemSize.value = -1;

        pump();
        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        m_Parser.getItemValueEx(vo, 11, 0, msgID);
        m_Parser.getItemValueEx(vo, 19, 1, itemType);
        m_Parser.getItemValueEx(vo, 18, 1, itemSize);
        // When token 29 is present, noResp is set on the items queued for processing, which
        // suppresses their status replies.
        SCLItem noRespItem = m_Parser.findItem(vo, 29, 0);

        for (Enumeration en = vo.elements(); en.hasMoreElements(); ) {
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLItem s = (SCLItem) en.nextElement();
            vt = s.getM_Children();

            switch (s.getM_Tok()) {
                case 20:

                    getSourceTargetAndParent(vt, source, target, parentRef);

                    hasMoreTag = m_Parser.findItemEx(vt, 52, 0);

                    // A chunk (token 52): the engine's more-item is created if needed, and its
                    // client ID is cleared so the check below always continues it.
                    if (hasMoreTag != null) {
                        moreFlag = true;

                        if (engine.getMoreItem() == null) {
                            engine.setMoreItem(new SyncItem(
                                    m_DataBase.getItemDB(engine.getDataType())));
                        }

                        engine.getMoreItem().m_ClientID = "";
                    } else {
                        moreFlag = false;
                    }

                    // continue a chunked item if it belongs to the same target
                    SyncItem a;
                    // The pending item is continued when its ID is empty or equals this target.
                    // For example, chunk 1 of item X sets its ID to X, so the final chunk for X
                    // continues it, while an item for Y uses the fresh syncItem.
                    if (engine.getMoreItem() != null) {
                        String pendingClientID = engine.getMoreItem().m_ClientID;
                        if (pendingClientID.length() == 0 || pendingClientID.equals(target.value)) {
                            a = engine.getMoreItem();
                            doContinue = true;
                        } else {
                            a = syncItem;
                        }
                    } else
                        a = syncItem;

                    // The size declared on the item wins. When it is absent (-1), the
                    // command-level size read from vo is used.
                    m_Parser.getItemValueEx(vt, 18, 1, a.m_Size);

                    if (a.m_Size.value == -1) {
                        a.m_Size.value = itemSize.value;
                    }

                    a.m_ClientID = target.value;
                    a.m_ServerID = source.value;
                    a.m_ClientParentID = parentRef.value;

                    // Reverse of the mapping in insertSyncItems: tokens 5, 32, 59 and 16 become
                    // commands 1, 2, 4 and 3.
                    if (commandType == 5)
                        a.m_Command = 1;
                    else if (commandType == 32)
                        a.m_Command = 2;
                    else if (commandType == 59)
                        a.m_Command = 4;
                    else if (commandType == 16) {
                        a.m_Command = 3;
                        // A delete item carrying token 7 gets an extra 406, unless the command
                        // asked for no response.
                        if (m_Parser.findItem(vt, 7, 0) != null && noRespItem == null) {
                            pdl.addElement(new ProcessItem(source.value, target.value, msgID.value, 406, (byte) 7));
                        }
                    }

                    if (engine.isStreaming()) {
                        SCLItem sclItem = m_Parser.findItemEx(vt, 15, 0);
                        a.openL();

                        a.write(sclItem.getM_Data(), sclItem.getM_Data().length);
                    } else {

                        m_Parser.getItemValueEx(vt, 15, 0, itemData);
                        if (a.m_Data != null) {
                            // Non-streaming chunks are concatenated as text, so chunks of 600 and
                            // 400 characters build a 1000-character m_Data.
                            a.m_Data = (new String(a.m_Data) + itemData.value).toCharArray();
                        } else {
                            a.m_Data = itemData.value.toCharArray();
                        }

                    }

                    a.m_MIMEType = itemType.value;

                    // The MIME type is checked only for items without a pending chunk and not for
                    // deletes. A mismatch aborts the session with fWrongMIMEType.
                    if ((engine.getMoreItem() == null) && (!itemType.value.equals(engine.getMIMEType())) && (a.m_Command != 3)) {
                        AutoSyncScreen.setSyncStatus(Status.fWrongMIMEType);
                        syncTriggerHandler.setAbortSync(true);
                    }

                    // An unfinished chunk is answered with 213 and skips the size check until its
                    // last part arrives.
                    if (moreFlag) {
                        ProcessItem pi = new ProcessItem(source.value, target.value, msgID.value, 213, commandType);
                        pi.hasMoreData = true;
                        pdl.addElement(pi);

                        break;
                    }

                    long recv;
                    if (engine.isStreaming())
                        recv = a.getOverallLength(true);
                    else
                        recv = a.getM_Data().length;

                    // Declared size 1000 with chunks of 600 and 400 passes; 600 and 300 queues 424
                    // and counts a client failure.
                    if ((a.m_Size.value != -1) && (recv != a.m_Size.value)) {
                        pdl.addElement(new ProcessItem(source.value, target.value, msgID.value, 424, commandType));
                        engine.getDataStoreItem().setM_FailClient(engine.getDataStoreItem().getM_FailClient() + 1);
                    } else if (a.m_Command == 1 ||
                            a.m_Command == 2 ||
                            a.m_Command == 3 ||
                            a.m_Command == 4) {
                        ProcessItem pi = new ProcessItem(a, source.value, target.value, msgID.value, commandType);
                        pi.noResp = noRespItem != null;
                        pdl.addElement(pi);
                    }

                    // The completed chunked item is detached so the next chunk starts a new one.
                    if ((engine.getMoreItem() != null) && (a.equals(engine.getMoreItem()))) {
                        engine.setMoreItem(null);
                    }

                    if (engine.isStreaming()) {
                        a.close(true);
                    }

                    // Resets the size so the next item on this SyncItem reads its own size.
                    a.m_Size.value = -1;

                    break;
            }
        }

        // processSyncItem does not use this result.
        return doContinue;
    }

    /**
     * Lets the engine apply all queued results to the database, then writes status replies for
     * them. An add answered with 201 queues a mapping, and a failed item gets a further 510 or 420
     * status. Each item's data is released afterwards.
     */
    private void pdDelItems(Vector rootNode, SCLEngine engine, Vector pdl) {
        engine.processServerData(pdl, m_DataBase);

        ProcessItem p;
        SyncItem syncItem;

        for (Enumeration en = pdl.elements(); en.hasMoreElements(); ) {
            p = (ProcessItem) en.nextElement();
            syncItem = p.syncItem;

            // Entries the engine did not mark for processing only get their own status reply,
            // unless noResp is set.
            if (p.processItem == false) {
                if (p.noResp == false)
                    addStatusReply(rootNode, p.cmdID, p.source, p.target, p.tok, p.rcCode, null, m_MsgRef);
                continue;
            }

            if (p.noResp == false)
                addStatusReply(rootNode, p.cmdID, p.source, p.target, p.tok, p.rcCode, null, m_MsgRef);

            // A server add answered with 201 queues a mapping from the local ID to the server ID
            // for processMapTagList.
            if (syncItem.m_Command == 1) {
                if (p.rcCode == 201)
                    addMapTag(syncItem, engine.getClientDB(), engine.getServerDB());
            }

            // A failed item whose command expects a response gets a second status: 420 when the
            // engine reported ECO_NOSPACE, otherwise 510.
            if ((p.success == false) && (p.noResp == false)) {
                int code = 510;
                if (p.rcCode == SCLEngine.ECO_NOSPACE)
                    code = 420;
                addStatusReply(rootNode, p.cmdID, p.source, p.target, p.tok, code, null, m_MsgRef);
            }

            syncItem.setM_Data(null);
            syncItem.m_Size.value = -1;
        }
    }

    /**
     * Source is the local side and target the server side, matching how processMapTagList writes
     * them.
     */
    private void addMapTag(SyncItem syncItem, String clientDB, String serverDB) {
        SCLMapItem mapItem = new SCLMapItem();

        mapItem.setM_TargetDB(serverDB);
        mapItem.setM_SourceDB(clientDB);
        mapItem.setM_SourceID(syncItem.m_ClientID);
        mapItem.setM_TargetID(syncItem.m_ServerID);
        m_MapTagList.addElement(mapItem);
    }

    /**
     * Applies one server status to the local item sent under the same cmdRef and msgRef in any
     * engine. It updates that store's server counters, finalizes the item in the database and
     * marks it processed. Returns without action when any of the three references is empty.
     */
    private void processSyncItemStatus(String cmdRef, String msgRef, String cmd, String errorCode) {
        int errorNum = -1;

        // cmd is only checked for emptiness here.
        if (cmdRef.length() == 0 || msgRef.length() == 0 || cmd.length() == 0)
            return;

        for (Enumeration en = m_EngineList.elements(); en.hasMoreElements(); ) {
            if (syncTriggerHandler.isSyncAborted()) {
                return;
            }

            SCLEngine engine = (SCLEngine) en.nextElement();

            for (Enumeration e2 = engine.getDataList().elements(); e2.hasMoreElements(); ) {
                SyncItem syncItem = (SyncItem) e2.nextElement();

                // parseInt runs for each item, so a non-numeric cmdRef or msgRef throws
                // NumberFormatException.
                if ((syncItem.m_CmdID == Integer.parseInt(cmdRef)) && (syncItem.m_MsgID == Integer.parseInt(msgRef))) {
                    // 213 acknowledges a chunk, so the item stays pending for its next part.
                    if (!errorCode.equals("213")) {
                        errorNum = getErrorCode(COMMAND, errorCode);
                        if (errorNum != -1) {
                            throw new SyncErrorException(errorNum);
                        }

                        // Uses a substring test: any code containing 200 or 201 counts as success.
                        // A 201 for a vcard add increments AddServer, and 404 increments
                        // FailServer. Successful folder adds and token-59 commands change no
                        // counter. Failed items are still finalized and marked processed, so they
                        // are not sent again.
                        if (errorCode.indexOf("201") == -1 && errorCode.indexOf("200") == -1) {
                            engine.getDataStoreItem().setM_FailServer(engine.getDataStoreItem().getM_FailServer() + 1);
                        } else if (syncItem.m_Command == 1 && !"application/vnd.omads-folder+xml".equals(syncItem.m_MIMEType)) {
                            engine.getDataStoreItem().setM_AddServer(engine.getDataStoreItem().getM_AddServer() + 1);
                        } else if (syncItem.m_Command == 2) {
                            engine.getDataStoreItem().setM_UpdServer(engine.getDataStoreItem().getM_UpdServer() + 1);
                        } else if (syncItem.m_Command == 3) {
                            engine.getDataStoreItem().setM_DelServer(engine.getDataStoreItem().getM_DelServer() + 1);
                        }

                        m_DataBase.finalizeitem(engine.getDataType(), syncItem);
                        syncItem.m_Processed = true;
                    }
                }
            }
        }
    }

    /**
     * Adds a token-31 command carrying the device-info document. The document lists the device,
     * the OS release and, for each engine and each data-type bit it has, a store block with the
     * store name, MIME types, the values 1 to 7 and the supported properties.
     */
    private boolean putDevInfo(Vector rootNode) {
        Vector itemNode;
        Vector sourceNode;
        Vector metaNode;
        Vector propNode;
        Vector exNode;
        Vector contentNode;
        Vector childNode;
        Vector prop;
        Vector fPropParent;

        // A second parser builds the device-info document on its own; its binary form is embedded
        // as the data of the token-31 command.
        SCLParser wbFieldWBXML = new SCLParser(m_FileHandler);
        IntHolder devInfLength = new IntHolder();

        ByteArrayOutputStream dis = new ByteArrayOutputStream();
        String encoded = "";

        itemNode = m_OutParser.addChild(rootNode, 31, 0, null);
        m_OutParser.addChild(itemNode, 11, 0, m_CmdID.value, null);
        m_CmdID.value++;

        propNode = m_OutParser.addChild(itemNode, 26, 0, null);
        m_OutParser.addChild(propNode, 19, 1,
                "application/vnd.syncml-devinf+wbxml", null);


        fPropParent = m_OutParser.addChild(itemNode, 20, 0, null);
        sourceNode = m_OutParser.addChild(fPropParent, 39, 0, null);
        if (use12)
            m_OutParser.addChild(sourceNode, 23, 0, "./devinf12", null);
        else
            m_OutParser.addChild(sourceNode, 23, 0, "./devinf11", null);

        // devInfo
        fPropParent = wbFieldWBXML.initDevInfo(m_SyncMLVer);

        if (use12)
            wbFieldWBXML.addChildStr(fPropParent, 37, 2, "1.2");
        else
            wbFieldWBXML.addChildStr(fPropParent, 37, 2, "1.1");
        // The IMEI from the environment handler identifies the device here, as it does in the
        // message header.
        wbFieldWBXML.addChildStr(fPropParent, 9, 2, m_env.getIMEI());
        wbFieldWBXML.addChildStr(fPropParent, 11, 2, "Client");

        wbFieldWBXML.addChildStr(fPropParent, 17, 2, m_env.getVendor(profile));
        wbFieldWBXML.addChildStr(fPropParent, 21, 2, m_env.getModel());

        String osVersion = "";
        try {
            // UTF-8 must be supported by every Java platform, so the catch does not run and the
            // release string passes through unchanged.
            byte[] bytes = Build.VERSION.RELEASE.getBytes("UTF-8");
            osVersion = new String(bytes, "UTF-8");

        } catch (UnsupportedEncodingException ex) {

        }


        wbFieldWBXML.addChildStr(fPropParent, 30, 2, osVersion);

        wbFieldWBXML.addChild(fPropParent, 40, 2, null);
        wbFieldWBXML.addChild(fPropParent, 41, 2, null);
        wbFieldWBXML.addChild(fPropParent, 42, 2, null);

        for (Enumeration en = m_EngineList.elements(); en.hasMoreElements(); ) {
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            SCLEngine engine = (SCLEngine) en.nextElement();

            /* check which datatype do we have, bit field: */
            if ((engine.getM_DataType() & SCLEngine.fContacts) != 0) {
                // vCard
                prop = wbFieldWBXML.addChild(fPropParent, 7, 2, null);
                wbFieldWBXML.addChildStr(prop, 29, 2, engine.getClientDB());

                childNode = wbFieldWBXML.addChild(prop, 26, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "text/x-vcard");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "2.1");

                childNode = wbFieldWBXML.addChild(prop, 34, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "text/x-vcard");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "2.1");

                exNode = wbFieldWBXML.addChild(prop, 31, 2, null);
                wbFieldWBXML.addChildStr(exNode, 32, 2, "1");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "2");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "3");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "4");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "5");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "6");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "7");

                metaNode = wbFieldWBXML.addChild(prop, 5, 2, null);
                wbFieldWBXML.addChildStr(metaNode, 6, 2, "text/x-vcard");
                wbFieldWBXML.addChildStr(metaNode, 36, 2, "2.1");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "BEGIN");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VCARD");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "VERSION");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "2.1");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "N");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "TEL");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=WORK,VOICE");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=HOME,VOICE");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=VOICE,CELL");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=FAX");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=VOICE,PAGER");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=VOICE");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "EMAIL");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=INTERNET");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "URL");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "ADR");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=INTL,POSTAL,PARCEL,WORK");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "TYPE=INTL,POSTAL,PARCEL,HOME");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "BDAY");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "ORG");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "NOTE");
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "TITLE");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "END");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VCARD");
            }

            /* check which datatype do we have, bit field: */
            if ((engine.getM_DataType() & SCLEngine.fAppointments) != 0) {

                // vCalendar
                prop = wbFieldWBXML.addChild(fPropParent, 7, 2, null);
                wbFieldWBXML.addChildStr(prop, 29, 2, engine.getClientDB());

                childNode = wbFieldWBXML.addChild(prop, 26, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "text/x-vcalendar");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.0");

                childNode = wbFieldWBXML.addChild(prop, 34, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "text/x-vcalendar");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.0");

                exNode = wbFieldWBXML.addChild(prop, 31, 2, null);
                wbFieldWBXML.addChildStr(exNode, 32, 2, "1");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "2");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "3");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "4");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "5");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "6");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "7");

                metaNode = wbFieldWBXML.addChild(prop, 5, 2, null);
                wbFieldWBXML.addChildStr(metaNode, 6, 2, "text/x-vcalendar");
                wbFieldWBXML.addChildStr(metaNode, 36, 2, "1.0");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "BEGIN");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VCALENDAR");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VEVENT");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "VERSION");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "1.0");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "DESCRIPTION");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "SUMMARY");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "DTSTART");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "DTEND");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "RRULE");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "AALARM");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "LOCATION");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "STATUS");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "ATTENDEE");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "END");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VCALENDAR");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VEVENT");
            }

            /* check which datatype do we have, bit field: */
            if ((engine.getM_DataType() & SCLEngine.fTasks) != 0) {
                // vTodo
                prop = wbFieldWBXML.addChild(fPropParent, 7, 2, null);
                wbFieldWBXML.addChildStr(prop, 29, 2, engine.getClientDB());

                childNode = wbFieldWBXML.addChild(prop, 26, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "text/x-vcalendar");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.0");

                childNode = wbFieldWBXML.addChild(prop, 34, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "text/x-vcalendar");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.0");

                exNode = wbFieldWBXML.addChild(prop, 31, 2, null);
                wbFieldWBXML.addChildStr(exNode, 32, 2, "1");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "2");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "3");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "4");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "5");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "6");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "7");

                metaNode = wbFieldWBXML.addChild(prop, 5, 2, null);
                wbFieldWBXML.addChildStr(metaNode, 6, 2, "text/x-vcalendar");
                wbFieldWBXML.addChildStr(metaNode, 36, 2, "1.0");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "BEGIN");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VCALENDAR");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VTODO");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "VERSION");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "1.0");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "DESCRIPTION");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "SUMMARY");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "PRIORITY");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "COMPLETED");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "RRULE");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "AALARM");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "STATUS");
                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "DUE");

                contentNode = wbFieldWBXML.addChild(metaNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "END");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VCALENDAR");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "VTODO");
            }

            /* check which datatype do we have, bit field: */
            if ((engine.getM_DataType() & SCLEngine.fMail) != 0) {
                // EMail for server
                prop = wbFieldWBXML.addChild(fPropParent, 7, 2, null);
                wbFieldWBXML.addChildStr(prop, 29, 2, engine.getClientDB());

                childNode = wbFieldWBXML.addChild(prop, 26, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "application/vnd.omads-email+xml");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.2");

                childNode = wbFieldWBXML.addChild(prop, 25, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "application/vnd.omads-email+xml");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.2");

                childNode = wbFieldWBXML.addChild(prop, 34, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "application/vnd.omads-email+xml");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.2");

                childNode = wbFieldWBXML.addChild(prop, 33, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "application/vnd.omads-email+xml");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.2");

                childNode = wbFieldWBXML.addChild(prop, 5, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "application/vnd.omads-email+xml");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.2");

                contentNode = wbFieldWBXML.addChild(childNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "read");
                wbFieldWBXML.addChildStr(contentNode, 8, 2, "bool");
                contentNode = wbFieldWBXML.addChild(childNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "emailitem");
                wbFieldWBXML.addChildStr(contentNode, 8, 2, "bin");

                childNode = wbFieldWBXML.addChild(prop, 5, 2, null);
                wbFieldWBXML.addChildStr(childNode, 6, 2, "application/vnd.omads-email+xml");
                wbFieldWBXML.addChildStr(childNode, 36, 2, "1.2");

                contentNode = wbFieldWBXML.addChild(childNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "name");
                wbFieldWBXML.addChildStr(contentNode, 8, 2, "text/plain");
                wbFieldWBXML.addChild(childNode, 52, 2, null);

                contentNode = wbFieldWBXML.addChild(childNode, 43, 2, null);
                wbFieldWBXML.addChildStr(contentNode, 24, 2, "role");
                wbFieldWBXML.addChildStr(contentNode, 8, 2, "text/plain");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "Inbox");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "Outbox");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "Drafts");
                wbFieldWBXML.addChildStr(contentNode, 35, 2, "Sent");

                exNode = wbFieldWBXML.addChild(prop, 31, 2, null);
                wbFieldWBXML.addChildStr(exNode, 32, 2, "1");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "2");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "3");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "4");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "5");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "6");
                wbFieldWBXML.addChildStr(exNode, 32, 2, "7");
            }
        }

        wbFieldWBXML.getBinDoc(dis, devInfLength, false);

        try {
            // ISO-8859-1 maps each byte 0 to 255 to one char, so the binary document survives
            // being stored as a char array; devInfLength gives its length.
            encoded = new String(dis.toByteArray(), "ISO-8859-1");
            m_OutParser.addChild(itemNode, 15, 0, encoded.toCharArray(), devInfLength.value, null);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return true;
    }

    /**
     * Answers server responses until one carries a token-18 element. Each pass checks the header,
     * replies with 200 or 500 for it, applies incoming statuses and commands, and posts the reply.
     * The first pass reads the response sendData left in m_Parser. Returns true after the final
     * exchange, or false on abort, error or an empty response.
     */
    protected boolean receiveData() {
        VectorHolder rootNode = new VectorHolder();
        IntHolder inLen = new IntHolder();
        IntHolder outLength = new IntHolder();
        ByteArrayOutputStream inData = new ByteArrayOutputStream();
        ByteArrayOutputStream outData = new ByteArrayOutputStream();
        IntHolder statusCode = new IntHolder();

        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        while (!m_Final) {
            // Reads the last parsed response before the next header is built, so its limits,
            // message ID and redirect apply to this reply.
            checkHeader();
            buildInitHeader(rootNode, false);

            try {
                // The header status reply uses cmdRef 0, the IMEI as source and the endpoint as
                // target.
                if (checkHeaderStatus()) {
                    addStatusReply(rootNode.value, 0, m_env.getIMEI(), m_SyncMLURL, (byte) 44, 200, null, m_MsgRef);
                } else {
                    addStatusReply(rootNode.value, 0, m_env.getIMEI(), m_SyncMLURL, (byte) 44, 500, null, m_MsgRef);
                    return false;
                }
            } catch (SyncErrorException e) {
                addStatusReply(rootNode.value, 0, m_env.getIMEI(), m_SyncMLURL, (byte) 44, 500, null, m_MsgRef);
                AutoSyncScreen.setSyncStatus(e.errorCode);
                syncTriggerHandler.setAbortSync(true);
                return false;
            }

            try {
                receiveStati();
            } catch (SyncErrorException e) {
                AutoSyncScreen.setSyncStatus(e.errorCode);
                syncTriggerHandler.setAbortSync(true);
                return false;
            }

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }
            // Processes the server's commands and queues the replies and mappings into the same
            // outgoing tree.
            boolean syncSuccess = processSync(rootNode.value);
            if (!syncSuccess) {
                return false;
            } else if (syncSuccess && m_EngineCount == 0 && m_Final) {
                // When all data has been sent, the final response has arrived and every store is
                // client-only, no last reply is posted.
                if (m_ClientOneWayOnly) {
                    return true;
                }
            }

            // Closes the reply with a token-18 element before serializing it.
            m_OutParser.addChild(rootNode.value, 18, 0, null);
            m_OutParser.getBinDoc(outData, outLength, false);

            long nt = System.currentTimeMillis();

            amountOfBytes += outLength.value;

            if (!HTTP_PostAsyncEx(m_SyncMLURL, outData.toByteArray(), outLength.value, inData, inLen, statusCode)) {
                outData = new ByteArrayOutputStream();
                return false;
            }

            amountOfBytes += inLen.value;

            long ln = System.currentTimeMillis();
            ln = ln - nt;


            milisecondOfNetworkDuration += ln;

            outData = new ByteArrayOutputStream();

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            m_CmdID.value = 1;
            m_ItemCount = 0;

            // An empty response ends the session with false.
            if (inLen.value <= 0) {
                inData = new ByteArrayOutputStream();
                return false;
            }

            m_Parser = null;
            m_Parser = new SCLParser(m_FileHandler);
            m_Parser.parse(inData.toByteArray(), inLen.value);

            inData = new ByteArrayOutputStream();
        }
        return true;
    }

    /**
     * Passes every token-41 status in the response to processSyncItemStatus, together with its
     * cmdRef (12), msgRef (28), status code (15) and command name (10). A SyncErrorException from
     * there propagates to the caller.
     */
    private void receiveStati() {
        SCLItem statusItem = m_Parser.findItemEx(null, 43, 0);
        if (statusItem == null)
            return;

        for (Enumeration en = statusItem.getM_Children().elements(); en.hasMoreElements(); ) {
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return;
            }

            // Fresh holders for each status, so a field missing from one status is not taken from
            // the previous one.
            StringHolder cmdRef = new StringHolder();
            StringHolder msgRef = new StringHolder();
            StringHolder cmd = new StringHolder();
            StringHolder itemData = new StringHolder();


            SCLItem s = (SCLItem) en.nextElement();
            Vector vt = s.getM_Children();

            switch (s.getM_Tok()) {
                case 41:
                    m_Parser.getItemValueEx(vt, 12, 0, cmdRef);
                    m_Parser.getItemValueEx(vt, 28, 0, msgRef);
                    m_Parser.getItemValueEx(vt, 15, 0, itemData);
                    m_Parser.getItemValueEx(vt, 10, 0, cmd);
                    processSyncItemStatus(cmdRef.value, msgRef.value, cmd.value, itemData.value);
                    break;
            }
        }
    }

    /**
     * Converts the sync type of the first engine whose client store name equals db exactly
     * (case-sensitive, unlike findEngineByTarget). Fast becomes slow, client one-way becomes
     * client refresh, server one-way becomes server refresh, and any other type becomes slow.
     */
    private void resetSyncType(String db) {
        for (Enumeration en = m_EngineList.elements(); en.hasMoreElements(); ) {
            SCLEngine engine = (SCLEngine) en.nextElement();

            if (engine.getClientDB().equals(db)) {
                /* reset Sync Type: */
                switch (engine.getSyncType()) {
                    case SCLEngine.fFastSync:
                        engine.setSyncType(SCLEngine.fSlowSync);
                        return;
                    case SCLEngine.fOneWayClient:
                        engine.setSyncType(SCLEngine.fRefreshClient);
                        return;
                    case SCLEngine.fOneWayServer:
                        engine.setSyncType(SCLEngine.fRefreshServer);
                        return;
                    default:
                        engine.setSyncType(SCLEngine.fSlowSync);
                        return;
                }
            }
        }
    }

    /**
     * Posts local changes until m_EngineCount reaches zero. Each pass checks the previous
     * response's header, replies to it, applies incoming statuses and adds as many items as fit.
     * The first pass reads initialize's response and also checks and answers the alert statuses.
     * Returns false on abort, failed checks, a failed post or an empty response.
     */
    protected boolean sendData() {
        boolean isFirstLoop = true;
        ByteArrayOutputStream inData, outData;
        IntHolder inLen = new IntHolder();
        IntHolder outLength = new IntHolder();
        IntHolder statusCode = new IntHolder();
        VectorHolder rootNode = new VectorHolder();

        pump();
        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        while (m_EngineCount != 0) {
            inData = new ByteArrayOutputStream();
            inLen.value = 0;
            outData = new ByteArrayOutputStream();
            outLength.value = 0;

            // Applies the header of the last parsed response before the next header is built.
            checkHeader();
            buildInitHeader(rootNode, false);

            /* header status */
            try {
                if (!(checkHeaderStatus())) {
                    AutoSyncScreen.setSyncStatus(Status.fFail);
                    syncTriggerHandler.setAbortSync(true);
                    return false;
                } else {
                    addStatusReply(rootNode.value, 0, m_env.getIMEI(), m_SyncMLURL, (byte) 44, 200, null, m_MsgRef);
                }
            } catch (SyncErrorException e1) {
                AutoSyncScreen.setSyncStatus(e1.errorCode);
                syncTriggerHandler.setAbortSync(true);
                return false;
            }

            /* alert status */
            if (isFirstLoop) {
                try {
                    if (!(checkAlertStatus())) {
                        AutoSyncScreen.setSyncStatus(Status.fFail);
                        syncTriggerHandler.setAbortSync(true);
                        return false;
                    }
                } catch (SyncErrorException e) {
                    AutoSyncScreen.setSyncStatus(e.errorCode);
                    syncTriggerHandler.setAbortSync(true);
                    return false;
                }
                addAlertStatus(rootNode.value);
                isFirstLoop = false;
            }

            /* information from server about changes: */
            try {
                receiveStati();
            } catch (SyncErrorException e1) {
                AutoSyncScreen.setSyncStatus(e1.errorCode);
                syncTriggerHandler.setAbortSync(true);
                return false;
            }

            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            // The result is not used; m_EngineCount alone decides whether another message is
            // needed.
            addSyncCmd(rootNode.value);
            m_OutParser.getBinDoc(outData, outLength, false);

            long nt = System.currentTimeMillis();

            amountOfBytes += outLength.value;

            if (!HTTP_PostAsyncEx(m_SyncMLURL, outData.toByteArray(), outLength.value, inData, inLen, statusCode)) {
                return false;
            }

            amountOfBytes += inLen.value;

            long ln = System.currentTimeMillis();
            ln = ln - nt;


            milisecondOfNetworkDuration += ln;


            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            m_CmdID.value = 1;
            m_ItemCount = 0;

            // The new response replaces m_Parser. m_OutParser is replaced too, and buildInitHeader
            // replaces it again on the next pass.
            if (inLen.value > 0) {
                m_Parser = new SCLParser(m_FileHandler);
                m_Parser.parse(inData.toByteArray(), inLen.value);
                m_OutParser = new SCLParser(m_FileHandler);

                try {
                    inData.close();
                    inData = null;
                } catch (IOException ex4) {
                    inData = null;
                } finally {
                }
            } else {
                try {
                    inData.close();
                } catch (IOException ex4) {
                } finally {
                }

                // An empty response ends sending with false, even if engines still have data.
                return false;
            }
        }

        return true;
    }

    /**
     * Adds a token-41 status to rootNode, using a new command ID, the message reference, the
     * command reference, the optional source (40) and target (47), the command name and the code,
     * and returns the status node.
     */
    private Vector addStatusReply(Vector rootNode, int cmdRef, String src, String dst,
                                  byte cmdName, int errorCode, SCLItem item, int referenceMsgID) {
        // -1 selects the current outgoing message ID; every caller here passes m_MsgRef instead.
        if (referenceMsgID == -1)
            referenceMsgID = m_MsgID;
        // The name is written only when SyncMLTags gives one for cmdName; otherwise the status has
        // no token-10 element.
        String cmd = SyncMLTags.getTagName(cmdName, 0);
        Vector statusNode;

        statusNode = m_OutParser.addChild(rootNode, 41, 0, null);
        m_OutParser.addChild(statusNode, 11, 0, m_CmdID.value, null);

        m_CmdID.value++;

        m_OutParser.addChild(statusNode, 28, 0, referenceMsgID, null);
        m_OutParser.addChild(statusNode, 12, 0, cmdRef, null);

        if ((src != null) && (src.length() > 0))
            m_OutParser.addChild(statusNode, 40, 0, src, null);

        if ((dst != null) && (dst.length() > 0))
            m_OutParser.addChild(statusNode, 47, 0, dst, null);

        if (cmd != null)
            m_OutParser.addChild(statusNode, 10, 0, cmd, null);

        m_OutParser.addChild(statusNode, 15, 0, errorCode, item);
        return statusNode;
    }

    /**
     * Adds the client store as source (39/23) and the server store as target (46/23), skipping
     * either when it is null or empty.
     */
    private void setSourceAndTarget(Vector rootNode, final String clientDB, final String serverDB) {
        Vector metaNode = new Vector();

        if ((clientDB != null) && (!(clientDB.length() == 0))) {
            metaNode = m_OutParser.addChild(rootNode, 39, 0, null);
            m_OutParser.addChild(metaNode, 23, 0, clientDB, null);
        }

        if ((serverDB != null) && (!(serverDB.length() == 0))) {
            metaNode = m_OutParser.addChild(rootNode, 46, 0, null);
            m_OutParser.addChild(metaNode, 23, 0, serverDB, null);
        }
    }

    private void dumpTraffic(SCLParser parser, String suffix) {
        if (m_FileHandler == null) {
            return;
        }
    }

    /**
     * Decides how much of one item goes into the current message. It returns false when the item
     * cannot be read. It returns true with no data when the message is full. Otherwise it returns
     * true with the next slice of up to lmax characters and sets moreFlag when more of the item
     * remains.
     */
    private boolean calcMoreItemAndGetData(SCLEngine engine, SyncItem syncItem, CharArrayHolder outData,
                                           long pendingLength, BooleanHolder moreFlag) {
        boolean success = false;
        // A delete needs no data: an empty buffer is returned and the item counts toward the
        // per-message limit.
        if (syncItem.m_Command == 3) {
            moreFlag.value = false;
            outData.value = new char[0];
            engine.setStartSentData(true);
            m_ItemCount++;
            return true;
        }

        if (!syncItem.isStreamingItem()) {
            success = engine.getItemData(syncItem, m_DataBase);
            // If getItemData leaves the item as a delete, it is handled as in the first case.
            if (syncItem.m_Command == 3) {
                moreFlag.value = false;
                outData.value = new char[0];
                engine.setStartSentData(true);
                m_ItemCount++;
                return true;
            }
        } else {
            success = syncItem.openL();
        }

        if (!success)
            return false;

        engine.setStartSentData(true);

        // n is the item's full length, and an item with nothing to send (n < 1) is skipped.
        long n = syncItem.getOverallLength(false);

        if (n < 1)
            return false;

        int maxs = m_MaxMsgSize;

        if (useMMCustomMsgSize) {
            maxs = maxMM_MsgSize;
        }

        // leave 5% of the message for the SyncML overhead
        maxs *= 0.95;

        // Room left in this message: 500000 becomes 475000 after the 5% cut, and with 75000
        // characters already in the message lmax is 400000.
        long lmax = maxs - m_OutParser.getOutLen();

        // With under 200 characters of room, or more than 50 items, true is returned without data
        // so insertSyncItems ends the message.
        if (lmax < 200) {
            return true;
        }

        if (m_ItemCount > 50) {
            return true;
        }

        m_ItemCount++;

        outData.value = syncItem.read(lmax);
        if (outData.value == null || syncItem.m_LastBytesRead < 1) {
            return false;
        }

        // The item is complete only when this read came in under lmax and the total read has
        // reached n. With lmax 400000, an item of 300000 read at once is complete, while one of
        // 600000 returns exactly 400000 and is marked to continue.
        if ((syncItem.m_LastBytesRead < lmax) && (n <= syncItem.m_OverallBytesRead)) {
            moreFlag.value = false;
        } else {
            moreFlag.value = true;
        }

        return true;
    }

    public CustoUpdateHandler getM_custoUpdateHandler() {
        return m_custoUpdateHandler;
    }

    public void setCustoUpdateHandler(CustoUpdateHandler mCustoUpdateHandler) {
        m_custoUpdateHandler = mCustoUpdateHandler;
    }

    /**
     * Replaces the handler whose abort flag every loop polls.
     */
    public void setSyncTriggerHandler(SyncTriggerHandler triggerHandler) {
        this.syncTriggerHandler = triggerHandler;
    }

    /**
     * Subclasses run a whole session here; slow and userForced are not interpreted in this class.
     */
    public abstract boolean performSync(boolean slow, boolean userForced);

    /**
     * Closes the streams of every streaming item in every engine and then the HTTP handler. Any
     * exception raised on the way is caught and ignored, and the exit trace is written regardless.
     */
    public void cleanUp() {
        try {
            if (m_EngineList == null) {
                return;
            }
            // close the streams of all streaming items
            for (Enumeration en = m_EngineList.elements(); en.hasMoreElements(); ) {
                SCLEngine engine = (SCLEngine) en.nextElement();
                // The enumeration is checked for null before each step as well as for remaining
                // elements.
                for (Enumeration syncItemsList = engine.getDataList().elements(); (syncItemsList != null) && syncItemsList.hasMoreElements(); ) {
                    SyncItem syncItem = (SyncItem) syncItemsList.nextElement();

                    if (syncItem != null && syncItem.isStreamingItem()) {
                        syncItem.closeStreams();
                    }
                }

            }


            m_Http.close();


        } catch (Exception ex) {
        }

        AppLogger.writeTrace("SCLSession::cleanUp - EXIT");
    }

    /**
     * Returns -1 when the code needs no dedicated error. Any 5xx except 508 gives fServerError,
     * whatever the type. For example, "503" gives fServerError, while "508" from an alert gives -1.
     */
    private int getErrorCode(int type, String errorCode) {
        int err = -1;
        try {
            err = Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            err = -1;
        }
        // A non-numeric code such as abc parses to -1 and falls through to the type checks, where
        // no code matches, so -1 is returned.
        if (err != -1 && err >= 500 && err <= 599 && err != 508) {
            return Status.fServerError;
        } else if (type == ALERT) {
            if ("402".equals(errorCode)) {
                return 14;
            } else if ("409".equals(errorCode)) {
                return Status.fSyncAlreadyRunning;
            } else if ("403".equals(errorCode)) {
                return Status.fBlocked;
            }
        } else if (type == COMMAND) {
            if ("420".equals(errorCode)) {
                return Status.fNoStorage;
            }
        }
        // HEADER has no codes of its own, so for it only the 5xx rule applies; everything else
        // gives -1.
        return -1;
    }
}
