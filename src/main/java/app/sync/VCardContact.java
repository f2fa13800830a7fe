package app.sync;

import java.util.Vector;

/**
 * Plain holder: every Vector field starts null, so readers must check it or fill it first.
 */
public final class VCardContact
{
  public Vector<SyncStatusCode> phones;
  public Vector<SyncStatusCode> postalAddresses;
  public Vector<SyncStatusCode> websites;
  public String rawContactId;
  public Vector<SyncStatusCode> events;
  public byte[] photo;
  public Vector<SyncStatusCode> notes;
  public String name;
  public boolean deleted;
  public Vector<SyncStatusCode> ims;
  public Vector<SyncStatusCode> nicknames;
  public Vector<SyncStatusCode> emails;
  public Vector<SyncStatusCode> titles;
  public Vector<SyncStatusCode> organizations;
}
