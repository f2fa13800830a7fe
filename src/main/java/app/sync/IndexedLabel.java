/*
 * Pairs a label with an integer sort key so that sorting orders labels by key alone.
 */
package app.sync;

public final class IndexedLabel implements Comparable {

	private Integer sortKey;
	String label;

	@Override
	public final int compareTo(Object another) {
		// Any argument of another type throws ClassCastException.
		IndexedLabel other = (IndexedLabel) another;
		return this.sortKey.compareTo(other.sortKey);
	}

	public IndexedLabel(int sortKey, String label) {
		this.sortKey = Integer.valueOf(sortKey);
		this.label = label;
	}
}
