/*
 * Writes an XML report of content items pending revault or replication, built from a
 * WCV_ReportSummary. createXML drives the stages in a fixed order: the opening Report element, the
 * definitions block, execution stats echoing the run options, a per-site and per-vault summary
 * with totals, per-document detail only in verbose mode, then the closing element. The inherited
 * writer must be initialized first. A SAXException from any stage is logged at debug level and
 * rethrown as a WTException, so the later stages never run. Both the summary and the detail
 * sections order sites with the inherited MasterFirst comparator.
 */
package wt.fv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

import wt.util.WTException;

public class WCV_CheckUptodateInfo2XMLConverter extends WCV_Info2XMLConverter
{

	/**
	 * Entry point for the whole report; each stage has its own try block only so the debug message
	 * names the stage that failed before the exception is wrapped.
	 */
	public void createXML(WCV_ReportSummary report_summary,
			String vaulted, String replicaVaulted, boolean bVerbose)
	throws wt.util.WTException
	{
		// Precondition: the inherited XML writer must be set up before any SAX events are emitted,
		// otherwise the call fails at once without writing anything.
		if (!this.isInitialized())
		{
			throw new WTException("XML Writer not initialized");
		}
		
		// Wall-clock start time, used only for the debug timing line at the end.
		long beginTimeMS = System.currentTimeMillis();
		
		try
		{
			generateXMLStart("Report");
		}
		catch (SAXException se)
		{
			logger.debug("Exception opening XML");
			throw new WTException(se);
		}

		try
		{
			generateXMLDefns();
		}
		catch (SAXException se)
		{
			logger.debug("Exception writing definitions");
			throw new WTException(se);
		}
		
		try
		{
			generateSAXEventsForExecutionStats(vaulted, replicaVaulted, bVerbose);
		}
		catch (SAXException se)
		{
			logger.debug("Exception generating XML for Execution stats" + se);
			throw new WTException(se);
		}
		
		try
		{
			generateSAXEventsforSummary(report_summary);
		}
		catch (SAXException se)
		{
			logger.debug("Exception generating XML for Summary data" + se);
			throw new WTException(se);
		}
		
		// Document-level detail can be large, so it is written only when the verbose flag is set;
		// the same flag is also echoed in the runtime options.
		if (bVerbose)
		{
			try
			{
				generateSAXEventsForDoc(report_summary);
			}
			catch (SAXException se)
			{
				logger.debug("Exception generating XML for WCV_DocInfo" + se);
				throw new WTException(se);
			}		
		}
		try
		{
			generateXMLEnd("Report");
		}
		catch (SAXException se)
		{
			logger.debug("Exception closing XML");
			throw new WTException(se);
		}
		
		// Elapsed milliseconds cover every stage including the closing element; they are logged
		// only when debug logging is enabled.
		long endTimeMS = System.currentTimeMillis();
		if(logger.isDebugEnabled())
		{
			logger.debug("Time spent in createXML() = " + String.valueOf(endTimeMS - beginTimeMS));
		}
	}
	
	/**
	 * Fixed glossary for the two pending states reported below; the numbering is part of the
	 * literal text, not generated.
	 */
	@Override
	void generateXMLDefns() throws SAXException
	{
		outputParentStart("definitions");
		output("term", "1. Pending Revault - Content Item pending revault to target vault as per vaulting rules");
		output("term", "2. Pending Replication - Content Item pending replication to target vault as per replication rules");
		outputParentEnd("definitions");
	}
	
	/**
	 * Echoes the caller's vault lists and verbose flag back into the report, so a reader can see
	 * which options produced it.
	 */
	void generateSAXEventsForExecutionStats(String vaulted, String replicaVaulted, boolean bVerbose) throws SAXException
	{
		outputParentStart("executionStats");
		output("executionDate", getNow());
		output("reportVersion", utilityVersion);
		outputParentStart("runtimeOptions");
		
		output("vaults", vaulted);
		output("replica_vaults", replicaVaulted);
		output("verboseReport", bVerbose);
		
		outputParentEnd("runtimeOptions");
		outputParentEnd("executionStats");
	}
	
