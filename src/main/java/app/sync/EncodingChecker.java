package app.sync;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.util.Random;

/**
 * Application entry point that sets up process-wide state before any screen runs. It stores itself
 * as the static instance, loads or creates a per-install ID in SharedPreferences, records whether
 * the app is debuggable, starts tracing and registers the implementation classes the sync
 * library's factories use. It then applies the remote customization, creates and selects a Default
 * profile if needed, and may start an update check. The static getters return null or false until
 * onCreate has run.
 */
public class EncodingChecker extends Application {
    /**
     * Null until onCreate has run.
     */
    private static String instanceId = null;
    private static EncodingChecker instance;
    public static boolean upgradeChecked = false;
    private static boolean debuggable;

    @Override
    public void onCreate() {
    	
    	super.onCreate();
        
    	// Set first, so code reached from the later steps can already get this object through
    	// getInstance.
    	instance = this;
        UpdateNotifier.initialize(this);

        //load or create device-app unique id
    	SharedPreferences prefs = getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
    	String instid = prefs.getString("inst_id", null);
    	if (instid == null) {
    		// The Random is seeded from the clock and nextLong may be negative, so the ID can
    		// start with '-'. commit writes it synchronously, so later launches read the same
    		// value.
    		instid = String.valueOf(new Random(System.currentTimeMillis()).nextLong());
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("inst_id", instid);
    		editor.commit();
    	}
    	instanceId = instid;
    	
        // remember whether the app is debuggable
    	debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    	
    	AppLogger.initTracing();

    	//initialize classes we want alternative implementation of
    	StorageHandlerFactory.setStorageHandlerClass(DefaultStorageHandler.class);
    	SimpleDateFormat.setImplementation(SimpleDateFormat.class);
    	SyncProfileFactory.setImplementation(DefaultSyncProfile.class);
    	DataStoreItemFactory.setImplementation(DataStoreItemImpl.class);
    	
        //create a default profile if none is selected
        RemoteCustoUpdater customizer = new RemoteCustoUpdater(this);
        // A true result with no selected profile leads to an empty profile named Default, which is
        // then selected.
        boolean defaultsUsed = customizer.loadRemoteCustomization();
        if (defaultsUsed && ProfileManager.getInstance(this).getSelectedProfile() == null) {
    		SyncProfile p = ProfileManager.getInstance(this).createEmptySyncProfile("Default");
    		ProfileManager.getInstance(this).setSelectedProfile(p);
    	}
        
    	// AutoUpdate defaults to false; the check is started with execute() and is not waited on
    	// here.
    	if (AppConfig.getBoolean("AutoUpdate", false)) {
            AppLogger.writeTrace("Upgrade check is enabled.");
            new UpdateCheckTask(this).execute();
    	} else {
            AppLogger.writeTrace("Upgrade check is disabled");
    	}
    }

    public static String getInstanceId() {
      return instanceId;
    }
    
    public static boolean isDebuggable() {
    	return debuggable;
    }

    public static EncodingChecker getInstance() {
        return(instance);
    }

    /**
     * Guarded by this object's monitor; both the getter and the setter are synchronized.
     */
    private boolean foreground;
    
    public final synchronized boolean isForeground() {
    	return(foreground);
    }

    final synchronized void setForeground(boolean b) {
    	this.foreground = b;
        AppLogger.writeTrace("Application is in" + (foreground ? "FOREGROUND" : "BACKGROUND"));
    }

}
