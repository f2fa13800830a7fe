/*
 * Keeps a BacklightManager receiver registered for screen-off and screen-on broadcasts while the
 * service runs, and unregisters it when the service is unbound or destroyed.
 */
package app.sync;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.cylevan.o3sis.util.BacklightManager;

public class BacklightService extends Service {
	private BacklightManager backLight;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Each start command replaces the receiver, so the earlier one is unregistered first;
		// otherwise repeated starts would leave several receivers registered.
		if(null!=backLight)
			unregisterReceiver(backLight);
		backLight=new BacklightManager();
		
		AppLogger.writeTrace("Hello BackLightListener. Registering Intents!");
		registerReceiver(backLight, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(backLight, new IntentFilter(Intent.ACTION_SCREEN_ON));
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy (){
		
		if(null!=backLight)
			unregisterReceiver(backLight);
		
		super.onDestroy();
	}


	@Override
	public boolean onUnbind (Intent intent){		
		
		if(null!=backLight)
			unregisterReceiver(backLight);
		
		return super.onUnbind(intent);
	}
	
}