	/**
	 * Builds the summary in two passes: file counts and sizes per vault come from each vault's
	 * WCV_PerVaultStats, while the total sizes are recomputed by summing the reference file size
	 * of every info. An item pending both revault and replication counts in both totals; for
	 * example, infos of 100 and 50 bytes, the first pending both and the second only replication,
	 * give a revault total of 100 and a replication total of 150.
	 */
	void generateSAXEventsforSummary( WCV_ReportSummary report_summary) throws SAXException
	{
		long ptr_vaultSize = 0;
		long sptr_vaultSize = 0;
		long ptr_siteSize = 0;
		long sptr_siteSize = 0;
		long ptr_globalSize = 0;
		long sptr_globalSize = 0;
		
		outputParentStart("summary");
		outputParentStart("per_vault");
		Set keys_site = report_summary.getSiteNames();
		List keys_site_list = new ArrayList(keys_site);
		// Sorting a copy of the site set keeps the site order the same as in the document section.
		Collections.sort(keys_site_list, MasterFirst);
		for(String site_name: (List<String>)keys_site_list)
		{
			outputParentStart("site");
			output("name", site_name);
			Vector vault_names = report_summary.getVaultNamesForSite(site_name);
			for(String vault_name: (Vector<String>)vault_names)
			{
				outputParentStart("vault");
				output("name", vault_name);
				// The cast assumes every vault listed for a site has per-vault stats of this type.
				WCV_PerVaultStats vault_stats = (WCV_PerVaultStats)report_summary.getVaultStats(vault_name);
				long pendingRevaultFiles = vault_stats.getPendingRevaultFiles();
				long pendingRevaultSize = vault_stats.getPendingRevaultSize();
				
				// A vault with no pending revault files gets no revault elements at all, so an
				// idle vault appears as a vault element holding only its name.
				if(pendingRevaultFiles != 0)
				{
					output("filesToRevault", pendingRevaultFiles);
				
					String revaultSizeForOutput = WCV_Util.formatFileSize(pendingRevaultSize);
					output("sizeOfDataToRevault", revaultSizeForOutput);
				}
				
				long pendingReplicationFiles = vault_stats.getPendingReplicationFiles();
				long pendingReplicationSize = vault_stats.getPendingReplicationSize();
				if(pendingReplicationFiles != 0)
				{
					output("filesToReplicate", pendingReplicationFiles);
				
					String replicationSizeForOutput = WCV_Util.formatFileSize(pendingReplicationSize);
					output("sizeOfDataToReplicate", replicationSizeForOutput);
				}
				outputParentEnd("vault");
			}
			outputParentEnd("site");
		}
		outputParentEnd("per_vault");
		
		//total sizes of content pending revault and replication
		Vector<WCV_Info> infos =  report_summary.getAllInfos();
		// Sizes are summed here rather than taken from the per-vault stats, while the file counts
		// below come straight from the report summary totals.
		for(WCV_Info currInfo: infos)
		{
			WCV_ContentInfo contentInfo = currInfo.getContentInfo();
			
			if(currInfo.isPendingRevault())
			{
				ptr_globalSize += contentInfo.getRealFileSize();
			}
			if(currInfo.isPendingReplication())
			{
				sptr_globalSize += contentInfo.getRealFileSize();
			}
		}
		
		outputParentStart("total");
		long totalRevaultable = report_summary.getTotalPendingRevault();
		output("totalFilesToRevault", totalRevaultable);
		String globalRevaultSizeForOutput = WCV_Util.formatFileSize(ptr_globalSize);
		output("totalSizeOfDataToRevault", globalRevaultSizeForOutput);
		long totalReplicate = report_summary.getTotalPendingReplication();
		output("totalFilesToReplicate", totalReplicate);
		String globalReplicationSizeForOutput = WCV_Util.formatFileSize(sptr_globalSize);
		output("totalSizeOfDataToReplicate", globalReplicationSizeForOutput);
		
		outputParentEnd("total");
		outputParentEnd("summary");
	}

