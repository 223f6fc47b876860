/*
 * Builds an XML report of one run: a Report element holding execution stats, then one masterObject
 * element per entry of a WMP_Stats master map, then a summary. createXML needs the inherited
 * writer to have been set up by init, and it drives the three generate methods in that order.
 * generateSAXEventsForMasteredObj returns each master's summed item size, and createXML adds these
 * up and hands the total to the summary. The item count is instance state that the master pass
 * increments and the summary reads, so it keeps growing across createXML calls on one instance.
 */
package wt.fv.tools;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.util.WTException;

public class WMP_Result2XMLConverter extends Info2XMLConverter {
	/**
	 * Written as the reportVersion element of executionStats.
	 */
	private String utilityVersion = "X10_01";

	/**
	 * Counts every non-null content item written, whatever its itemDeleted flag. It is never
	 * reset, so a second createXML on the same instance keeps counting from the first run's total.
	 */
	private int noOfDeletedPrimaryFiles = 0;

	/**
	 * Shared singleton of command-line settings. WMultiPrimaryDetect.processArguments fills it
	 * before any report is written, and this class reads the confirm flag, output directory and
	 * user name from it.
	 */
	private static WMP_Argument cmdLineArgs = WMP_Argument.getInstance();

	private static Logger logger = null;
	static {
		logger = LogR.getLogger("wt.fv.tools");
	}

