package app.sync;

import java.util.Vector;

/**
 * Plain holder: every Vector field starts null, so readers must check it or fill it first.
 */
public final class SyncBatch
{
  public Vector<SyncStatusCode> changes;
  public Vector<SyncStatusCode> items;
  public Vector<SyncStatusCode> errors;
  public String serverId;
  public Vector<SyncStatusCode> conflicts;
  public byte[] nonce;
  public Vector<SyncStatusCode> added;
  public String anchor;
  public boolean more;
  public Vector<SyncStatusCode> extras;
  public Vector<SyncStatusCode> updated;
  public Vector<SyncStatusCode> moved;
  public Vector<SyncStatusCode> deleted;
  public Vector<SyncStatusCode> ignored;
}
