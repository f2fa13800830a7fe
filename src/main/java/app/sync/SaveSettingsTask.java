/*
 * Runnable that shows the saved-settings toast, sets a message sync mode on a new
 * SidSettingsHandler, then finishes the owner activity.
 */
package app.sync;

import android.view.View;

final class SaveSettingsTask
  implements Runnable
{
  private SaveSyncSettingsTask holder;

  SaveSettingsTask(SaveSyncSettingsTask task)
  {
    holder = task;
  }

  public final void run()
  {
    SettingsActivity.showSettingsSavedToast(holder.owner);
    SsoSettingsClient client = new SidSettingsHandler(holder.owner);
    // A hidden messages section gives 2, a checked box gives 1, an unchecked one 0.
    if (holder.owner.messagesLayout.getVisibility() == View.GONE)
      client.syncMode = 2;
    else if (holder.owner.messagesCheck.isChecked())
      client.syncMode = 1;
    else
      client.syncMode = 0;
    
    holder.owner.finish();
  }
}
