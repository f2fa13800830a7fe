package app.sync;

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
    // 1 is Toast.LENGTH_LONG.
    Toast localToast = Toast.makeText(this.owner.activity, AppConfig.getResourceString(R.string.alert_connection_error), 1);

    // 17 is Gravity.CENTER.
    localToast.setGravity(17, 0, 0);
    localToast.show();

    // The activity closes right after the toast is shown.
    this.owner.activity.finish();
  }
}
