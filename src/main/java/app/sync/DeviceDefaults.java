package app.sync;

/**
 * Values used where the device does not report its own.
 */
public interface DeviceDefaults
{
  /**
   * IMEI sent when the telephony service gives no device id.
   */
  public static final String imei = "000000000000000";
}
