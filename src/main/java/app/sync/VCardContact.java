/*
 * Mutable record for one contact: name, raw contact ID, photo bytes, a deleted flag and
 * VCardProperty lists for phones, emails, addresses and other multi-valued fields.
 */
package app.sync;

import java.util.Vector;

public final class VCardContact
{
  public Vector<VCardProperty> phones;
  public Vector<VCardProperty> postalAddresses;
  public Vector<VCardProperty> websites;
  public String rawContactId;
  public Vector<VCardProperty> events;
  public byte[] photo;
  public Vector<VCardProperty> notes;
  public String name;
  public boolean deleted;
  public Vector<VCardProperty> ims;
  public Vector<VCardProperty> nicknames;
  public Vector<VCardProperty> emails;
  public Vector<VCardProperty> titles;
  public Vector<VCardProperty> organizations;
}
