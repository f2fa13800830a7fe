/*
 * Holds the string keys for reading and looking up remote customization settings, plus a static
 * map from database IDs to database names. The suffix constants are appended to a feature,
 * database or string ID to build composite keys; for example, the ID "AutoSync" plus
 * SUFFIX_ENABLED gives "AutoSync.Enable", which is the key form RemoteCustoHandler writes into its
 * tables. Every member is static, and the static block fills DATABASE_IDS once, when the class is
 * first initialized.
 */
package com.cylevan.core.remotecusto;

import com.cylevan.core.syncml.datatypes.SCLEngine;

import java.util.Hashtable;

public class RCTokens {
	// Tag structures within the XML file
	public static final String SUFFIX_ENABLED = ".Enable";
	/**
	 * Each suffix starts with a dot so that plain concatenation, curID + suffix, yields keys such
	 * as "Contacts.ServerDB" or "AutoSync.DefaultEnable".
	 */
	public static final String SUFFIX_DEFAULT_ENABLE = ".DefaultEnable";
	public static final String SUFFIX_VALUE = ".Value";
	public static final String SUFFIX_SERVERDB = ".ServerDB";
	public static final String SUFFIX_CALLBACK = ".Callback";
	
	/**
	 * Names of chunk size settings, used as plain IDs with no dot or suffix.
	 */
	public static final String MIN_CHUNK_SIZE = "MinChunkSize";
	public static final String MAX_CHUNK_SIZE = "MaxChunkSize";
	public static final String CHUNK_PATTERN = "ChunkIncrementPattern";
	public static final String START_CHUNK_SIZE = "StartChunkSize";
	public static final String CHUNK_INCREMENT_AFTER = "ChunkIncrementAfter";
	
	/**
	 * Literal token "YES", written in upper case.
	 */
	public static final String TOKEN_YES = "YES";
	
	/**
	 * Feature IDs; in the handler each is combined with SUFFIX_ENABLED, SUFFIX_DEFAULT_ENABLE or
	 * SUFFIX_VALUE to form a miscellaneous table key.
	 */
	public static final String FEATURE_USER_REGISTRATION = "AllowUserRegistration";
	public static final String FEATURE_SELECTIVE_BACKUP = "SelectiveBackup";
	public static final String FEATURE_SYNCONCHANGE_SWITCH = "AutoSync";
	public static final String FEATURE_MSISDN_AUTH_ONLY = "MSISDNAuthOnly";
	public static final String FEATURE_RESTORE_ENABLED = "AllowRestore";
	/**
	 * Unlike its neighbours this key contains a dot, matching the dialog-qualified stringtable
	 * form the handler builds as dialog name + "." + string ID, e.g. "DlgSettings" and
	 * "SyncOnRoaming".
	 */
	public static final String FEATURE_SYNCONROAMING = "DlgSettings.SyncOnRoaming";
	public static final String FEATURE_SYNCONROAMING_SWITCH = "SyncOnRoaming";
	public static final String FEATURE_PASSWORD_REQUEST = "AllowPasswordRequest";
	public static final String FEATURE_CONFIRMAUTOSYNC = "ConfirmAutoSync";
	/**
	 * FEATURE_CONFIRMAUTOSYNC, FEATURE_CONFIRMAUTOSYNC_SWITCH and
	 * FEATURE_CONFIRM_SERVER_PUSH_SWITCH all hold "ConfirmAutoSync", so lookups with any of them
	 * reach the same entry.
	 */
	public static final String FEATURE_CONFIRMAUTOSYNC_SWITCH = "ConfirmAutoSync";
	public static final String FEATURE_CONFIRM_SERVER_PUSH_SWITCH = "ConfirmAutoSync";
	public static final String FEATURE_REMIND_ME_OF_SYNC_SWITCH = "RemindMeOfSync";
	/**
	 * Dialog-qualified key in the same "Dialog.ID" form as FEATURE_SYNCONROAMING.
	 */
	public static final String FEATURE_DIRECTSYNC = "DlgSettings.DirectOutboxSync";
	public static final String FEATURE_BATTERY_LOW_SWITCH = "LowBattery";
	public static final String FEATURE_MAX_MSG_SIZE = "MaxMsgSize";
	public static final String FEATURE_MAX_OBJ_SIZE = "MaxObjSize";
	public static final String FEATURE_GENERIC_ACTION = "AllowGenericAction";
	public static final String FEATURE_RETRY_REQUEST = "RetryRequest";
	public static final String FEATURE_SEAMLESS_AUTHENTICATION = "SeamlessAuthentication";
	public static final String FEATURE_TELEPHONE_COUNTRY_CODE = "TelephoneCountryCode";
	public static final String FEATURE_CROSS_PROMOTIONAL = "CrossPromotional";
	public static final String FEATURE_UPDATE_URL = "AutoUpdate";
	public static final String FEATURE_AREACODE0_REMOVAL = "AreaCode0Removal";
	public static final String FEATURE_WLAN_WARNING = "WLanTest";
	public static final String FEATURE_ACC_GROUP_BLACKLIST = "ContactAccountGroupBlacklist";
	public static final String FEATURE_LARGE_SYNC_GPRS = "AllowLargeGPRSSync";

