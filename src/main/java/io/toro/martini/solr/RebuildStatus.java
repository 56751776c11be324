package io.toro.martini.solr;

/**
 * Rebuild Status
 *
 */
public interface RebuildStatus {

	/**
	 * @return true if rebuilding is in progress. False if otherwise.
	 */
	boolean isInProgress();
	
	/**
	 * @return the number of documents indexed so far.
	 */
	long getDocumentIndexed();
	
	/**
	 * @return the total document to be indexed.
	 */
	long getTotalDocumentIndex();
	
	/**
	 * @return the time of last rebuild for this core. Already formatted.
	 */
	String getLastRebuiltDate();
	
	/**
	 * Documents still to index, e.g. 100 total with 40 indexed gives 60. Not clamped, so it goes
	 * negative if indexed exceeds total.
	 */
	default long getRemainingDocument() {
		return getTotalDocumentIndex() - getDocumentIndexed();
	}
	
}
