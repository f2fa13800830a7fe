/*
 * Plain holder for one account's label, token, URL and enabled flag.
 */
package app.sync;

public final class AccountInfo
{
  public String label;
  public String token;
  public String url;
  public boolean enabled;
}
