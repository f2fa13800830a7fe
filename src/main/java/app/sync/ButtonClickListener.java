package app.sync;

import android.view.View;

final class ButtonClickListener
  implements View.OnClickListener
{
  private PermissionActivity owner;

  /**
   * The owner is fixed at construction.
   */
  ButtonClickListener(PermissionActivity activity)
  {
    owner = activity;
  }

  public final void onClick(View view)
  {
    // Every click passes false to the owner.
    PermissionActivity.access$4000(owner, false);
  }
}
