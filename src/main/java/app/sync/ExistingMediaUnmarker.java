/*
 * Unmarks each media item that a MediaLoader delivers in the shared state store; loading starts
 * from the constructor.
 */
package app.sync;

import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

final class ExistingMediaUnmarker 
		implements
		MediaLoader.MediaLoadedListener {

    private PimChangeService service;
    private MediaStateStore mediaStates;
    
	ExistingMediaUnmarker(PimChangeService service, MediaStateStore mediaStates) {
		this.service = service;
		this.mediaStates = mediaStates;
		// Both fields are assigned first because the loader reports items back to this object.
		new MediaLoader(service, this).load();
	}

	@Override
	public final void onAllMediaLoaded() {
	}

	@Override
	public final void onMediaLoaded(MediaItem result) {
			mediaStates.unmarkMediaForSync(result, result == null);
	}
}
