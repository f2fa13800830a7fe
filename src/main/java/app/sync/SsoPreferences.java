/*
 * Gathers device, network, roaming, battery and SIM state for the sync engine, posts status-bar
 * notifications, and stores login and session values in the "O3SISPrefs" shared preferences file.
 * Instance methods implement EnvironmentHandler using the context given to the constructor, while
 * the static helpers take a context on each call. The phone number is kept without its country
 * code. saveMsisdn and getMsisdn strip a leading code, getCountryCode supplies the stored code or
 * the profile's configured one, and getFullMsisdn puts it back in front. Notifications must be
 * built on the channel that createNotificationChannel registers.
 */
package app.sync;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;

import com.mtn.savemycontacts.R;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.EnvironmentHandler;
import com.cylevan.o3sis.ScreenMain;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class SsoPreferences
implements EnvironmentHandler {	
	
	/**
	 * Used only by the instance methods; the static helpers never read it.
	 */
	private Context appContext = null;
	
	public SsoPreferences(Context applicationContext) {
		this.appContext = applicationContext;
	}
	
	
	/**
	* Get the app's version name from the Manifest.xml.
	*/
	public static String getAppVersionName (Context applicationContext) {		
		try {
			// Reads versionName from the installed package's PackageInfo; if the package cannot be
			// found, "unknown" is returned.
			return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;			
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}
	
	@Override
	public String getIMEI() {
		TelephonyManager pcbManager = (TelephonyManager)(appContext.getSystemService(Context.TELEPHONY_SERVICE)); 		
		// When the telephony service reports no device id, the value from DeviceDefaults is used
		// instead, so callers always get a non-null id.
		String iimeiCode = pcbManager.getDeviceId();
		if (iimeiCode == null) {
		    iimeiCode = DeviceDefaults.imei; 
		}    
		AppLogger.writeTrace("DEVICE IMEI: "+iimeiCode);
		return iimeiCode;
	}

	@Override
	public String getModel() {
		// Logs a block of Build details and returns manufacturer and model joined by " - ".
		String deviceModel = DeviceInfo.manufacturer;
		AppLogger.writeTrace("------------- DEVICE INFORMATION ----------------");
		AppLogger.writeTrace("DEVICE: "+Build.DEVICE);
		AppLogger.writeTrace("MANUFACTURER: "+deviceModel);
		AppLogger.writeTrace("MODEL: "+Build.MODEL);
		AppLogger.writeTrace("FIRMWARE: "+Build.VERSION.RELEASE);		
		AppLogger.writeTrace("-------------------------------------------------");
		return deviceModel+" - "+Build.MODEL;
	}

	@Override
	public String getVendor(SyncProfile profile) {
		String manufacturer = null;
		// The vendor string comes from the app config key "Manufacturer", with the given default
		// when that key is absent.
		manufacturer = AppConfig.getConfigString("Manufacturer", "O3SIS - Android2");
		return manufacturer;
	}

	@Override
	public String getVersion() {
		return Build.VERSION.RELEASE;
	}

	public static boolean isWifiConnected(Context appContext) {
		boolean isConnected = false;
		WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
		// If the WiFi radio is switched off, the method returns before querying connectivity at
		// all.
		if(!wifiManager.isWifiEnabled()) {
			AppLogger.writeTrace("WiFi connected? false");
			return false;
		}
		ConnectivityManager connectionManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		// Only the active network is checked: it must exist, be connected and be of WiFi type. An
		// idle WiFi link behind an active mobile link counts as not connected.
		if(networkInfo != null)
			if(networkInfo.isConnected())
				if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					isConnected = true;
		AppLogger.writeTrace("WiFi connected? " + isConnected);
		return isConnected;
	}
	
	public static boolean isApnConnected(Context appContext) {
		boolean isConnected = false;
		ConnectivityManager connectionManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		// Same test as the WiFi check but for the mobile type, and without the radio-enabled
		// shortcut.
		if(networkInfo != null)
			if(networkInfo.isConnected())
				if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					isConnected = true;		
		AppLogger.writeTrace("Are we connected to an APN? "+isConnected);
		return isConnected;
	}
	
	public static boolean isNetworkAvailable(Context appContext) {
		boolean isConnected = true;
		// Because && short-circuits, WiFi is only checked (and logged) when no mobile connection
		// is active; either link makes the result true.
		if(false == isApnConnected(appContext) && false == isWifiConnected(appContext)) {
			isConnected = false;
		}
		AppLogger.writeTrace("isNetworkAvailable: "+isConnected);
		
		return isConnected;
	}
	
	@Deprecated
	@Override
	public boolean isWiFiConnected() {
		// Both deprecated interface methods delegate to the static checks using the stored
		// context.
		return isWifiConnected(this.appContext);
	}
	
	@Deprecated
	@Override
	public boolean isAPNConnected() {
		return isApnConnected(this.appContext);
	}
	
	public static void showNotification(int icon, Context applicationContext, int notificationId, String title, String text, Class<?> classToRun) {
		showNotificationWithExtras(icon, applicationContext, notificationId, title, text, classToRun, null);
	}
	

	public static void showNotificationWithExtras(int icon, Context applicationContext, int notificationId, String title, String text, Class<?> classToRun, Hashtable<String, Object> pendingIntentExtras) {
		// On API 26 and later a notification posted to an unregistered channel is not shown, so
		// the channel is created before each post.
		createNotificationChannel(applicationContext);

		AppLogger.writeTrace("ADDING NOTIFICATION BAR ITEM: " + "id="+notificationId+", title="+title+", message="+text);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext.getApplicationContext());
		try{
			// Both the given id and a fixed id are cancelled before posting; any failure here is
			// ignored so the new notification is still shown.
			notificationManager.cancel(notificationId);
			notificationManager.cancel(23565255);
		} catch(Exception e) {
			//Carry on if cancelling fails
		}

		long when = System.currentTimeMillis();

		Notification notification = null;

		Intent notificationIntent = new Intent(applicationContext, classToRun);

		if(null!=pendingIntentExtras) {
			// Only Integer, Boolean and int[] values are copied into the intent; values of any
			// other type are skipped without notice.
			for(String key: pendingIntentExtras.keySet()) {
				Object value = pendingIntentExtras.get(key);
				if(value instanceof Integer) {
					notificationIntent.putExtra(key, (int)value);
				} else if (value instanceof Boolean) {
					notificationIntent.putExtra(key, (boolean)value);
				} else if (value instanceof int[]) {
					notificationIntent.putExtra(key, (int[])value);
				}
			}
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, every notification that opens the same
		// class shares one PendingIntent, and the extras from the latest call replace earlier
		// ones.
		PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel id must match the one registered in createNotificationChannel.
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(applicationContext, "PCB_NOTIFICATION_CHANNEL")
						.setTicker(text)
						.setSmallIcon(icon)

						.setWhen(when)

						.setContentTitle(title)
						.setContentText(text)
						.setContentIntent(contentIntent);

		notification = notificationBuilder.build();

		// Posting under an id already in use replaces that notification.
		notificationManager.notify(notificationId, notification);
	}
	
	public static boolean isRoaming(Context applicationContext) {		
		// A device on WiFi is reported as not roaming, without asking the telephony service.
		if(isWifiConnected(applicationContext)) {
			AppLogger.writeTrace("Are we roaming? NO, using WiFi");
			return false;
		}
		TelephonyManager telManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(!telManager.isNetworkRoaming()) {
			AppLogger.writeTrace("Are we roaming? NO");
			return false;
		}
		String simCountry = telManager.getSimCountryIso();
		String netCountry = telManager.getNetworkCountryIso();
	
		// Roaming between networks of the same country is not counted: with SIM country "de" and
		// network country "de" the result is false; only differing codes with the roaming flag set
		// give true.
		if(simCountry.equals(netCountry)) {
			AppLogger.writeTrace("Are we roaming? NO");			
			return false;
		}		
		if(telManager.isNetworkRoaming()) {
			AppLogger.writeTrace("Are we roaming? YES");
			return true;
		}
		return false;
	}
	
	public static boolean isBatteryOkForSync(Context applicationContext, SyncProfile selectedProfile) {
		boolean statusOk = true;
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null context skips every check and the method returns true.
		if(null!=applicationContext) {
			int status = 0;
			int level = -1;
			int scale = -1;
			
			// Registering a null receiver for the sticky battery broadcast returns its last intent
			// without keeping any registration.
			Intent batteryStatus = applicationContext.registerReceiver(null, ifilter);

			if(null!=batteryStatus){
				status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);				
			}

	        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	                             status == BatteryManager.BATTERY_STATUS_FULL;
			
	        // Level is scaled to a percentage: level 45 on scale 100 gives 45.0. If no battery
	        // intent arrived, both stay -1 and the ratio is 100, so the check passes.
	        float normalBattery = level/(float)scale*100;
	        
	        // When the "LowBattery" config switch is off, the battery is always considered fine.
	        if(AppConfig.getBoolean("LowBattery", true)){
	        	
	        	// The threshold comes from the profile with a default of "10"; a non-numeric value
	        	// makes Integer.parseInt throw NumberFormatException.
	        	String lowBatteryString = AppConfig.getProfileValue("LowBattery", selectedProfile, "10");
	        	
	        	int lowBatteryThreshold = 10;
	        	if(null!=lowBatteryString)
	        		lowBatteryThreshold = Integer.parseInt(lowBatteryString);
	        		
	        	int batteryLevel = (int)normalBattery;
	        	AppLogger.writeTrace(batteryLevel + "% battery left..");
	        	AppLogger.writeTrace("Battery Level Threshold: " +lowBatteryThreshold);
	        	
	        	// The comparison is strict: 10% with a threshold of 10 is too low, 11% is enough.
	        	statusOk = batteryLevel > lowBatteryThreshold;
	        	
	        	AppLogger.writeTrace("is Battery level Ok "  + statusOk);
	        	if(!statusOk) {		        	
	        		AppLogger.writeTrace("Battery Level is too low for sync. Is device charging: "  + isCharging);
	        		// A low battery is still accepted while the device is charging or reports
	        		// full.
	        		statusOk = isCharging;
	        	}
	        	
	        	AppLogger.writeTrace("Is Battery status ok for Sync: "+statusOk);		        	
	        }
		}
		return statusOk;
	}
	
	
	public static String getImsi(Context applicationContext) {
		TelephonyManager telManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imsiCode = "";
		// Without READ_PHONE_STATE no telephony query is made and an empty string is returned.
		if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            AppLogger.writeTrace("READ_PHONE_STATE not granted. Returning empty IMSI");
            return imsiCode;
		} else{

			imsiCode = telManager.getSubscriberId();
			AppLogger.writeTrace("DEVICE IMEI: " + imsiCode);
			return imsiCode;
		}
	}
	
	public static String getFullMsisdn(BaseActivity appContext) {	
		
		SyncProfile selectedProfile = ProfileManager.getInstance(appContext).getSelectedProfile();
		// The country code is the stored one, else the selected profile's configured code.
		String countryCode = SsoPreferences.getCountryCode(appContext, selectedProfile);
		
		String msisdn = SsoPreferences.getMsisdn(appContext, null);
		
		// Example: stored number "831234567" with country code "27" becomes "27831234567"; a
		// number already starting with "27" is returned unchanged.
		if(!msisdn.startsWith(countryCode)) {
			msisdn = countryCode + msisdn;
		}
		return msisdn != null ? msisdn : ""; 
	}	
	
	public static void saveAuthCode(BaseActivity context, String authCode) {
		// commit() writes synchronously, so the value is stored when the method returns.
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("auth_code", authCode);
		editor.commit();
	}	


	public static void setAuthRequiredForCreate(Context context, boolean authRequired) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_req_for_create", authRequired);
		editor.commit();

	}
	
	public static boolean isAuthRequiredForCreate(Context context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		return settings.getBoolean("auth_req_for_create", false);
	}	


	public static void setAuthRequiredForActivation(Context context, boolean authRequired) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_req_for_activation", authRequired);
		editor.commit();

	}
	
	public static boolean isAuthRequiredForActivation(Context context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		return settings.getBoolean("auth_req_for_activation", false);
	}	


	/** @param readActualTelephoneNumber is populated with a boolean representing whether or not the
	 * device's line 1 number was read.  Set to null to skip reading the actual
	 * telephone number and rely solely on the previously stored value. **/
	public static String getMsisdn(Context applicationContext, BooleanHolder readActualTelephoneNumber) {
		SharedPreferences settings = applicationContext.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		String result = settings.getString("msisdn", "");


		if(readActualTelephoneNumber != null) {

			readActualTelephoneNumber.value = false;
		}
		
		if(PermissionChecker.hasPermission(applicationContext,Manifest.permission.READ_PHONE_STATE )) {
			boolean gotSubscriberNumber = readActualTelephoneNumber != null;
			if(gotSubscriberNumber && (result==null || (result=result.trim()).length()==0)) {
				TelephonyManager telManager = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);

				result = telManager.getLine1Number();
// True means the query was made, even if it returned nothing.
if(readActualTelephoneNumber != null) {readActualTelephoneNumber.value = true;}
if(result == null || (result=result.trim()).length()==0) {
	result= "";
	saveMsisdn(applicationContext, result);
}
			}
		}
		
		SyncProfile selectedProfile = ProfileManager.getInstance(applicationContext).getSelectedProfile();
		
		String profileCountryCode = AppConfig.getProfileValue("TelephoneCountryCode", selectedProfile, "");
		String countryCode = getCountryCode(applicationContext, selectedProfile);
		
		// Only one leading code is taken off, as saveMsisdn does: the stored or fallback code, else
		// the profile code.
		if (result.startsWith(countryCode)) {
			// Example: "27831234567" with country code "27" becomes "831234567".
			result = result.substring(countryCode.length());
		} else if (result.startsWith(profileCountryCode)) {
			result = result.substring(profileCountryCode.length());
		}
        return result;
    }

	public static void saveMsisdn(Context context, String msisdn) {
		// Null or empty input leaves the stored number untouched.
		if(null==msisdn || msisdn.isEmpty()) return;
		SyncProfile selectedProfile = ProfileManager.getInstance(context).getSelectedProfile();
		
		String countryCode = getCountryCode(context, selectedProfile);
		// A leading country code is removed before storing, so getFullMsisdn can add it back.
		if (msisdn.startsWith(countryCode)) {
			msisdn = msisdn.substring(countryCode.length());
		}
		
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("msisdn", msisdn);
		editor.commit();
	}	

	public static void saveCountryCode(MsisdnLoginActivity activity, String countryCode) {
		SharedPreferences settings = activity.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("country_code", countryCode);
		editor.commit();
	}
	
	public static String getCountryCode(Context context, SyncProfile selectedProfile) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		// A stored code wins; a missing or blank one falls back to the profile's
		// "TelephoneCountryCode" config value.
		String result = settings.getString("country_code", "");
		if(result == null || result.trim().length() == 0) {
			result = AppConfig.getProfileValue("TelephoneCountryCode", selectedProfile, "");
		}
		return result;
	}

	public static void resetLoginInformation(ContextWrapper context) {
		AppLogger.writeTrace("AndroidEnvironmentHandler Reseting login information");
		SyncProfile selectedProfile = ProfileManager.getInstance(context).getSelectedProfile();
		// The selected profile's SID is reset first, then the auth code is set to an empty string
		// and the auth key and request id are removed.
		selectedProfile.resetSid(context);
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("auth_code", "");
		editor.commit();
		clearAuthKeys(context);
	}
	
	public static void clearAuthKeys (Context appContext) {
		SharedPreferences settings = appContext.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("auth_key");
		editor.remove("auth_req_id");
		editor.commit();
	}

	public static String getHttpsSid(Context appContext) {
		SharedPreferences settings = appContext.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		return settings.getString("https_sid", "");
	}

	public static void clearHttpsSid(Context appContext) {
		SharedPreferences settings = appContext.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("https_sid");
		editor.commit();
	}
	
	public static void resetSidOnSimChange(Context context) {
		String newImsi = getImsi(context);
		// When no IMSI can be read, for example without READ_PHONE_STATE, the stored IMSI is kept
		// and no reset happens.
		if(null==newImsi || newImsi.isEmpty()){
			return;
		}
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);

		String oldImsi = settings.getString("sim_imsi", "");
		
		// On first run nothing is stored, so any readable IMSI differs from "" and triggers a
		// reset and a save.
		boolean useNewSim = !oldImsi.equals(null==newImsi?"":newImsi);
		if(useNewSim) {
			AppLogger.writeTrace("Detected new SIM. Resetting SID");
			AppLogger.writeTrace("AndroidEnvironmentHandler.resetSidAndImsi: Reseting SID");
			SyncProfile selectedProfile = ProfileManager.getInstance(context).getSelectedProfile();
			selectedProfile.resetSid(context);
			// The IMSI is read again after the reset and stored, so the next call sees no change
			// for the same SIM.
			newImsi = getImsi(context);
			SharedPreferences.Editor editor = settings.edit();
			if(null==newImsi) {
				editor.remove("sim_imsi");
			} else {
				editor.putString("sim_imsi", newImsi);				
			}
			editor.commit();
		}
	}
	
	public static boolean isSimReady(Context context) {
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telManager.getSimState();
        // Only an absent SIM counts as not ready; locked, unknown and other states return true.
        if(simState == TelephonyManager.SIM_STATE_ABSENT) {
        	return false;
        }
        return true;
	}

	/**
	 * These constants use a separate preferences file from the "O3SISPrefs" file used elsewhere in
	 * this class.
	 */
	private static final String PREFERENCES_FILE_NAME = "O3SISLauncherPrefs";
	private static final String LAST_NOTIFICATION_TIME = "lastNotification";

	public static void saveLastNotificationTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Date now = new Date();
		// Stored as milliseconds since the epoch.
		editor.putLong(LAST_NOTIFICATION_TIME, now.getTime());
		editor.commit();
	}

	public static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AppLogger.writeTrace("Adding notification channel");
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// This id must match the one used by the notification builder; creating a channel that
			// already exists updates its name and description.
			NotificationChannel channel = new NotificationChannel("PCB_NOTIFICATION_CHANNEL", name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void setFlagTrue(Activity activity,String value)
	{
		SharedPreferences settings = activity.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The caller's string is used as the preference key; getFlag returns false for any key
		// never set.
		editor.putBoolean(value, true);
		editor.commit();
	}

	public static boolean getFlag(Activity context,String value)
	{
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		return settings.getBoolean(value,false);

	}

	public static Boolean hasVersionChanged(ScreenMain activity) {
		SharedPreferences settings = activity.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		Boolean hasChanged=null;
		// With no stored version (0), the result is false. With a stored version, it is true only
		// when the installed versionCode is higher, and otherwise stays null.
		int hasVersion = settings.getInt("hasversion", 0);
		if (hasVersion>0)
		{
			try {
				PackageInfo info=null;
				info = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0);
				if (info.versionCode>hasVersion){
					hasChanged=true;
				}

			} catch (PackageManager.NameNotFoundException e) {
				// If the package cannot be found, hasChanged stays null.
				e.printStackTrace();
			}

		}
		else{
			hasChanged=false;
		}
		return hasChanged;
	}
	public static long getContactsOnServerCount(BaseActivity context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		// Returns 0 when no count has been saved, and the date getter returns an empty string.
		return settings.getLong("pref_contacts_on_server", 0);
	}
	public static String getLastContactCheckDate(BaseActivity context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		return settings.getString("pref_last_checked_contact_number", "");
	}

	public static void saveContactsOnServerCount(Context context, long count) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("pref_contacts_on_server", count);
		editor.commit();
		// After the count is committed, the current date is stored as text in the pattern
		// "dd/MMM/yyyy" under a second key in the same file.
		Date cur_date= Calendar.getInstance().getTime();
		String curDate= new SimpleDateFormat("dd/MMM/yyyy").format(cur_date);
		SharedPreferences settings2 = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = settings2.edit();
		editor2.putString("pref_last_checked_contact_number", curDate);
		editor2.commit();
	}

	public static void saveLastSettingsRetrieveTime(PimChangeService context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("pref_last_settings_retrieve", System.currentTimeMillis());
		editor.commit();
	}

	public static long getLastSettingsRetrieveTime(PimChangeService context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		// Returns 0 when no retrieve time has been saved, so any elapsed-time check treats
		// settings as never retrieved.
		return settings.getLong("pref_last_settings_retrieve", 0l);
	}
}
