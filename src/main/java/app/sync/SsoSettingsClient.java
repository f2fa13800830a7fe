package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.squareup.okhttp.OkHttpClient;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.EnvironmentHandler;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * Requests Seamless Sign On authentication and settings from the SSO manager, stores the returned
 * auth values and applies the returned sync settings.
 */
public abstract class SsoSettingsClient {
	/** Table from which the scrambled strings are decoded. */
	private static final byte[] scrambleTable = {46,-100,88,40,2,-14,6,-19,6,-30,48,
		-5,-16,-33,22,16,48,-5,-16,-26,15,8,0,-20,10,-3,-47,-9};

	/** Server state used when the settings do not give one. */
	private static final String defaultSyncState = "2";

	/** Separator between a key and its value. */
	static String keyValueSeparator = decodeString(scrambleTable[22], scrambleTable[22], (byte) (scrambleTable[22] + 4)).intern();
	/** Separates the lines of a response. */
	static String lineSeparator = "\r\n";
	/** Separates the parameters of a request. */
	static String paramSeparator = "\r\n";

	protected Context context;
	public int syncMode;

	/** Handler whose values are used when SSO is not available. */
    public SsoSettingsClient nextHandler = null;
	/** URL of the SSO manager. */
	protected String ssoManagerUrl = AppConfig.getConfigString("SSOManagerURL", null);
	/** Source of additional request headers sent with the MSISDN request. */
	ValuesProvider extraSettings;
	/** Connection state passed to the SSL error handler. */
	boolean wifiConnected = false;
	/** Connection state passed to the SSL error handler. */
	boolean roaming = false;
	/** Name used in logging and by toString(). */
	private final String handlerName;

	/** Notified when an auth step completes. */
	PendingAction pendingAction;

	public SsoSettingsClient(Context context, String handlerName) {
		this.context = context;
		this.handlerName = handlerName;
		// These factory settings are global and are set again by every new instance.
		StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
		DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);

