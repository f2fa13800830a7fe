package com.cylevan.core.media;

/**
 * Keeps which media are marked for backup and which are already backed up.
 */
public interface MediaStateHandler {

	boolean isMediaSynced(MediaItem media);

	boolean isMediaMarkedForSync(MediaItem media);

	boolean isMediaMarkedForSync(String path);

	void markMediaForSync(String path, boolean saveChanges);

	void markMediaForSync(MediaItem media, boolean saveChanges);

	void unmarkMediaForSync(String path, boolean saveChanges);

	void unmarkMediaForSync(MediaItem media, boolean saveChanges);

	void setMediaSynced(String path);

	void setMediaSynced(MediaItem media);

	void saveMediaStates();

	void revertMediaStates();

	int getMarkedMediaCount();
}
