/*
 * Receives media scanner completion callbacks for an AndroidSyncThread; the callback takes no
 * action on the reported path or URI.
 */
package app.sync;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener
{
    private AndroidSyncThread parent;

    MediaScanCompletionListener(AndroidSyncThread parent)
    {
        super();

        this.parent = parent;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri)
    {

    }

}