        // The SID reset runs before the selected profile is read for the vendor.
        SsoPreferences.resetSidOnSimChange(context);
        EnvironmentHandler deviceDetails = new SsoPreferences(context);
        // Field initializers run before the constructor body, so this value replaces the empty
        // deviceInfo set where the field is declared.
        deviceInfo = deviceDetails.getVendor(ProfileManager.getInstance(context).getSelectedProfile()) + ";" +
                deviceDetails.getModel();
	}

	/**
	 * @return true if a network connection is available and an SSO manager URL is set.
	 */
	protected boolean isSsoAvailable() {
	    // Both a network connection and an SSO manager URL are required; requestSsoSettings
	    // depends on the URL being non-null.
	    return SsoPreferences.isNetworkAvailable(context) && ssoManagerUrl != null;
	}

	/**
	 * Requests Seamless Sign On settings. Called from handle() when SSO is available.
	 * @return SsoResponse object that contains response details and a log/debug message.
	 */
	protected SsoResponse requestSsoSettings() {
		AnalyticsTracker.getInstance(context).recordAuthStart(4);
        AppLogger.writeTrace(this.toString() + " ::  request settings using Seamless Auth");

		SsoResponse response;
		// ssoManagerUrl is rewritten in place; withSsoManagerPath adds nothing when the path is
		// already there, so repeated requests keep one path.
		ssoManagerUrl = withSsoManagerPath(ssoManagerUrl);
		IntHolder responseStatus = new IntHolder();
		String responseContent = requestMsisdnAuth(ssoManagerUrl, responseStatus);
		AppLogger.writeTrace("Received Content " + (responseContent == null ? null : responseContent.length() + " chars"));
		// Passing false leaves the profile untouched; this call only reads the result code, the
		// message, the MSISDN and the SMS start.
		response = parseSettingsResponse(responseContent, false);

		if (responseContent == null) {
			AppLogger.writeTrace("Response content was null. Please check server configuration");
		} else {
			storeAuthResponse(responseContent);
			// resultCode 0 is the only success result; -1, 3 and 10 go to the branch that
			// reports the status code, and 1 goes to the one that reports the exception message.
			if (response.resultCode == 0) {
				// The create step is finished here, so the flag passes from create to activation
				// and the next request uses AUTH-MSISDN-MOBILEAPP.
				if (SsoPreferences.isAuthRequiredForCreate(context)) {
					SsoPreferences.setAuthRequiredForActivation(context, true);
					SsoPreferences.setAuthRequiredForCreate(context, false);
					// completeStep returns true in this class; a false result from an override
					// turns the success into resultCode 1.
					if(!completeStep(responseContent)) {
						response = new SsoResponse();
						response.resultCode = 1;
					}
				} else {
					SsoPreferences.setAuthRequiredForCreate(context, false);
					if(!completeStep(responseContent)) {
						response = new SsoResponse();
						response.resultCode = 1;
					}
				}
			} else if (response.resultCode != 1) {
				AnalyticsTracker.getInstance(context).recordAuthFailure(4, true, responseStatus.value, responseContent);
			} else {
				AnalyticsTracker.getInstance(context).recordAuthFailure(4, false, response.resultCode, response.exceptionMessage);
			}
		}

		return response;
	}

	/**
	 * Always true here; the pending action runs before the success is recorded.
	 */
	protected boolean completeStep(String responseContent) {
		if (pendingAction != null)
			pendingAction.onComplete();
		AnalyticsTracker.getInstance(context).recordAuthSuccess(4);
		return true;
	}

	/**
	 * Stores the auth values found in the response.
	 */
	private void storeAuthResponse(String content) {
		// Lines without the separator are skipped; a key that matches none of the three decoded
		// names is ignored.
		String[] arr = content.split(lineSeparator);
		for (String val : arr) {
			String[] keyValue = StringUtil.split(val, keyValueSeparator, 2);
			if (keyValue.length < 2) {
				continue;
			}
			String key = keyValue[0].trim(), value = keyValue[1].trim();
			byte start = (byte) (scrambleTable[21] - 1);
			if(key.equals(decodeString(start, (byte) -scrambleTable[11], (byte) -scrambleTable[11]).intern())) {
				// commit writes synchronously, so getAuthKey and getAuthRequestId see the value as
				// soon as this returns.
				SharedPreferences.Editor editor = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit();
				editor.putString("auth_key", value);
				editor.commit();
			}
			else if(key.equals(decodeString(start, (byte) (start + 4), (byte) (start + 4)).intern())) {
				SharedPreferences.Editor authTokenEditor = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit();
				authTokenEditor.putString("auth_req_id", value);
				authTokenEditor.commit();
			}
			else {
				byte first = (byte) -scrambleTable[7];
				byte len = (byte) (first >>> 2);
				if (key.equals(decodeString(first, len, (byte) (len - 5)).intern())) {
					// This value goes through AuthValueCodec before it is saved; the other two are
					// stored as received.
					SsoPreferences.saveMsisdn(context, AuthValueCodec.decode(context, value));
				}
			}
		}
	}

	/**
	 * Requests the settings through the SSO manager if SSO is available, else through the next handler.
	 */
	public final SsoResponse handle() {
        SsoResponse response = null;
        if (!isSsoAvailable()) {
            response = getValuesFromHandler();
        } else {
            response = requestSsoSettings();
        }
		return response;
	}

    /**
     * Sends the given settings to the SSO manager.
     * @param settings hashtable of key value settings to send
     * @return false if there is no session id or the request failed, true otherwise
     */
    public final boolean saveSettings(Hashtable<String, Integer> settings) {
        ProfileManager pm = ProfileManager.getInstance(context);
        SyncProfile profile = pm.getSelectedProfile();
        String sid = profile.getSSOSessionID(context);
        // Without a session id nothing is sent; an unset id reads as "".
        if (!isNotBlank(sid)) {
            return false;
        }
        StringBuffer content = buildCommonParams();
        content.append(paramSeparator)
                .append("Version")
                .append(keyValueSeparator)
                .append("3");
        content.append(paramSeparator)
                .append("SID")
                .append(keyValueSeparator)
                .append(sid);
        return postSaveSettings(settings, content);
    }

	/**
	 * This method is called by handle only in case isSsoAvailable() returned False.
	 * @return an SsoResponse object that has its resultCode set to either
	 * 			<code>-2</code> => no network connection available
	 * 			<code>1</code> => no valid MSISDN known
	 * 			or the response of the next handler
	 */
	private SsoResponse getValuesFromHandler() {
		SsoResponse response = new SsoResponse();
		response.resultCode = 1;
		// With no next handler and a usable MSISDN, the result stays resultCode 1 with no
		// exception message.
		if (null == nextHandler) {
            AppLogger.writeTrace(this.toString() + " precondition has not been satisfied. No handler found. Returning error");
            if (!isNotBlank(SsoPreferences.getMsisdn(context, null))) {
	            response = new SsoResponse();
	            response.resultCode = 1;
	            response.exceptionMessage = "Invalid MSISDN";
            }
		} else {
            AppLogger.writeTrace(this.toString() + " precondition has not been satisfied. Executing: " + nextHandler.toString());
			// A blank MSISDN replaces the next handler's result with resultCode 1.
			response = nextHandler.handle();
            if (!isNotBlank(SsoPreferences.getMsisdn(context, null))) {
				response = new SsoResponse();
				response.resultCode = 1;
				response.exceptionMessage = "Invalid MSISDN";
            }
		}
        // The network check runs last, so -2 replaces any handler result and the "Invalid MSISDN"
        // exception message.
        if(!SsoPreferences.isNetworkAvailable(context)) {
            response = new SsoResponse();
            response.resultCode = -2;
            response.exceptionMessage = "No network connection available";
        }
		return response;
	}

	/**
	 * Build the common parameters of an SSO manager request
	 */
	protected final StringBuffer buildCommonParams() {
		StringBuffer sb = new StringBuffer();
		// Each parameter begins with a separator, so the result starts with one.
		sb.append(paramSeparator).append("SyncMLDevInfo").append(keyValueSeparator).append(this.deviceInfo);
		sb.append(paramSeparator).append("Encryption").append(keyValueSeparator).append("None");
		sb.append(paramSeparator).append("Type").append(keyValueSeparator).append("client");
		return sb;
	}

    /**
     * Hashes the package name and the signing certificate of the app.
     */
    private String computeAppHash() {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = null;

            packageInfo = pm.getPackageInfo(packageName,flags);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is hashed; the input is the package name, a space, then the
            // certificate in lowercase hex.
            byte[] cert = signatures[0].toByteArray();
            String input = packageName + " " + toHex(cert);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            // A SHA-256 digest is 32 bytes and Base64 gives 44 chars, so the first 11 always
            // exist.
            return android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT).substring(0,11);
        } catch (Exception e) {
            AppLogger.writeTrace("TEE Connector Exception: " + e.getMessage());
            return null;
      }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two lowercase hex digits: 10 gives "0a" and -1 gives "ff".
            String hex = Integer.toHexString((bytes[i]) & 0xFF);
            if (hex.length() == 1) {
                buffer.append('0');
            }
            buffer.append(hex);
        }
        return buffer.toString();
    }

	/**
	 * Append the path of the SSO manager to the given URL.
	 */
	protected static String withSsoManagerPath(String connectionString) {
		// "base" becomes "base/ssomanager.osp" and "base/" gets no second slash; a null URL throws
		// NullPointerException here.
		StringBuffer endpointConstructor = new StringBuffer(connectionString);
		if (! connectionString.endsWith("ssomanager.osp")) {
			if (!connectionString.endsWith("/")) {
				endpointConstructor.append("/");
			}
			endpointConstructor.append("ssomanager.osp");
		}
		return endpointConstructor.toString();
	}

	/**
	 * Parses the settings that it is passed.
	 * @param content
	 * @param isClientIPHeaderRequired whether the settings found in the content are applied
	 * @return 
	 *			an object with resultCode set to -2 when the content is null
	 *			an object with resultCode set to -1 when the content has no exception code
	 *			an object with resultCode set to 1, 3 or 10 for the matching exception code
	 *			an object with resultCode set to 0 (zero) otherwise
	 */
	final SsoResponse parseSettingsResponse(String content, boolean isClientIPHeaderRequired) {
		SsoResponse response = new SsoResponse();
        if (content == null) {
            response.resultCode = -2;
            return response;
        }
        // Content without "ExceptionCode" gives -1, so 0 can only come from content that has an
        // ExceptionCode line whose value holds none of "1", "3" or "10".
        if (!content.contains("ExceptionCode")) {
            response.resultCode = -1;
            return response;
        }
        AppLogger.writeTrace("SyncSettingsHandlerVersion :: SETTINGS_RETRIEVE response: " + content.length() + " chars");
        boolean codeFound = false;
        String[] strings = content.split(lineSeparator);
        for (String s : strings) {
        	if (s.contains("ExceptionCode")) {
        		String[] exceptionCodePair = s.split(keyValueSeparator);
                // Only a line that splits into exactly two parts is read for codes; any other
                // ExceptionCode line counts as code 1.
                if (exceptionCodePair.length == 2) {
                    String value = exceptionCodePair[1].trim();
                    // the checks are not exclusive, a later match overrides an earlier one
                    if (value.contains("1")) {
                    	response.resultCode = 1;
                    	codeFound = true;
                    }
                    if (value.contains("3")) {
                    	response.resultCode = 3;
                    	codeFound = true;
                    }
                    if (value.contains("10")) {
                    	response.resultCode = 10;
                    	codeFound = true;
                    }
                } else {
                	response.resultCode = 1;
                	codeFound = true;
                }
        	} else if (s.contains("ExceptionMessage")) {
        		// The value is everything after the first separator, trimmed, so it may itself
        		// contain the separator.
        		response.exceptionMessage = s.substring(s.indexOf(keyValueSeparator) + keyValueSeparator.length()).trim();
        	} else if (s.contains("ExceptionMsisdn")) {
        		response.exceptionMsisdn = s.substring(s.indexOf(keyValueSeparator) + keyValueSeparator.length()).trim();
        	}
        }
        if (codeFound) {
            return response;
        }
        if (isClientIPHeaderRequired) {
            applySyncSettings(parseAlertFields(strings, response));
        }
        // The SMS retriever is started only on this path, after the settings are applied and with
        // resultCode 0; every early return skips it.
        response.resultCode = 0;
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new SmsRetrieverSuccessListener(this));
        task.addOnFailureListener(new SmsRetrieverFailureListener(this));
        return response;
	}

	/**
	 * Parses the alert fields and collects the remaining settings
	 * @param strings - array of param lines
	 * @param response
	 * 				- receives the alert fields
	 * @return a hash mapping of the remaining params
	 */
	private Hashtable<String, String> parseAlertFields(String[] strings, SsoResponse response) {
    	Hashtable<String, String> settings = new Hashtable<String, String>();

		boolean messageFound = false;
        for (String s : strings) {
            String[] params = StringUtil.split(s, keyValueSeparator, 2);
            // Lines without the separator are ignored; a repeated unknown key keeps its last
            // value.
            if (params.length >= 2) {
                String key = params[0].trim();
                String value = params[1].trim();
            	if(key.equals("ServerAlertType")) {
                	// A non-numeric ServerAlertType throws NumberFormatException, as does a
                	// non-numeric ContactItems.
                	response.alertType = Integer.parseInt(value);
                } else if(key.equals("ServerAlertMessage")) {
                	// the first message is kept apart from any later one
                	if (!messageFound) {
                		response.alertMessage = value;
                		messageFound = true;
                	} else {
                		response.additionalAlertMessage = value;
                	}
                } else if(key.equals("ServerAlertURL")) {
                	response.alertUrl = value;
                } else if (key.equals("ContactItems")) {
                    SsoPreferences.saveContactsOnServerCount(context, Long.parseLong(value));
                } else {
                    settings.put(key, value);
                }
            }
        }
        return settings;
	}

    /**
     * Applies the sync settings to the selected profile and saves it
     */
    private void applySyncSettings(Hashtable settings) {
        SyncProfile profile;
        Hashtable dsList;
        ProfileManager pm = ProfileManager.getInstance(context);
        profile = pm.getSelectedProfile();
        dsList = profile.getDataStoreItemList();
        setDataStoreState(dsList, SCLEngine.fNotes, defaultSyncState);
        profile.setMessageBackup(2);
        syncMode = 2;

        String valueCSDS;
        // COSContacts, COSCalendar and COSSyncType must be present and numeric; parseInt throws
        // NumberFormatException on null or other text.
        int maxNumber = Integer.parseInt((String) settings.get("COSContacts"));
        // A COS value of 10 or more forces the default state of "2" and ignores the Contacts or
        // Calendar value.
        if(maxNumber >= 10) {
            setDataStoreState(dsList, 1, defaultSyncState);
        } else {
            valueCSDS = ((String)settings.get("Contacts"));
            if (valueCSDS != null) {
                setDataStoreState(dsList, 1, valueCSDS);
            } else {
                setDataStoreState(dsList, 1, defaultSyncState);
            }
        }

        if((Integer.parseInt((String) settings.get("COSCalendar"))>=10)) {
			setDataStoreState(dsList, 2, defaultSyncState);
        } else {
            valueCSDS = ((String)settings.get("Calendar"));
            if (valueCSDS != null)
                setDataStoreState(dsList, 2, valueCSDS);
            else
                setDataStoreState(dsList, 2, defaultSyncState);
        }
        setDataStoreState(dsList, 4, defaultSyncState);

        profile.setSyncType(Integer.parseInt((String) settings.get("COSSyncType")));
        String bgSync = (String)settings.get("BackgroundSync");
        if (bgSync != null) {
            profile.setBackgroundSync(Integer.parseInt(bgSync));
        } else {
            profile.setBackgroundSync(Integer.parseInt(defaultSyncState));
        }
        
        bgSync = (String)settings.get("NDR-FLAG");
        // A missing NDR-FLAG gives 0.
        profile.setNDRFlag(Integer.parseInt(bgSync == null ? "0" : bgSync));

        String acctPriorityList = (String)settings.get("AccountPriorityList");
        if(acctPriorityList != null) {
        	profile.setAccountsPriorities(acctPriorityList);
        }
        String localType = (String)settings.get("LocalAccountType");
        if(localType != null) {
            profile.setPhoneAccount(localType);
        }
		String maxObjSize = (String) settings.get("SyncMLMaxObjSize");
		if (maxObjSize != null) {
			profile.setMaxObjSize(maxObjSize);
		}
        
        // The SID is stored after the profile is saved and only when the settings hold one.
        pm.saveProfile(profile);
        
        String sid = (String)settings.get("SID");
        if(sid != null) {
        	profile.setSSOSessionID(context, sid);
        }
    }

    /**
     * Sets the state of a datastore item; only state 1 keeps the item active
     */
    private static void setDataStoreState(Hashtable dataStoreList, int dataStoreID, String syncState) {
        // A null state leaves the item unchanged, and no item is created.
        if (syncState == null)
            return;
        int syncstate = Integer.parseInt(syncState);

        Integer key = new Integer(dataStoreID);
        DataStoreItem dsItem = (DataStoreItem) dataStoreList.get(key);
        // A missing item is created and put in the list, so the list always holds the id
        // afterwards.
        if (null == dsItem) {
        	dsItem = DataStoreItemFactory.getDataStoreItem(dataStoreID);
            dataStoreList.put(key, dsItem);
        }
        dsItem.setServerState(syncstate);
        // Only state 1 makes the item active, so the default state of "2" always leaves it
        // inactive.
        if(syncstate == 1)
            dsItem.setActive(true);
        else
            dsItem.setActive(false);
    }

	/**
	 * Decodes a scrambled string from the scramble table.
	 */
	private static String decodeString(byte start, int len, int offset)
	{
		// The result has len + 2 bytes and reads table entries offset + 5 through offset + len +
		// 5, so that last index must stay below the table length of 28.
		int size = len + 2;
		int index = 0;
		int pos = offset + 4;
		// The first byte is start + 58; each later byte adds scrambleTable[pos] + 4 to the one
		// before it, as a byte.
		int c = start + 58;
		byte[] ret = new byte[size];
		int last = size - 1;

		while (true) {
			pos++;
			ret[index] = (byte) c;

			if (index++ == last)
				return new String(ret, 0);

			c = scrambleTable[pos] + c + 4;
		}
	}

	/** Vendor and model of the device, sent as SyncMLDevInfo. */
	private String deviceInfo = "";

    @Override
    public String toString() {
		return handlerName;
    }

	interface PendingAction {
		void onComplete();
	}
	
    final String postSettingsRequest(String serverURL, StringBuffer content, Hashtable parameters, IntHolder responseStatus) throws IOException {
        URL url;
        HttpURLConnection connection;
        OkHttpClient client = new OkHttpClient();
        String proxyHost = ProxyInfo.getProxyHost();
        int ssoProxyPort = ProxyInfo.getProxyPort(context);

        url = new URL(serverURL);
        AppLogger.writeTrace("SyncSettingsHandler:: send request to: " + url);
        // Both flags are set before connecting, so the SSL error handler gets the Wi-Fi and
        // roaming state of this request.
        wifiConnected = SsoPreferences.isWifiConnected(context);
        roaming = SsoPreferences.isRoaming(context); 
        // A port of -1 means no proxy; the host is used only when a port is set.
        if (ssoProxyPort != -1) {
            try {
            	AppLogger.writeTrace("SyncSettingsHandler using Proxy HOST: " + proxyHost);
            	AppLogger.writeTrace("SyncSettingsHandler using Proxy PORT: " + ssoProxyPort);

    	        InetSocketAddress address = new InetSocketAddress(proxyHost, ssoProxyPort);
            	Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                client.setProxy(proxy);
            } catch (Exception ex) {
                throw ex;
            }
        } else
        	AppLogger.writeTrace("SyncSettingsHandler not using Proxy");
        
        connection = client.open(url);
        new HttpConnectionFactory();
        connection = HttpConnectionFactory.enableTls(connection, url);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-O3SIS-CLIENT-POST", "1");
        connection.setRequestProperty("Content-Type", "text/plain");

        StringBuilder stResultsEncoded = new StringBuilder();
        // X-PERMISSION-STATE is seven digits of 1 or 0 in this fixed order, for example "1111000"
        // when contacts and calendar are granted and SMS and storage are not.
        stResultsEncoded.append(this.permissionGranted("android.permission.WRITE_CONTACTS"));
        stResultsEncoded.append(this.permissionGranted("android.permission.READ_CONTACTS"));
        stResultsEncoded.append(this.permissionGranted("android.permission.WRITE_CALENDAR"));
        stResultsEncoded.append(this.permissionGranted("android.permission.READ_CALENDAR"));
        stResultsEncoded.append(this.permissionGranted("android.permission.READ_SMS"));
        stResultsEncoded.append(this.permissionGranted("android.permission.RECEIVE_SMS"));
        stResultsEncoded.append(this.permissionGranted("android.permission.WRITE_EXTERNAL_STORAGE"));
        // The caller's table is changed and keeps this header afterwards.
        parameters.put("X-PERMISSION-STATE", stResultsEncoded.toString());

        if (parameters.size() > 0) {
            for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
                String param = (String) i.next();
                String value = (String) parameters.get(param);
                connection.setRequestProperty(param, value);
            }
        }
        
        AppLogger.writeTrace("Sending content " +  content.toString());
        OutputStream os = connection.getOutputStream();
        DataOutputStream outLoginPage = new DataOutputStream(os);
        outLoginPage.write(content.toString().getBytes());
    
        // -1 marks a status that could not be read; the body is still read below.
        responseStatus.value = -1;
        try {
            responseStatus.value = connection.getResponseCode();
        } catch (IOException e) {
            // the status stays -1, the response is still read
        }
        // HttpURLConnection throws IOException from getInputStream for error statuses, so those
        // replies reach the caller's catch and not the return.
        InputStream is = connection.getInputStream();
        StringBuffer sb = new StringBuffer();
        String reply;
        
        try {
            for (int ch; (ch = is.read()) != -1; ) {
                // Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
                sb.append((char) ch);
            }
            reply = sb.toString();
            
            if (responseStatus.value != -1
            		&& responseStatus.value != 200){
            	AnalyticsTracker.getInstance(context);
            }
        } finally {
            is.close();
        }

        // had_https_conn is set only after a full read over https.
        if (url.getProtocol().contains("https")){
        	markHttpsConnection();
        }

        return reply;
    }

	private int permissionGranted(String permission)
	{
		return PermissionChecker.hasPermission(this.context, permission) ? 1 : 0;
	}

    private void markHttpsConnection(){
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("had_https_conn", true);
		editor.commit();
    }
    
    protected String requestAuthSettings(String ssoUrl, StringBuffer paramString, IntHolder responseStatus) {
		String content = null;
    	paramString.append(paramSeparator)
        		.append("APIID")
        		.append(keyValueSeparator)
        		.append("AUTH-SETTINGS-RETRIEVE");

    	// MobileAppID is sent only when the tracker exists, is enabled and has a non-empty CID.
    	if (AnalyticsTracker.getInstance(context) == null) {}
		else if (!AnalyticsTracker.getInstance(context).isEnable()) {}
    	else if (AnalyticsTracker.CID == null) {}
    	else if (AnalyticsTracker.CID.length() <= 0) {}
    	else {
        	paramString.append(paramSeparator)
        		.append("MobileAppID")
        		.append(keyValueSeparator)
        		.append(AnalyticsTracker.CID);
    	}
    	// The body ends with a trailing separator.
    	paramString.append(paramSeparator);

    	if (EncodingChecker.isDebuggable()) {
    		AppLogger.writeTrace("SyncSettingsHandler POST data NOT Encoded: " + paramString.toString());
    	}
		// Errors are logged and not thrown; the caller gets null, and SSL errors also go to the
		// SSL error handler.
		try {
			content = postSettingsRequest(withSsoManagerPath(ssoUrl), paramString,
					new Hashtable(), responseStatus);
		} catch (IOException e) {
			AppLogger.writeTrace("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);            
			if (e instanceof SSLException)
				SslErrorHandler.getInstance(context, this).handleSslError((SSLException)e, wifiConnected, roaming);
        	if (responseStatus.value != -1
        			&& responseStatus.value != 200) {
				AnalyticsTracker.getInstance(context);
            }  
        } catch (Exception ex) {
            AppLogger.writeTrace("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
        	if (responseStatus.value != -1
        			&& responseStatus.value != 200) {
				AnalyticsTracker.getInstance(context);
            } 
        } 
    	
    	AppLogger.writeTrace("RETURNING RESPONSE CONTENT: " + (content == null ? null : content.length() + " chars"));
    	return content;
    }
    
    private boolean postSaveSettings(Hashtable<String, Integer> settings, StringBuffer paramString) {
    	OkHttpClient client = new OkHttpClient();
    	URL url;
        HttpURLConnection connection;

    	AppLogger.writeTrace ("SyncSettingsHandler => HTTP SAVE_SETTINGS");
    	int status = -1;

    	try {
    		url = new URL(withSsoManagerPath(AppConfig.getConfigString("SSOManagerURL", null)));
    		String proxyValue = ProxyInfo.getProxyHost();
    		int proxyPort = ProxyInfo.getProxyPort(context);
        	wifiConnected = SsoPreferences.isWifiConnected(context);
        	roaming = SsoPreferences.isRoaming(context);
			if (proxyPort != -1) {
 	            AppLogger.writeTrace("SessionHandler using Proxy HOST: " + proxyValue);
 	            AppLogger.writeTrace("SessionHandler using Proxy PORT: " + proxyPort);
            	
	    	    InetSocketAddress address = new InetSocketAddress(proxyValue, proxyPort);
	            
	            Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
	            
	            client.setProxy(proxy);
			} else {
				AppLogger.writeTrace("SessionHandler not using Proxy");
			}
            
			connection = client.open(url);
			new HttpConnectionFactory();
	        connection = HttpConnectionFactory.enableTls(connection, url);
	        connection.setDoInput(true); 
	        connection.setDoOutput(true);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("X-O3SIS-CLIENT-POST", "1");
	        connection.setRequestProperty("Content-Type", "text/plain");
	        StringBuffer sb = paramString;
	        sb.append(paramSeparator)
			  .append("APIID")
			  .append(keyValueSeparator)
			  .append("AUTH-SETTINGS-UPDATE");
	        // Settings follow Hashtable enumeration order, which is not the insertion order.
	        for (Enumeration<String> it = settings.keys(); it.hasMoreElements(); ) {
	        	String key = it.nextElement();
	        	Integer value = settings.get(key);
	            sb.append(paramSeparator)
	              .append(key)
	              .append(keyValueSeparator)
	              .append(value);
	        }
	        sb.append(paramSeparator);
	        AppLogger.writeTrace("HTTP SAVE_SETTINGS POST data: " + sb.length() + " chars");
	        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
	        output.write(sb.toString().getBytes());
	        
	        try {
	        	status = connection.getResponseCode();
	        } catch (IOException e) {
	        	// the status stays -1, the reply is still read
	        }
	        InputStream input = connection.getInputStream();
	        sb = new StringBuffer();
	        String reply;
	        try {
	            for (int ch; (ch = input.read()) != -1; ) {
	                sb.append((char) ch);
	            }
	            reply = sb.toString();
	            
	            if (status != -1 &&
	            		status != 200){
	            	AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(context);
	            	if (analyticsTracker.isEnable()) {
	    				Hashtable<String, String[]> hashtable = new Hashtable<String, String[]>();
	    				hashtable.put("1", new String[]{"HTTP Error", status + ":" + reply});
	    				analyticsTracker.recordAction("mobileapp/settings/update/error",
			    				analyticsTracker.actionPrefix + "mobileapp/settings/update/error",
			    				hashtable, 0L);		            		
	            	}
	            }
	            
	            AppLogger.writeTrace("HTTP SAVE_SETTINGS REPLY: " + reply);
	            
	            if (url.getProtocol().contains("https")){
	            	markHttpsConnection();
	            }
	            
	            // true means the reply was read, whatever its status code; a non-200 status is
	            // only reported to analytics.
	            return true;
	        } finally {
	            input.close();
	        }
    	} catch (IOException e) {
        	e.printStackTrace();
        	
        	if (e instanceof SSLException)
    			SslErrorHandler.getInstance(context, this).handleSslError((SSLException)e, wifiConnected, roaming);
        	if (status == -1) return false;
        	if (status != 200){
				AnalyticsTracker.getInstance(context);
        	}
        	return false;
    	} catch (Exception e) {
    		e.printStackTrace();
    		if (status == -1) return false;
    		if (status != 200){
				AnalyticsTracker.getInstance(context);
    		}
    		return false;
    	}
    }

    private String requestMsisdnAuth(String location, IntHolder responseStatus) {
        StringBuffer paramString = new StringBuffer();
    	paramString.append("Version")
        .append(keyValueSeparator)
        .append("3");
        paramString.append(paramSeparator);
        // The APIID depends on the create flag that requestSsoSettings clears once a success
        // result arrives.
        if(SsoPreferences.isAuthRequiredForCreate(context)) {
        	paramString.append("APIID")
        	.append(keyValueSeparator)
        	.append("CREATE-ACCOUNT-MOBILEAPP");
        } else {
        	paramString.append("APIID")
        	.append(keyValueSeparator)
        	.append("AUTH-MSISDN-MOBILEAPP");
        }
        paramString.append(paramSeparator);
        paramString.append("Type")
        .append(keyValueSeparator)
        .append("client");
        
        paramString.append(paramSeparator);
        String hash = computeAppHash();
        paramString.append("MobileAppHash").append(keyValueSeparator).append(hash);
        
        AppLogger.writeTrace("SyncSettingsHandler param: " + paramString.toString());

        String content = null;
        Hashtable contentProperties;

        try {
            contentProperties = new Hashtable();
            if(extraSettings != null)
            	contentProperties.putAll(extraSettings.getValues());
            // The body has no leading separator, unlike buildCommonParams, and none after
            // MobileAppHash.
            content = postSettingsRequest(location, paramString, contentProperties, responseStatus);
        } catch (IOException e) {
			AppLogger.writeTrace("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);            
			if (responseStatus.value != -1
					&& responseStatus.value != 200){
				AnalyticsTracker.getInstance(context);
			}    
        } catch (Exception ex) {
            AppLogger.writeTrace("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
            if (responseStatus.value != -1
            		&& responseStatus.value != 200){
				AnalyticsTracker.getInstance(context);
            }            	
        } 
        
        AppLogger.writeTrace("RETURNING RESPONSE CONTENT: " + (content == null ? null : content.length() + " chars"));
        
        return content;
    }
    
    /**
     * Get ID of request which was sent to user for confirmation of phone number
     * @return the string id of request, or empty string if not found.
     */
    public final String getAuthRequestId() {
    	SharedPreferences pref = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
    	String authId = pref.getString("auth_req_id", "");
    	if(authId != null)
    		return authId;
    	else
    		return "";
    }
    
    /**
     * Get the stored auth code
     * @return the auth code, or empty string if not found.
     */
    public final String getAuthCode() {
    	SharedPreferences stPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
    	String code = stPrefs.getString("auth_code", "");
    	if (code != null)
    		return code;
    	else
    		return "";
    }
    
    /**
     * Gets the stored auth key
     * @return the auth key, or empty string if not found.
     */
    public final String getAuthKey() {
    	SharedPreferences stPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
    	return stPrefs.getString("auth_key", "");
    }

    protected static boolean isNotBlank(String str) {
        // Whitespace-only text counts as blank.
        return str != null && !str.trim().isEmpty();
    }

	/**
	 * Builds the MSISDN string prefixed with the country code
	 * @return the MSISDN string
	 */
	protected final String getFormattedMsisdn() {
		ProfileManager profileManager = ProfileManager.getInstance(context);
		SyncProfile profile = profileManager.getSelectedProfile();
		String msisdn;
		String country = SsoPreferences.getCountryCode(context, profile);
		msisdn = SsoPreferences.getMsisdn(context, null);
		// The country code is added only when missing: country "44" and MSISDN "7000" give
		// "447000".
		if (!msisdn.startsWith(country)) {
			msisdn = country + msisdn;
	    }
		return(msisdn != null ? msisdn : "");
	}
}
