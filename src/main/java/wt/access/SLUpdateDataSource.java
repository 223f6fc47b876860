package wt.access;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * 
 * Abstract source of input rows for UpdateSecurityLabels. Derived classes supply the rows, validate them and 
 * create the chunks the rows are grouped into.
 * 
 */
 abstract class SLUpdateDataSource {

	protected static String RESOURCE = "com.ptc.core.security.securityResource";
	protected static Logger MS_LOGGER = LogR
			.getLogger(UpdateSecurityLabels.CLASSNAME);
	protected static Logger PERFORMANCE_LOGGER = LogR.getLogger("wt.access.UpdateSecurityLabels.performance");
	
	private Iterator<SLUpdateRow> currentSLUpdateRowsItr = null;
	private SLUpdateRow lastSLRow = null;

	protected abstract SLUpdateChunk newSLUpdateChunk(boolean allVersions);

	protected abstract SLUpdateRow getNextSLUpdateRow() throws WTException;


	protected abstract boolean validateRow(SLUpdateRow row, boolean allVersions) throws WTException;


	/**
	 * Reads up to batchSize rows; the list is empty only once the source is exhausted. Iterated
	 * rows are collected so their version counts can be fetched in one call.
	 */
	protected List<SLUpdateRow> getNextSLUpdateRowsBatch(int batchSize, boolean masterVersionCountUsed) throws WTException {
		SLUpdateRow nextSLRow = null;
		List<SLUpdateRow> newRows = new ArrayList<SLUpdateRow>(batchSize);
		Set<ObjectIdentifier> iteratedVersions = masterVersionCountUsed ? new HashSet<ObjectIdentifier>() : null;

		while (newRows.size() < batchSize &&
				(nextSLRow = getNextSLUpdateRow()) != null)  {

			newRows.add(nextSLRow);
			if (masterVersionCountUsed && nextSLRow.isIteratedObject()) iteratedVersions.add(nextSLRow.getOid());
		}
		if (masterVersionCountUsed) newRows = addMasterIdsAndVersionCounts(newRows, iteratedVersions);

		return newRows;
	}



	protected SLUpdateChunk getNextSLUpdateChunk(int chunkSize, boolean masterVersionCountUsed) throws WTException {

		SLUpdateChunk newChunk = newSLUpdateChunk(masterVersionCountUsed);

		// The first batch is read only once. After that, the row that overflowed the previous
		// chunk opens the next one.
		if (this.currentSLUpdateRowsItr == null) {
			MS_LOGGER.debug("Getting the first batch of rows from data source.");
			currentSLUpdateRowsItr = getNextSLUpdateRowsBatch(chunkSize, masterVersionCountUsed).iterator();
		}
		else if (this.lastSLRow != null) {
			MS_LOGGER.debug("Adding last row read to new chunk.");
			// This row was already validated when it was read, but it did not fit the previous
			// chunk.
			newChunk.addRow(lastSLRow);
		}

		while (true) {  // Will break out of loop if max chunk size reached or if there are no more rows.
			this.lastSLRow = null;
			if (currentSLUpdateRowsItr.hasNext()) lastSLRow = currentSLUpdateRowsItr.next();
			else {
				MS_LOGGER.debug("Getting the next batch of rows from data source.");
				currentSLUpdateRowsItr = getNextSLUpdateRowsBatch(chunkSize, masterVersionCountUsed).iterator();
				if (currentSLUpdateRowsItr.hasNext()) {
					lastSLRow =currentSLUpdateRowsItr.next();
				}
				else {
					MS_LOGGER.debug("All rows from data source have been added to chunks.");
					return newChunk;
				}
			}

			// Strip out invalid rows. Any valid rows will be added to the chunk. 
			if (! validateRow(lastSLRow,masterVersionCountUsed)) {
				// An invalid row also removes any row already in the chunk for the same master,
				// and its object count is taken back. A null master finds no row and removes
				// nothing.
				newChunk.removeRowForMasterOid(lastSLRow.getMasterOid(), true);
				continue;
			}

			// A row that is larger than chunkSize is still added to an empty chunk, so a chunk
			// never stays empty while rows remain. A row that would overflow the chunk is kept in
			// lastSLRow for the next chunk, unless in all-versions mode its master is already in the chunk.
			if ((newChunk.getTotalObjectCount() + lastSLRow.getObjectCount()) > chunkSize && !newChunk.isEmpty()
					&& !newChunk.rowMetaDataForMasterOidsContainsKey(lastSLRow.getMasterOid())) {
				if (MS_LOGGER.isDebugEnabled()) MS_LOGGER.debug("Current chunk full. currentSLUpdateRowsItr.hasNext()=" + 
						currentSLUpdateRowsItr.hasNext() + ". " + "lastSLRow=" + lastSLRow);
				break;
			}

			newChunk.addRow(lastSLRow);
		}

		return newChunk;

	} // end getNextSLUpdateChunk


	protected List<SLUpdateRow> addMasterIdsAndVersionCounts(List<SLUpdateRow> newRows,
			Set<ObjectIdentifier> iteratedVersions) 
					throws WTException {
		Map allVersionCounts = null;
		// Without iterated rows no lookup is made, and rows keep their default object count of 1.
		if (!iteratedVersions.isEmpty()) {
			long startTime = System.currentTimeMillis(); 
			allVersionCounts = AllVersionsHelper.getAllVersionCounts(iteratedVersions);
			if (PERFORMANCE_LOGGER.isDebugEnabled()) PERFORMANCE_LOGGER.debug("Total time taken for AllVersionsHelper.getAllVersionCounts call: "
					+ (System.currentTimeMillis() - startTime) + " ms.");
			for (SLUpdateRow row : newRows) {
				AllVersionsHelper.AllVersionCountsResult res = (AllVersionsHelper.AllVersionCountsResult) allVersionCounts.get(row.getOid());
				if (res != null) {
					row.setMasterOid(res.getMasterOid()); // Master OID from AllVersionsHelper will be validated when chunk is validated.
					int objCount = res.getNumberOfVersionsForMaster();
					// A count of zero or less keeps the row's existing count, so an object always
					// counts as at least itself.
					if (objCount > 0) row.setObjectCount(objCount);
				}
			}
		}
		return newRows;
	}
}
