/*
 * Process-wide singleton that tracks which media paths are synced, which are unmarked (excluded
 * from sync), and a cached count of marked media, all stored through the base class. Marking is
 * the default, so any path not in the unmarked set counts as marked. A count of 0 means unknown.
 * getMarkedMediaCount then rebuilds it from MediaStore totals minus unmarked files that still
 * exist, and mark and unmark keep it current after that. Edits are stored when saveChanges is true
 * or on setMediaSynced, and revertMediaStates reloads the stored values, dropping unsaved edits.
 */
package app.sync;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.provider.MediaStore;

import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaStateHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public final class MediaStateStore extends MediaStateStorageBase
	implements MediaStateHandler {

	private static MediaStateStore instance = null;

	/**
	 * Synchronized, so only one instance is built. The context from the first call is kept, and
	 * each part is reloaded on any call that finds it missing.
	 */
	public static synchronized MediaStateStore getInstance(ContextWrapper context) {
		if (MediaStateStore.instance == null) {
			MediaStateStore.instance = new MediaStateStore(context);
		}

		if (MediaStateStore.instance.syncedMedia == null) {
			MediaStateStore.instance.syncedMedia = MediaStateStore.instance.loadStateSet("mediaState.backedUp");
		}

		if (MediaStateStore.instance.unmarkedMedia == null) {
			MediaStateStore.instance.unmarkedMedia = MediaStateStore.instance.loadStateSet("mediaState.unmarked");
		}

		// While the count is 0 it is read again from storage on every call.
		if (MediaStateStore.instance.markedCount == 0) {
			MediaStateStore.instance.markedCount = MediaStateStore.instance.context.getSharedPreferences("stateStorage", Context.MODE_PRIVATE).getInt("mediaState.markedCount", 0);
		}

		return MediaStateStore.instance;
	}

	private HashSet syncedMedia;
	private HashSet unmarkedMedia;
	private int markedCount;

	private MediaStateStore(ContextWrapper context) {
		super(context);
	}

	@Override
	public final boolean isMediaSynced(MediaItem media) {
		return this.syncedMedia.contains(media.getPath());
	}

	@Override
	public final boolean isMediaMarkedForSync(MediaItem media) {
		return this.isMediaMarkedForSync(media.getPath());
	}

	@Override
	public final boolean isMediaMarkedForSync(String path) {
		// A path never seen before counts as marked.
		return !this.unmarkedMedia.contains(path);
	}

	@Override
	public final void markMediaForSync(String path, boolean saveChanges) {
		// The count rises only for a path that was unmarked, and only once it has been counted; a
		// count of 0 is rebuilt from MediaStore, which then includes this path.
		if (this.unmarkedMedia.remove(path) && this.markedCount > 0) {
			this.markedCount++;
		}

		if (saveChanges) {
			this.saveMediaStates();
		}
	}

	@Override
	public final void markMediaForSync(MediaItem media, boolean saveChanges) {
		this.markMediaForSync(media.getPath(), saveChanges);
	}

	@Override
	public final void unmarkMediaForSync(String path, boolean saveChanges) {
		if (path != null) {
			// The count never goes below zero, and a path already unmarked is not counted again.
			if (this.unmarkedMedia.add(path) && this.markedCount > 0) {
				this.markedCount--;
			}
		}
		if (saveChanges) {
			this.saveMediaStates();
		}
	}

	@Override
	public final void unmarkMediaForSync(MediaItem media, boolean saveChanges) {
		this.unmarkMediaForSync(media == null ? null : media.getPath(), saveChanges);
	}

	@Override
	public final void setMediaSynced(String path) {
		// Every synced path triggers a full save of all three values.
		this.syncedMedia.add(path);
		this.saveMediaStates();
	}

	@Override
	public final void setMediaSynced(MediaItem media) {
		this.setMediaSynced(media.getPath());
	}

	@Override
	public final void saveMediaStates() {
		if (this.syncedMedia != null) {
			this.saveString("mediaState.backedUp", joinSet(this.syncedMedia));
		}
		if (this.unmarkedMedia != null) {
			this.saveString("mediaState.unmarked", joinSet(this.unmarkedMedia));
		}

		// The count is stored even when it is 0, which marks it as unknown for the next load.
		this.saveInt("mediaState.markedCount", this.markedCount);
	}

	@Override
	public final void revertMediaStates() {
		// Replaces memory state with stored state, so changes made with saveChanges false are
		// lost.
		this.syncedMedia = this.loadStateSet("mediaState.backedUp");
		this.unmarkedMedia = this.loadStateSet("mediaState.unmarked");
		this.markedCount = this.context.getSharedPreferences("stateStorage", Context.MODE_PRIVATE).getInt("mediaState.markedCount", 0);
	}

	@Override
	public final int getMarkedMediaCount() {
		// A positive cached count is returned without querying MediaStore.
		if(this.markedCount > 0) {
			return this.markedCount;
		}

		int imageCount = 0, videoCount = 0, unmarkedCount = 0;
		String[] projection = {"count(*) AS count"};
		// Asks MediaStore for a single count(*) row of images on external storage. A null cursor
		// leaves the count at 0.
		Cursor cursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			imageCount = cursor.getInt(0);
			cursor.close();
		}

		projection[0] = "count(*) AS count";
		cursor = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			videoCount = cursor.getInt(0);
			cursor.close();
		}

		// For example, 120 images and 30 videos give 150.
		int totalCount = imageCount + videoCount;

		ArrayList<String> toPurge = new ArrayList<String>();
		if(this.unmarkedMedia != null) {
			for(String path : (HashSet<String>) this.unmarkedMedia) {
				File imageFile = new File(path);
				// Only unmarked paths whose files still exist are subtracted from the total.
				if (imageFile.exists()) {
					unmarkedCount++;
				} else {
					// entries for media that no longer exists are purged below
					toPurge.add(path);
				}
			}
		}

		if(toPurge.size() > 0) {
			for(String path : toPurge) {
				this.unmarkedMedia.remove(path);
			}
			// Pruned entries are stored at once, along with the other sets and the old count.
			this.saveMediaStates();
		}

		// The result is kept in the field, which mark and unmark then keep up to date.
		int markedCount = this.markedCount = totalCount - unmarkedCount;

		AppLogger.writeTrace("Total Media Count: " + totalCount);
		AppLogger.writeTrace("Unmarked Media Count: " + unmarkedCount);
		AppLogger.writeTrace("Marked Media Count: " + markedCount);

		// For example, 150 media with 10 existing unmarked files give 140. A result of 0 is cached
		// as unknown, so the next call queries again.
		return markedCount;
	}
}