	/**
	 * Writes one Document element per info for every vault of every site, sites in MasterFirst
	 * order. Vaults whose info list is null are skipped.
	 */
	void generateSAXEventsForDoc(WCV_ReportSummary report_summary) throws SAXException, WTException
	{	
		Set keys = report_summary.getSiteNames();
		List keys_list = new ArrayList(keys);
		Collections.sort(keys_list, MasterFirst);
		
		Iterator iter = keys_list.iterator();
		while (iter.hasNext())
		{
			String site_name = (String)iter.next();
			Vector vault_names = report_summary.getVaultNamesForSite(site_name);
			for(String vault_name: (Vector<String>)vault_names)
			{
				Vector vault_infos = ((WCV_PerVaultStats)report_summary.getVaultStats(vault_name)).getInfos();
				if(vault_infos != null)
				{
					for(int print_index = 0; print_index < vault_infos.size(); print_index++)
					{
						WCV_Info wcvi = (WCV_Info)vault_infos.get(print_index);
						WCV_DocInfo docinfo = wcvi.getDocInfo();
						WCV_ContentInfo contentinfo = wcvi.getContentInfo();
						outputParentStart("Document");
						output("type", docinfo.getDocClassname());
						output("internal_id",new Long(docinfo.getDocId()));
						String doc_name = docinfo.getDocName();
						output("name",doc_name);
						output("number",docinfo.getDocNumber());
						output("cadname", docinfo.getDocCadName());
						
						String doc_version = null;
						// Version and iteration elements appear only for objects that carry them,
						// so their absence in the XML means the type has no such attribute, not an
						// empty value.
						if (docinfo.isDocumentVersioned())
						{
							doc_version = docinfo.getDocVersion();
							output("version", doc_version);
						}
						
						String iteration = null;
						String isLatest = null;
						if (docinfo.isDocumentIterated())
						{
							iteration = docinfo.getDocIteration();
							isLatest = new Boolean(docinfo.getDocIsLatest()).toString();
							output("iteration", iteration);
							output("isLatest", isLatest);
						}
						
						outputParentStart("modifiedBy");
						output("username", docinfo.getDoc_userFullName());
						output("email", docinfo.getDoc_userEmail());
						outputParentEnd("modifiedBy");
						
						//Content information
						if (contentinfo != null)
						{
							outputParentStart("content");
							String business_name = contentinfo.getBusinessFileName();
							// The business file name may hold the CAD-name placeholder literal; in
							// that case the document name is shown instead.
							if(business_name.equals("{$CAD_NAME}"))
							{
								business_name = doc_name;
							}
							output("name",business_name);
							// When the stream object could not be loaded, getStreamId would throw,
							// so a literal marker is written instead.
							if (contentinfo.doesStreamedExist())
							{
								output("id",contentinfo.getStreamId());
							}
							else
							{
								output("id","Not Found");
							}
							
							String this_creation_ts = getTime(contentinfo.getCreationTimeMS());
							output("uploaded",this_creation_ts);
							
							
							
							long this_actual_ts = contentinfo.getActualTimeStamp();
							// Actual timestamp and size start at -1 in WCV_ContentInfo and are
							// only set when measured, so -1 means the element is left out.
							if(this_actual_ts > -1)
							{
								String this_actual_ts_str = getTime(this_actual_ts);
								output("actualTime",this_actual_ts_str);
							}
							
							
							
							Long this_size = new Long(contentinfo.getRealFileSize());
							output("refSize",this_size);
							
							
							
							Long this_actualSize = new Long(contentinfo.getActualFileSize());
							if(this_actualSize > -1)
							{
								output("actualSize",this_actualSize);
							}
							
							
							
							// The status string packs several statuses separated by "|"; each
							// becomes its own status element, for example "A|B" yields two.
							String statusString = wcvi.getStatusString();
							if(statusString != null)
							{
								StringTokenizer status_tokenizer = new StringTokenizer(statusString, "|");
								while (status_tokenizer.hasMoreTokens())
								{
									String thisToken = status_tokenizer.nextToken();
									output("status",thisToken);
								}
							}
							
							// A null vault name is written back into the content info as
							// "DataBase", so the shared object keeps this value after the report
							// is written.
							if(contentinfo.vaultName == null)
							{
								contentinfo.vaultName = "DataBase";
							}					
							// The target is the vault this info is listed under, so the line reads
							// as a move from the current location into that vault.
							output("toBeMoved", "From " + contentinfo.vaultName + " to " + vault_name);
							outputParentEnd("content");
						}
						outputParentEnd("Document");
					}
				}
			}
		}
	}
}