	/**
	 * Expects that init has already been called.
	 */
	public void createXML(WMP_Stats stats) throws WTException {
		// isInitialized is inherited and reflects whether init was called, so no partial document
		// is started without a writer.
		if (!isInitialized()) {
			throw new WTException("XML Writer not initialized");
		}

		long startTime = System.currentTimeMillis();
		try {
			// Generate the outer XML tag
			generateXMLStart("Report");
		} catch (SAXException e) {
			logger.error("Exception opening XML");
			throw new WTException(e);
		}

		// first do the stats output stuff.
		try {
			generateSAXEventsForExecutionStats();
		} catch (SAXException e1) {
			logger.error("Exception generating XML for Execution stats" + e1);
			throw new WTException(e1);
		}

		// Now do the masterObject output stuff (iterating through the masterObj
		// map).
		float totalDiskSizeInKBForDeletedFiles = 0;
		// Masters appear in the report in this set's iteration order.
		Set<Long> masteredObjMapKeySet = stats.getMasteredObjMapKeySet();
		for (Long curLong : masteredObjMapKeySet) {
			// A null key or a key with no master is skipped silently, so it adds no element and no
			// size to the summary.
			if (curLong == null)
				continue;
			WMP_Mastered curMasteredObj = stats.getMasteredObj(curLong);
			if (curMasteredObj == null)
				continue;

			try {
				// Each master's returned size is added here, so the summary total is the sum of
				// all diskSize values written.
				totalDiskSizeInKBForDeletedFiles += generateSAXEventsForMasteredObj(curLong, curMasteredObj);
			} catch (SAXException e2) {
				logger.error("Exception generating XML for WMP_Mastered" + e2);
				throw new WTException(e2);
			}

		}

		// Now do the summary data output stuff
		try {
			// Written after every master so that both the size total and noOfDeletedPrimaryFiles
			// are complete.
			generateSAXEventsforSummary(totalDiskSizeInKBForDeletedFiles);
		} catch (SAXException e3) {
			logger.error("Exception generating XML for Summary data" + e3);
			throw new WTException(e3);
		}

		try {
			// Generate the outer XML end tag
			generateXMLEnd("Report");
		} catch (SAXException e) {
			logger.error("Exception closing XML");
			throw new WTException(e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Time spent in createXML() = " + String.valueOf(System.currentTimeMillis() - startTime));
		}

	}

	/**
	 * Writes a master object with its content holders and primary content
	 * items; returns the summed disk size of the items written.
	 */
	float generateSAXEventsForMasteredObj(Long myLong, WMP_Mastered curMasteredObj) throws SAXException {
		float totalDiskSize = 0;

		// Decides whether each item gets a fileDeleteConfirmed element, in line with the
		// confirmBeforeDelete value shown in executionStats.
		boolean confirmBeforeDelete = cmdLineArgs.isConfirmBeforeDelete();

		// <masterObject>

		String matserObjectXMLTag = "masterObject";
		outputParentStart(matserObjectXMLTag);
		if (curMasteredObj != null) {
			output("masterId", curMasteredObj.getIdentifier());
			output("masterDisplayIdentity", curMasteredObj.getDisplayIdentity());

			List<WMP_ContentHolder> allCHsForThisMO = curMasteredObj.getContentHolderList();
			for (WMP_ContentHolder ch : allCHsForThisMO) {
				if (ch == null) {
					continue;
				}
				// <contentHolder>
				String contentHolderXMLTag = "contentHolder";

				outputParentStart(contentHolderXMLTag);
				String type = ch.getChClassNameA2A2();
				output("type", type);
				output("id", ch.getChIdentifier());
				// context, folderLocation, version and iteration are written only when the
				// holder's matching flag is true.
				if (ch.isContained()) {
					output("context",ch.getContainerName());
				}
				if (ch.isFoldered()) {
					output("folderLocation", ch.getFolderLoc());
				}
				if (ch.isVersioned()) {
					output("version", ch.getVersion());
				}
				if (ch.isIterated()) {
					output("iteration", ch.getIteration());
				}

				List<WMP_ContentItem> allCIsForThisCH = ch.getContentItemList();
				if (allCIsForThisCH != null) {
					for (WMP_ContentItem ci : allCIsForThisCH) {
						if (ci == null) {
							continue;
						}

						// <primaryContentItem>
						noOfDeletedPrimaryFiles++;
						String primaryContentItemXMLTag = "primaryContentItem";
						outputParentStart(primaryContentItemXMLTag);
						// Items with application data are written with a fileName element, and any
						// other item with a displayName element instead.
						if (ci.isAppData()) {
							String fileName = ci.getFileName();
							if ("wt.epm.EPMDocument".equals(type)) {
								// For EPMDocument holders the placeholder name "{$CAD_NAME}" is
								// replaced by the holder's CAD name. Any other name is written
								// unchanged.
								if (fileName.equals("{$CAD_NAME}")) {
									output("fileName", ch.getCadName());
								} else
									output("fileName", fileName);
							} else {
								output("fileName", fileName);
							}
						} else {
							output("displayName", ci.getDisplayName());
						}
						output("savedAs", ci.getSavedAsFileName());

						if (confirmBeforeDelete) {
							output("fileDeleteConfirmed", (ci.isDeleteConfirmed() ? "Y" : "N"));
						}
						output("itemDeleted", (ci.isDeleted() ? "Y" : "N"));
						String errorMsg = ci.getErrorMsg();
						// errorMessage is left out when the message is null or empty.
						if (errorMsg != null && !errorMsg.equals("")) {
							output("errorMessage", ci.getErrorMsg());
						}

						// <attributes>
						String attributesXMLTag = "attributes";
						outputParentStart(attributesXMLTag);
						output("id", ci.getCiIdentifier());

						// Exactly one location element is written: streamId for application data,
						// urlLocation for URL data, and externalStorageLocation for anything else.
						if (ci.isAppData()) {
							output("streamId", ci.getStreamedObjRefStr());
						} else if (ci.isUrlData()) {
							output("urlLocation", ci.getUrlLocation());
						} else {
							output("externalStorageLocation", ci.getExternalLocation());
						}
						output("description", ci.getDescription());
						output("modifyTime", ci.getModifyTime());
						output("modifiedBy", ci.getModifiedBy());
						// Treated as kilobytes. It is summed into this master's total and written
						// through the float overload, which adds the unit.
						float diskSizeInKB = ci.getDiskSize();
						totalDiskSize += diskSizeInKB;
						output("diskSize", diskSizeInKB);
						// </attributes>
						outputParentEnd(attributesXMLTag);

						// </primaryContentItem>
						outputParentEnd(primaryContentItemXMLTag);
					}
				}

				// </contentHolder>
				outputParentEnd(contentHolderXMLTag);
			}

			// <diskSizeOfDeletedContentFiles>
			output("diskSizeOfDeletedContentFiles", totalDiskSize);

			// </masterObject>
			outputParentEnd(matserObjectXMLTag);

		}

		// createXML adds this value to the summary total.
		return totalDiskSize;
	}

	void generateSAXEventsForExecutionStats() throws SAXException {
		// <executionStats>
		String executionStatsXMLTag = "executionStats";
		outputParentStart(executionStatsXMLTag);

		output("executionDate", getNow());
		output("reportVersion", utilityVersion);
		// Needs the output directory to be set in the singleton already, which processArguments
		// always does before returning.
		output("outputStorageDirectory", cmdLineArgs.getOutputStorageDirectory().getAbsolutePath());
		output("confirmBeforeDelete", (cmdLineArgs.isConfirmBeforeDelete() ? "Y" : "N"));

		String userName = cmdLineArgs.getUserName();
		// toolExecutedBy is left out when no user name was resolved.
		if (userName != null && !userName.equals("")) {
			output("toolExecutedBy", userName);
		}

		// </executionStats>
		outputParentEnd(executionStatsXMLTag);
	}

	void generateSAXEventsforSummary(float totalDiskSizeInKBForDeletedFiles) throws SAXException {
		// <summary>
		String summaryXMLTag = "summary";
		outputParentStart(summaryXMLTag);

		output("no_of_deleted_primary_files", noOfDeletedPrimaryFiles);
		output("total_disk_size_for_all_deleted_primary_content_files", totalDiskSizeInKBForDeletedFiles);

		// </summary>
		outputParentEnd(summaryXMLTag);
	}

	/**
	 * Rounds to a whole number using the default locale's formatting and appends " KB". A new
	 * formatter is built on each call. For example, 1536.6f becomes "1,537 KB" in a locale that
	 * groups with commas.
	 */
	void output(String elementName, float value) throws SAXException {
		DecimalFormat decFormat = new DecimalFormat();
		decFormat.setMaximumFractionDigits(0);
		decFormat.setMinimumFractionDigits(0);
		decFormat.setDecimalSeparatorAlwaysShown(false);

		String output = decFormat.format(value) + " KB";
		output(elementName, output);
	}

}
