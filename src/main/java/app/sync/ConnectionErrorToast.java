/*
 * Runnable that shows a long, centered connection-error toast with the owner activity's
 * application context and then finishes that activity.
 */
package app.sync;

import android.view.Gravity;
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
    Toast msg = Toast.makeText(task.owner.getApplicationContext(), AppConfig.getResourceString(R.string.alert_connection_error), Toast.LENGTH_LONG);
    msg.setGravity(Gravity.CENTER, 0, 0);
    msg.show();
    task.owner.finish();
  }
}
