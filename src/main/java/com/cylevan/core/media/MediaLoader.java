package com.cylevan.core.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the pictures and videos of the device's media store and hands each one to a listener.
 */
public class MediaLoader {

	/**
	 * Receives the media found by a MediaLoader.
	 */
	public interface MediaLoadedListener {

		/**
		 * Called once per picture or video, then once with null after the last one.
		 */
		void onMediaLoaded(MediaItem item);

		void onAllMediaLoaded();
	}

	private final Context context;
	private final MediaLoadedListener listener;

	public MediaLoader(Context context, MediaLoadedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Loads the pictures, then the videos, on the calling thread.
	 */
	public void load() {
		loadFrom(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		loadFrom(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		this.listener.onMediaLoaded(null);
		this.listener.onAllMediaLoaded();
	}

	private void loadFrom(Uri uri) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
		// No media store provider (or no permission) gives no cursor: nothing to load.
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null) {
					this.listener.onMediaLoaded(new MediaItem(path));
				}
			}
		} finally {
			cursor.close();
		}
	}
}
