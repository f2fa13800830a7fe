/*
 * Click listener that asks its owning settings activity for calendar access, passing false to
 * requestCalendarAccess.
 */
package app.sync;

import android.view.View;

final class CalendarSelectClickListener
  implements View.OnClickListener
{
  private SettingsActivity owner;

  CalendarSelectClickListener(SettingsActivity activity)
  {
    owner = activity;
  }

  public final void onClick(View view)
  {
    SettingsActivity.requestCalendarAccess(owner, false);
  }
}
