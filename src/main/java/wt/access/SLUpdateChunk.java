package wt.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeList;

import wt.conflict.ConflictType;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

/**
 * 
 * Base class for a chunk of input rows that are processed together. The reporting methods do nothing by default 
 * and may be overridden by derived classes. 
 * 
 */
 abstract class SLUpdateChunk {


	/**
	 * Rows in the order they were added. When all versions are processed, one row stands for a
	 * whole master, so later rows for the same master are merged into it rather than added.
	 */
	private ArrayList<SLUpdateRow> rowData = null;
	/**
	 * Only the oid of the row that was added first is indexed here. Oids of rows merged into an
	 * existing row are recorded in the master metadata instead.
	 */
	private HashMap<ObjectIdentifier, SLUpdateRow> rowsByOid = new HashMap<ObjectIdentifier, SLUpdateRow>();
	private HashMap<ObjectIdentifier, MasteredRowMetaData> rowMetaDataForMasterOids = new HashMap<ObjectIdentifier, MasteredRowMetaData>();
	/**
	 * Filled through addVersionOid during processing and dropped by clearProcessingData. Lookups
	 * by version oid only fall back to the master after it has been filled.
	 */
	private HashMap<ObjectIdentifier,ObjectIdentifier> versionOidToMasterOid = new HashMap<ObjectIdentifier, ObjectIdentifier>();
	private final boolean allVersions;							
	private WTHashSet objectsToUpdate = null;
	private WTKeyedMap newSLValues = null;
	private WTKeyedMap existingSLValues = null;	
	/**
	 * Sum of getObjectCount() over the rows added. Merged rows add nothing, and rows removed
	 * through removeRow alone are not subtracted.
	 */
	private int totalObjectCount = 0;
	private SLUpdateResultCounts resultsCounter = new SLUpdateResultCounts();
	private ArrayList<AttributeList> reportOutput = new ArrayList<AttributeList>();


	SLUpdateChunk(boolean allVersions) {		
		this.allVersions = allVersions;
		this.rowData = new ArrayList<SLUpdateRow>();
	}


	/**
	 * Clears the processing data and the rows. This restores a fresh empty state. 
	 *
	 */
	protected void reset() {
		// rowsByOid and the master metadata are replaced here but versionOidToMasterOid is not,
		// because clearProcessingData already replaces it.
		clearProcessingData();
		this.rowData = new ArrayList<SLUpdateRow>();
		this.rowMetaDataForMasterOids = new HashMap<ObjectIdentifier, MasteredRowMetaData>();
		this.rowsByOid = new HashMap<ObjectIdentifier, SLUpdateRow>();		
	}

	ArrayList<SLUpdateRow> getRowData() { return rowData; }

	ArrayList<AttributeList> getReportOutput() {return reportOutput;}
	void addReportOutput(AttributeList attList) { this.reportOutput.add(attList); }



	int getRowCount() { return rowData.size(); }
	Iterator<SLUpdateRow> getRowIterator() { return rowData.iterator(); }
	int getTotalObjectCount() { return totalObjectCount; }
	boolean isEmpty() { return rowData.isEmpty(); }
	boolean isAllVersions() { return this.allVersions; }

	int getRowMetaDataForMasterOidsSize() { return rowMetaDataForMasterOids.size(); }
	boolean rowMetaDataForMasterOidsContainsKey(ObjectIdentifier masterOid) { return rowMetaDataForMasterOids.containsKey(masterOid); }

	boolean isOidFromInputDataSource(ObjectIdentifier oid) {
		boolean isFromInputData = (getRowForOid(oid) != null);

		// With all versions, an oid also counts as input when it was merged into the row of its
		// master. That can only be found once addVersionOid has mapped it to that master.
		if (!isFromInputData && allVersions) {
			MasteredRowMetaData masteredRowMetaData = rowMetaDataForMasterOids.get(versionOidToMasterOid.get(oid));
			if (masteredRowMetaData != null) isFromInputData = masteredRowMetaData.isDataSourceOidIdForMaster(oid.getId());
		}
		return isFromInputData;
	}


	SLUpdateRow getRow(int i) { return rowData.get(i); }

	SLUpdateRow getRowForOid(ObjectIdentifier oid) {
		return rowsByOid.get(oid);
	}

	SLUpdateRow getRowForMasterOid(ObjectIdentifier masterOid) {
		SLUpdateRow row = null;
		MasteredRowMetaData masteredRowMetaData = rowMetaDataForMasterOids.get(masterOid);
		if (masteredRowMetaData != null) row = masteredRowMetaData.getRowForMaster();
		return row;
	}

	void addRow(SLUpdateRow row) {
		SLUpdateRow existingRow = null;
		// The master key is used only in all-versions mode, and only when a master oid was set on
		// the row. Otherwise rows are keyed by their own oid.
		ObjectIdentifier masterOid = allVersions ? row.getMasterOid() : null;
		if (masterOid != null) {
			existingRow = getRowForMasterOid(masterOid);
		}
		else {
			existingRow = getRowForOid(row.getOid());			
		}         

		if ((existingRow != null)) {
			// If row exists, just update the existing row.
			existingRow.combineLabelValues(row);
			// The merged row's oid is recorded so that isOidFromInputDataSource still knows it
			// came from the input. The row itself is not indexed in rowsByOid.
			if (masterOid != null) rowMetaDataForMasterOids.get(masterOid).addDataSourceOidIdForMaster(row.getOid().getId());
		} else {
			rowData.add(row);

			rowsByOid.put(row.getOid(), row);

			if (masterOid != null) rowMetaDataForMasterOids.put(masterOid, new MasteredRowMetaData(row, row.getOid().getId()));
			// Counted only for a new row. For example, three input rows of one master with 5
			// versions add 5, not 15.
			totalObjectCount += row.getObjectCount();
		}
	}


	void removeRow(SLUpdateRow row) {
		rowData.remove(row);
		// The master entry is removed before rowsByOid. totalObjectCount is left as it is, so
		// callers must adjust it themselves.
		if (allVersions && row.getMasterOid() != null) rowMetaDataForMasterOids.remove(row.getMasterOid());
		rowsByOid.remove(row.getOid());

	}


	void removeRowForMasterOid(ObjectIdentifier masterOid, boolean adjustChunkSize) {
		SLUpdateRow rowToRemove = getRowForMasterOid(masterOid);
		if (rowToRemove != null) {
			int objCount = rowToRemove.getObjectCount();
			removeRow(rowToRemove);
			// When adjustChunkSize is false the count stays, and the removed row's objects still
			// take up space in the chunk.
			if (adjustChunkSize) totalObjectCount -= objCount;
		}
	}

	WTHashSet getObjectsToUpdate() {return objectsToUpdate; }
	void setObjectsToUpdate(WTHashSet objectsToUpdate) { this.objectsToUpdate = objectsToUpdate; }
	WTKeyedMap getExistingSLValues() { return existingSLValues; }
	void setExistingSLValues(WTKeyedMap existingSLValues) { this.existingSLValues= existingSLValues; }
	WTKeyedMap getNewSLValues() { return newSLValues; }
	void setNewSLValues(WTKeyedMap newSLValues) { this.newSLValues = newSLValues; }


	/**
	 * Clear the current processing data, without changing the original data rows.
	 */
	void clearProcessingData() {
		setObjectsToUpdate((WTHashSet)null);
		setExistingSLValues((WTKeyedHashMap)null);
		setNewSLValues((WTKeyedHashMap)null);
		versionOidToMasterOid = new HashMap<ObjectIdentifier, ObjectIdentifier>();
		clearSummaryCounts();
		reportOutput.clear();

	}


	void clearSummaryCounts() {
		resultsCounter.resetAllCounts();
	}

	/*
	 * Records which master a version object belongs to. 
	 * 
	 * @param versionOid
	 * @param masterOid
	 */
	void addVersionOid(ObjectIdentifier versionOid, ObjectIdentifier masterOid) {
		versionOidToMasterOid.put(versionOid, masterOid);		
	}

	SLUpdateRow getRowForVersionOid(ObjectIdentifier versionOid) {
		SLUpdateRow row = getRowForOid(versionOid);
		if ((row == null) && allVersions) {
			// If the version oid is not mapped, get returns null and the master lookup then finds
			// no row.
			row = getRowForMasterOid(versionOidToMasterOid.get(versionOid));
		}
		return row;
	}

	/**
	 * Splitting a chunk is not supported by default.
	 */

	SLUpdateChunk divideChunk() throws WTException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	// Returns the objects to update that belong to the given row.
	WTHashSet getObjectsForRow(SLUpdateRow row) throws WTException {
		WTHashSet resultSet = new WTHashSet();
		// Requires setObjectsToUpdate to have been called with a non-null set. After
		// clearProcessingData this throws a NullPointerException.
		for (Iterator iterChanged = getObjectsToUpdate().persistableIterator(); iterChanged.hasNext();) {
			Persistable changedObj = (Persistable)iterChanged.next();
			// Compared by row.equals, so each changed object belongs to at most one row. Objects
			// whose row cannot be found are skipped.
			if (row.equals(getRowForVersionOid(changedObj.getPersistInfo().getObjectIdentifier()))) {
				resultSet.add(changedObj);
			}
		}
		return resultSet;
	}

	SLUpdateResultCounts getResultsCounter() {return resultsCounter; }
	int getSuccessCount() {return resultsCounter.getSuccessCount(); }
	void incrementSuccessCount(int val) {resultsCounter.incrementSuccessCount(val); }
	int getFailureCount() { return resultsCounter.getFailureCount(); }
	void incrementFailureCount(int val) {resultsCounter.incrementFailureCount(val); }
	int getNoChangeCount() {return resultsCounter.getNoChangeCount(); }
	void incrementNoChangeCount(int val) {resultsCounter.incrementNoChangeCount(val); }
	int getIgnoredCount() {return resultsCounter.getIgnoredCount(); }
	void incrementIgnoredCount(int val) {resultsCounter.incrementIgnoredCount(val); }

	/**
	 * Reports disabled labels for an object. Does nothing by default.
	 * 
	 * @param p -- The persistable. 
	 * @param labelName -- Name of label. 
	 * @param labelValue -- Value of label.
	 */
	void addDisabledLabelsToReport(Persistable p, String labelName, String labelValue) {};

	/**
	 * Reports an object without changes. Does nothing by default. 
	 * 
	 * @param flagName
	 * @param labels
	 */
	void addNoChangesToReport(Persistable p, String flagName, Map<String, String> labels) throws WTException {};

	void reportFailures(WTHashSet objects) throws WTException {};

	void reportAllSucceeded() throws WTException {};


	/**
	 * Reports an object that does not exist. Does nothing by default. 
	 * @param oid
	 * @param objectType
	 * @param objectName
	 */
	void addObjectDoesNotExistToReport(ObjectIdentifier oid, String objectType, String objectName) {};


	/**
	 * Records a conflict for the given objects. Does nothing by default.
	 * @param conflictType
	 * @param conflictedObjects
	 */
	void addConflict(ConflictType conflictType, WTCollection conflictedObjects) throws WTException {};

	/**
	 * Records the updated objects. Does nothing by default.  
	 * @param oidsUpdated
	 */
	void addUpdatedObjects(WTCollection oidsUpdated) {}; 


	/**
	 * The row for a master and the ids of the data source oids combined into it.
	 */
	private static final class MasteredRowMetaData {
		private SLUpdateRow rowForMaster = null;
		private Set<Long>dataSourceOidIdsForMaster = new HashSet<Long>();

		/**
		 * The first data source oid id is recorded together with the row, so the row's own oid
		 * counts as input.
		 */
		MasteredRowMetaData (SLUpdateRow rowForMaster, Long dataSourceOidIdForMaster) {
			setRowForMaster(rowForMaster);
			addDataSourceOidIdForMaster(dataSourceOidIdForMaster);
		}




		SLUpdateRow getRowForMaster() { return rowForMaster; }
		void setRowForMaster(SLUpdateRow rowForMaster) { this. rowForMaster = rowForMaster; }

		/**
		 * Null ids are ignored, so a row without an id does not add a null entry to the set.
		 */
		void addDataSourceOidIdForMaster(Long oidId) { if (oidId != null) dataSourceOidIdsForMaster.add(oidId); }		
		boolean isDataSourceOidIdForMaster(Long oidId) {return dataSourceOidIdsForMaster.contains(oidId); }
	}
}