	public static final String UNWANTED_SYNC_GROUPS = "UnwantedSyncGroups";
	public static final String FEATURE_HTTPS_LOGGING = "HTTPSFailureLogging";
	public static final String FEATURE_STATISTICS = "Statistics";
	public static final String FEATURE_NOTIFICATION_BAR_AUTOSYNC_WARNING = "AutoSyncWarning";
	public static final String FEATURE_RETRY_SYNC_TIMER = "SyncAutoRetry";
	
	public static final String FEATURE_SCHEDULED_SYNC_DEFAULT_INTERVAL = "ScheduledSync";
	
	public static final String VALUE_MANUFACTURER = "Manufacturer";
	
	public static final String VALUE_SLOW_CONNECTION_NETWORK_THRESHOLD = "SlowConnectionNetworkThreshold";
	public static final String VALUE_NORMAL_CONNECTION_NETWORK_THRESHOLD = "NormalConnectionNetworkThreshold";
	
	/**
	 * Dialog-qualified keys, matching the "Name.ID" form that the handler stores for strings under
	 * a Stringtable Dialog element.
	 */
	public static final String SETTINGS_SCREEN_LOGIN = "DlgSyncSettings.Login";
	public static final String SETTINGS_SCREEN_LOADING_MSG = "DlgSyncSettings.LoadingDialogMsg";
	
	public static final String DLG_SYNC_ERROR_RESTART_SYNC = "DlgSyncError.RestartSync";
	
	public static final String VALUE_HELP_URL = "HelpURL";
	
	public static final String VALUE_SSOMANAGER_URL = "SSOManagerURL";
	
	public static final String VALUE_MANUAL_TIMER_INTERVAL = "ManualTimerInterval";
	
	public static final String REMOTE_CUSTO_URL = "RemoteCustomizationURL";
	public static final String VERSION_GRAPHICS = "RemoteCustomizationGraphicsVersion";
	public static final String VERSION_DOCUMENT = "RemoteCustomizationDocumentVersion";
	
	public static final String CUSTOMER_NAME = "Name";
	
	public static final String CREDENTIALS_URL = "BaseURL";
	/**
	 * The handler uses CREDENTIALS_LOGIN and CREDENTIALS_PASSWORD as the keys for the Credentials
	 * Login and Password text.
	 */
	public static final String CREDENTIALS_LOGIN = "Login";
	public static final String CREDENTIALS_PASSWORD = "Password";
	
	public static final String CNS_URL = "MediaSyncURL";
	public static final String PRICING_URL = "PricingInfoURL";
	
	public static final String DATE_FORMAT = "DateFormat";
	
	/**
	 * Each *_ENABLE constant equals its database name plus SUFFIX_ENABLED, e.g. "Contacts" +
	 * ".Enable" = "Contacts.Enable", the key the handler writes when a DB element has ID
	 * "Contacts".
	 */
	public static final String DATABASES_CONTACTS = "Contacts";
	public static final String DATABASES_CONTACTS_ENABLE = "Contacts.Enable";
	public static final String DATABASES_APPOINTMENTS = "Appointments";
	public static final String DATABASES_APPOINTMENTS_ENABLE = "Appointments.Enable";
	public static final String DATABASES_TASKS = "Tasks";
	public static final String DATABASES_TASKS_ENABLE = "Tasks.Enable";
	public static final String DATABASES_EMAILS = "E-Mail";
	public static final String DATABASES_EMAIL_ENABLE = "E-Mail.Enable";
	/**
	 * Private, so other classes reach these names only through derived constants such as
	 * DEFAULT_PATH_IMGS.
	 */
	private static final String DATABASES_BOOKMARKS = "Bookmarks";
	private static final String DATABASES_IMAGES = "Images";
	private static final String DATABASES_VIDEO = "Videos";
	private static final String DATABASES_AUDIO = "Audios";

