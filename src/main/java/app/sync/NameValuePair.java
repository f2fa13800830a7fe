/*
 * Mutable pair of a name string and a value string.
 */
package app.sync;

public final class NameValuePair
{
  public String name;
  public String value;
}
