package app.sync;

import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

final class MediaSyncListener2 
		implements
		MediaLoader.MediaLoadedListener {

    private PimChangeService session;
    private MediaStateStore syncer;
    
	MediaSyncListener2(PimChangeService session, MediaStateStore syncer) {
		this.session = session;
		this.syncer = syncer;
		new MediaLoader(session, this).load();
	}

	@Override
	public final void onAllMediaLoaded() {
	}

	@Override
	public final void onMediaLoaded(MediaItem result) {
			// Every result is unmarked, even a null one. The second argument is true exactly when
			// result is null.
			syncer.unmarkMediaForSync(result, result == null);
	}
}
