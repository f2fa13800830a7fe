/*
 * Posted by AuthResultHandler for result code -2, this shows a centred long toast with the
 * connection error text on the handler's activity and then closes that activity.
 */
package app.sync;

import android.view.Gravity;
import android.widget.Toast;

import com.mtn.savemycontacts.R;

final class ConnectionErrorRunnable
  implements Runnable
{
  private AuthResultHandler owner;

  ConnectionErrorRunnable(AuthResultHandler owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    Toast localToast = Toast.makeText(this.owner.activity, AppConfig.getResourceString(R.string.alert_connection_error), Toast.LENGTH_LONG);

    localToast.setGravity(Gravity.CENTER, 0, 0);
    localToast.show();

    // The activity closes right after the toast is shown.
    this.owner.activity.finish();
  }
}
