package com.cylevan.core.media;

/**
 * A picture or video on the device, known by its file path.
 */
public class MediaItem {

	private final String path;

	public MediaItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}
}
