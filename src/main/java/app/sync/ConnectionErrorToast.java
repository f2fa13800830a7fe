package app.sync;

import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class ConnectionErrorToast
  implements Runnable
{
  private SaveSyncSettingsTask task;

  ConnectionErrorToast(SaveSyncSettingsTask settingsTask)
  {
	  task = settingsTask;
  }

  public final void run()
  {
    // Duration 1 is Toast.LENGTH_LONG, and gravity 0x11 centers the toast both ways.
    Toast msg = Toast.makeText(task.owner.getApplicationContext(), AppConfig.getResourceString(R.string.alert_connection_error), 1);
    msg.setGravity(0x11, 0, 0);
    msg.show();
    // The owning activity closes after the error is shown.
    task.owner.finish();
  }
}
