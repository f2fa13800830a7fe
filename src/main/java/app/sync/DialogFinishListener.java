/*
 * Dialog button listener that finishes the RestoreActivity it was built with, whichever button was
 * pressed.
 */
package app.sync;

import android.content.DialogInterface;

final class DialogFinishListener
  implements DialogInterface.OnClickListener
{
  private RestoreActivity activity;

  DialogFinishListener(RestoreActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.finish();
  }
}
