/*
 * Keeps five running int tallies of update outcomes for one chunk of security label updates;
 * callers raise them through the increment methods, fold in another instance's tallies with
 * incrementAllCounts and zero them with resetAllCounts.
 */
package wt.access;

/**
 * 
 * Object to track the total number of objects that are successfully updated, raise a conflict, etc. 
 * 
 */
class SLUpdateResultCounts {

	private int successCount = 0;   // Successfully updated
	private int failureCount = 0; // Failed to update
	private int noChangeCount = 0; // Not changed
	private int ignoredCount = 0;  // Ignored
	private int dataSourceCount = 0;
	
	

	int getSuccessCount() { return successCount; }
	/**
	 * Each increment adds the value as given, so a negative value lowers the tally.
	 */
	void incrementSuccessCount(int val) { successCount += val; }
	int getFailureCount() { return failureCount; }
	public void incrementFailureCount(int val) { failureCount += val; }
	int getNoChangeCount() { return noChangeCount; }
	void incrementNoChangeCount(int val) { noChangeCount += val; }
	
	int getIgnoredCount() { return ignoredCount; }
	void incrementIgnoredCount(int val) { ignoredCount += val; }		
	int getDataSourceCount() { return dataSourceCount; }
	void incrementDataSourceCount(int val) { dataSourceCount += val; }		
	
	/**
	 * Adds all five tallies of the other instance to this one; a null argument leaves every tally
	 * unchanged. Example: success 3 plus success 2 gives 5.
	 */
	void incrementAllCounts(SLUpdateResultCounts addedResultCounts) {
		if (addedResultCounts == null) return;
		successCount += addedResultCounts.getSuccessCount();
		failureCount += addedResultCounts.getFailureCount();
		noChangeCount += addedResultCounts.getNoChangeCount();
		ignoredCount += addedResultCounts.getIgnoredCount();
		dataSourceCount += addedResultCounts.getDataSourceCount();
	}
	
	
	void resetAllCounts() {
		successCount = 0; failureCount = 0; noChangeCount = 0; ignoredCount=0; dataSourceCount = 0;
	}

}