	/**
	 * Evaluates to "Images.DefaultPath", the same key the handler builds for a DefaultPath element
	 * under a DB whose ID is "Images".
	 */
	public static final String DEFAULT_PATH_IMGS = DATABASES_IMAGES + ".DefaultPath";
	public static final String DEFAULT_PATH_VIDS = DATABASES_VIDEO + ".DefaultPath";
	/**
	 * Begins with a dot because it is a suffix, not a full key; appended to a DB ID it gives, for
	 * example, "Videos.FileTypes".
	 */
	public static final String VALID_FILE_TYPES = ".FileTypes";

	/**
	 * Names of schedule periods, kept as plain words with no suffix.
	 */
	public static final String WEEKLY = "Weekly";
	public static final String DAILY = "Daily";
	public static final String HOURLY = "Hourly";
	public static final String MONTHLY = "Monthly";
	
	/**
	 * Plain setting name with no suffix.
	 */
	public static final String SETTINGS_SAVED_REMOTELY = "SettingsSavedRemotely";
	
	// Databases ID list
	public static final Hashtable<Integer, String> DATABASE_IDS;

	static {
		// A Hashtable accepts neither null keys nor null values, and the reference is final but
		// the map stays mutable; if two SCLEngine constants were equal, the later put would
		// replace the earlier name.
		DATABASE_IDS = new Hashtable<Integer, String>();
		// Keys are boxed int constants from SCLEngine; only contacts, appointments and tasks get
		// an entry, so lookups for other IDs return null.
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fContacts), DATABASES_CONTACTS);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fAppointments), DATABASES_APPOINTMENTS);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fTasks), DATABASES_TASKS);
	}
	
	/**
	 * Setting names without a suffix, read as plain IDs.
	 */
	public static final String VALUE_REMINDME_TIMER_INTERVAL = "RemindMeTimerInterval";
	public static final String VALUE_REMINDME_NO_OF_CHANGES = "RemindMeNoOfChanges";
	
	public static final String VALUE_CONTACT_PICTURE_RESIZING = "ContactPictureResizing";
	
	// Skin changer options
	public static final String SKIN_CHANGER_TITLE = "Title";
	/**
	 * SKIN_CHANGER_NAME and CUSTOMER_NAME both hold "Name", so the two keys cannot be told apart
	 * within one table.
	 */
	public static final String SKIN_CHANGER_URL = "URL";
	public static final String SKIN_CHANGER_NAME = "Name";
	public static final String SKIN_CHANGER_DEFAULT = "Default";
	public static final String SKIN_CHANGER_STATUS = "Status";
	
	/**
	 * Statistics setting names, each used as a bare ID.
	 */
	public static final String VALUE_STATISTICS_DISPATCH_INTERVAL = "StatisticsDispatchInterval";
	public static final String VALUE_STATISTICS_MAX_BUFFER = "StatisticsMaxBuffer";
	public static final String VALUE_STATISTICS_MAX_CONNECTION_RETRY = "StatisticsMaxConnectionRetry";
	public static final String VALUE_STATISTICS_ACTION_URL_PREFIX = "StatisticsActionURLPrefix";
	public static final String VALUE_STATISTICS_SITE_ID = "StatisticsSiteID";
	public static final String VALUE_STATISTICS_AUTH_TOKEN = "StatisticsAuthToken";
	/**
	 * Names for lists of account types to include or exclude.
	 */
	public static final String ACCOUNT_TYPES_WHITELIST = "AccountTypeWhiteList";
	public static final String ACCOUNT_TYPES_BLACKLIST = "AccountTypeBlackList";
	
	public static final String SAML_URL = "SAMLConsumerUrl";
	
	public static final String SAS_SERVER_NAME = "SASServerName";
	
	public static final String SYNC_UNGROUPED_INVISIBLE_CONTACTS = "SyncUngroupedInvisibleContacts";
	
	public static final String FEATURE_WIFI_AUTO_BACKUP = "WifiAutoBackup";
	
	public static final String TNC_FEATURE_ACTIVATION = "TermsAndConditions";

	public static final String FEATURE_NON_DESTRUCTIVE_RESTORE = "NonDestructiveRestore";
	
	// Allow change of COS
	public static final String FEATURE_ALLOW_COS = "AllowCOSChange";
	
}
