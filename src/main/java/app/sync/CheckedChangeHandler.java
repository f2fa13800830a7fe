/*
 * Row data for a settings toggle that is also its change listener; each change stores the new
 * state and marks the shared ProgressState as changed.
 */
package app.sync;

import android.widget.CompoundButton;

public final class CheckedChangeHandler
  implements CompoundButton.OnCheckedChangeListener
{
  public String title;
  public String summary;
  public boolean checked;
  public String caption;
  public int position;
  public String hint;
  public ProgressState progressState;
  public long timestamp;
  public int index;

  public CheckedChangeHandler()
  {
    checked = false;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    checked = isChecked;
    progressState.changed = true;
  }
}
