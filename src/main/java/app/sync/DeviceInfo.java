/*
 * Exposes the device manufacturer string from Build as a constant.
 */
package app.sync;

import android.os.Build;

public interface DeviceInfo
{
  public static final String manufacturer = Build.MANUFACTURER;
}
