package wt.fv.tools;

import com.ptc.windchill.enterprise.replication.server.ReplicationCollectionHelper;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.Streamed;
import wt.fc.PagingQueryResult;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTCollection;
import wt.fv.FvHelper;
import wt.fv.FvProperties;
import wt.fv.FvVault;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/*
 * 
 * A check utility is needed to find out all the files that are not uptodate
 * i.e. are waiting to be replicated or revaulted to the correct vault. This class
 * contains the code that facilitates that.
 * 
 *
 */

public class WCV_CheckUptodate implements RemoteAccess , Serializable {

	private static final long serialVersionUID = 1;

	private static final String        CLASSNAME = WCV_CheckUptodate.class.getName();
	private static Logger logger = null;

	static {
		logger = LogR.getLogger("wt.fv.tools");
	}

	/**
	 * Invokes _server_checkVaultUptodate on the method server through the lightweight service.
	 */
		
	private WCV_PerVaultStats checkVaultUptodate(FvVault vault, boolean j2eeTargetSpecified) throws WTException {

		return (WCV_PerVaultStats) LightweightServiceHelper.invoke (

				"_server_checkVaultUptodate",
				CLASSNAME,
				new Class[] {FvVault.class, Boolean.class},
				new Object[] {vault, new Boolean(j2eeTargetSpecified)});
	}

	private WCV_PerVaultStats checkReplicaVaultUptodate(ReplicaVault vault, boolean j2eeTargetSpecified) throws WTException {

		return (WCV_PerVaultStats) LightweightServiceHelper.invoke(
				
				"_server_checkReplicaVaultUptodate",
				CLASSNAME,
				new Class[] {ReplicaVault.class, Boolean.class},
				new Object[] {vault, new Boolean(j2eeTargetSpecified)});

	}

	/**
	 * Checks the given vaults and replica vaults for content pending revault or replication.
	 * If no vaults are given, the vaults are taken from the user. The statistics of each vault are
	 * added to the report summary and the XML output is generated.
	 *
	 */
	
	protected static void doCheckUptodate (Vector<FvVault> vVaultsFromGUI, Vector<ReplicaVault> vRplVaultsFromGUI, WCV_ReportSummary rs,
											String xmlFileName, String xmlLocation, boolean forceContent) throws WTException {
		Vector<FvVault> vaults = vVaultsFromGUI;
		Vector<ReplicaVault> replicaVaults = vRplVaultsFromGUI;
		
		// An empty or null selection falls back to asking the user, for file vaults and replica
		// vaults separately.
		if (vaults == null || vaults.size() == 0) {
			vaults = WCV_Util.getFvVaultsFromUser () ;
		}
		
		if (replicaVaults == null || replicaVaults.size() == 0) {
			replicaVaults = WCV_Util.getReplicaVaultsFromUser () ;
		}
		
		WCV_CheckUptodate o = new WCV_CheckUptodate();
		
		if (vaults != null && !vaults.isEmpty()) {
			for (int i = 0; i < vaults.size(); i++) {
				FvVault vault = vaults.get(i);
				
				// Vaults whose check returns null are left out of the summary.
				WCV_PerVaultStats vstats = o.checkVaultUptodate(vault, forceContent);
				if (vstats != null)
					rs.addVaultStatsToSummary(vstats, vault.getName(), vault.getSite().getName());
			}
		}
		
		if (replicaVaults != null && !replicaVaults.isEmpty()) {
			for (int i = 0; i < replicaVaults.size(); i++) {

				ReplicaVault vault = replicaVaults.get(i);

				WCV_PerVaultStats vstats = o.checkReplicaVaultUptodate(vault, forceContent);
				if (vstats != null)
					rs.addVaultStatsToSummary(vstats, vault.getName(), vault.getSite().getName());
			}
		}
		
		generateXMLOutput(rs, xmlFileName, xmlLocation, forceContent);
	}

	/**
	 * This method finds out the largest revault session id that has been set to streamed objects.
	 * 
	 * @return The largest revault session id.
	 * @throws WTException
	 */
	private static long getLargestRevaultSessionId( ) throws WTException {
		
		// Starts at 0, so with no rows or only a null MAX the result is 0 and the finder queries
		// run with session id 1.
		long largestRevaultSessionId = 0;
		
		long revaultSessionId = 0;
		
		QuerySpec spec = new QuerySpec();
		spec.setAdvancedQueryEnabled(true);
		
		ClassAttribute sid = new ClassAttribute(Streamed.class, "revaultSessionId");
	
		int m = spec.addClassList( Streamed.class , false);
		// MAX yields at most one row; the database returns it as a BigDecimal that is narrowed to
		// long.
		spec.appendSelect(SQLFunction.newSQLFunction("MAX", sid), new int[] {m}, false);

		
		QueryResult qr = PersistenceServerHelper.manager.query(spec);
		
		while (qr != null && qr.hasMoreElements()) {
			
			Object[] resultRow = (Object[]) qr.nextElement();

			if (resultRow[0] != null) {
				revaultSessionId = ((java.math.BigDecimal)resultRow[0]).longValue();
				
				if (revaultSessionId > largestRevaultSessionId)
					largestRevaultSessionId = revaultSessionId;
			}
		}
		
		return largestRevaultSessionId;
	}

	/*
	 * This method is run on the master, to find out the objects pending for revault.
	 * The following kinds of objects are checked for:
	 * - objects needed to be revaulted to the vault
	 * - objects needed to be revaulted from the vault
	 * 
	 */
	
	public static WCV_PerVaultStats _server_checkVaultUptodate(FvVault curvault, Boolean forceContent2J2EETarget) throws WTException, WTPropertyVetoException {
		WContentVerify._server_checkAdminUser();

		Vector<WCV_Info> vXMLInfo = new Vector<WCV_Info>( );
		WCV_PerVaultStats pvstats = new WCV_PerVaultStats( curvault.getName());

		// The finder queries are run with the largest revault session id plus one.
		long revaultSessionId = getLargestRevaultSessionId() + 1;
		// This product is used to generate query objects that return the Objects that need to be checked.
		 WCV_GenerateRevaultElemFinderQuery twqs = new WCV_GenerateRevaultElemFinderQuery();
		QuerySpec ss = null;
		
		WTProperties props;
		boolean forceContentToVault = false;
		
		try
		{
			// get forceContentToVault property from the server properties
			props =  WTProperties.getServerProperties ();
			// When the property is missing it defaults to false.
			forceContentToVault = props.getProperty("wt.fv.forceContentToVault", false);
		}
		catch (IOException e)
		{	
			if (logger.isDebugEnabled())
			{
				logger.debug("Exception retrieving wt.fv.forceContentToVault property", e );
			}
			throw new WTException(e, "Exception retrieving wt.fv.forceContentToVault property");
		}

		// With the property on, every content holder class is queried for items forced to this
		// single vault, and the per-vault finders below are skipped.
		if (forceContentToVault)
		{
			Enumeration enumClassNames = FvHelper.findAllContHolderClasses().elements();
			while (enumClassNames.hasMoreElements()) {
				String className = (String)enumClassNames.nextElement();

				ss = twqs.findForceToSingleVaultItems(curvault, revaultSessionId, className);
				vstatsForGivenQuery(ss, vXMLInfo, pvstats, true);
			}
		}
		else
		{
			Enumeration enumClassNames = FvHelper.findAllContHolderClasses(curvault).elements();
			while (enumClassNames.hasMoreElements()) {
				String className = (String)enumClassNames.nextElement();
	
				//Find out the items that need to be moved from PDS to this vault
				ss = twqs.findPDSToVaultItems(curvault, revaultSessionId,  className);
				vstatsForGivenQuery(ss, vXMLInfo, pvstats, false);
				
				//Find out the files that are in other vaults and need to be moved to this
				ss = twqs.findOtherVaultsToCurVaultItems(curvault, revaultSessionId, className);
				vstatsForGivenQuery(ss, vXMLInfo, pvstats, false);
			}

			// Only the vault that is default target for system objects also collects PDS content
			// of all holder classes, and only when all content goes to vaults.
			if (curvault.isDefaultTargetForSystemObjects() && FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
				//Find out the items of all content holder classes that need to be moved from PDS to this vault
				Enumeration enumClassNames2 = FvHelper.findAllContHolderClasses().elements();
				while (enumClassNames2.hasMoreElements()) {

					String className = (String)enumClassNames2.nextElement();

					ss = twqs.findPDSToTargetForSiteVault(curvault, revaultSessionId, className);
					vstatsForGivenQuery(ss, vXMLInfo, pvstats, true);
				}
			}
		}

		if (logger.isDebugEnabled()) { 
			logger.debug("Total number of rows after all revault finder methods are called = " + pvstats.getPendingRevaultFiles());
		}

		if (vXMLInfo != null && !vXMLInfo.isEmpty()) {
			pvstats.setInfos(vXMLInfo);
		}
	
		return pvstats;
	}
	
	private static void vstatsForGivenQuery(QuerySpec qs, 
											Vector<WCV_Info> vXMLInfo, WCV_PerVaultStats pvstats, boolean j2eeTargetSpecified) 
									throws WTException, WTPropertyVetoException {

		WCV_Util u = new WCV_Util();

		boolean hasMoreElements = true;
		
		QueryResult qr = null;
		
		int start = 0;

		int pageSize =  FvProperties.REVAULT_QUERY_SIZE;
		
		while (hasMoreElements) {

			// The previous result is passed back in so the paging session can be continued from
			// offset start.
			qr = u._server_executePagingQuery ( qs, pageSize, qr, start, j2eeTargetSpecified);
			
			int totalSize = ((PagingQueryResult) qr).getTotalSize();

			// Page through the results until the paging session ends or no rows are left
			if (  ((PagingQueryResult)qr).getSessionId() == 0  ||  ! qr.hasMoreElements()  || (totalSize <= 0)) {
				hasMoreElements = false;
			}
			else {
				// The offset advances by the rows just fetched; with page size 500 and 1200 rows
				// the starts are 0, 500, 1000.
				start += qr.size();
			}
			
			// Each page is processed even when it is the last one, so the final rows are always
			// counted.
			Vector<WCV_Info> vector = _server_processToRevaultResults(qr, pvstats);
			vXMLInfo.addAll(vector);
		}
	}
	
	/**
	 * This method is run to find out all the objects to be replicated to the replica vault.
	 * It uses finder methods on ReplicationCollectionHelper class to find out the items that 
	 * need to be replicated.
	 * 
	 * @param vault The replica vault to check.
	 * @return	A vault statictics object that contains the statistics.
	 *  
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	public static WCV_PerVaultStats _server_checkReplicaVaultUptodate (ReplicaVault vault, Boolean forceContent2J2EETarget) throws WTException, WTPropertyVetoException {

		WContentVerify._server_checkAdminUser();
		
		Vector<WCV_Info> vXMLInfo = new Vector<WCV_Info>( );
		
		WCV_PerVaultStats pvstats = new WCV_PerVaultStats( vault.getName());
		
		HashMap<String, WCV_BaseInfo> infos = new HashMap<String, WCV_BaseInfo>();
		long totalSize = 0;
		
		// A limit of -1 and the current time are passed to both finders, so both look at items
		// pending up to the moment of the check.
		Collection c1 = ReplicationCollectionHelper.findFromOrigContentItems(vault, -1,  System.currentTimeMillis());
		Collection c2 =  ReplicationCollectionHelper.findFromOtherRemoteVaultItems(vault, -1,  System.currentTimeMillis());
		
		// An empty collection that is not a WTCollection is passed on as null
		if (c2 != null && c2.isEmpty() && !(c2 instanceof WTCollection))
			c2 = null;

		// Nothing is reported unless the from-original collection is a WTCollection, even when c2
		// has items.
		if (c1 != null && c1 instanceof WTCollection ) {
			Set<Long> set = _server_processToReplicateResults((WTCollection) c2, (WTCollection) c1, infos);

			Iterator it = infos.keySet().iterator();

			while (it.hasNext()) {
				Object obj = it.next();
				WCV_BaseInfo info = (WCV_BaseInfo) infos.get(obj);
				if (info instanceof WCV_Info) {
					WCV_Info i = (WCV_Info) info ;
					vXMLInfo.add(i);
				}
				else {
					logger.debug(
							"Info object collection contains object that is not of type WCV_Info" +
							info);
					logger.debug("This should never happen");
				}
			}

			if (!vXMLInfo.isEmpty()) {
				// Sum up the file sizes of the ApplicationData objects of the collected streams.
				totalSize = getTotalSize(set);
			}

			if (!vXMLInfo.isEmpty()) {
				pvstats.setInfos(vXMLInfo);
				// The pending count is the number of infos, which can differ from the number of
				// distinct stream ids used for the size.
				pvstats.setPendingReplicationFiles( vXMLInfo.size());
				pvstats.setPendingReplicationSize(totalSize);
			}
			
		}

		return pvstats;
	}

	/**
	 * Given a list of IDs, this method returns the total size of all the files.
	 * 
	 * @param myList
	 * @return
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	
	protected static long getTotalSize(Set<Long> myList) throws WTException, WTPropertyVetoException {

		// Stays 0 when the set is null or empty, or when the sum query returns no row.
		BigDecimal totalSize = new BigDecimal(0);

		if (myList != null) {

			long[] iarray = new long[myList.size()];

			Iterator<Long> iter = myList.iterator();

			int i = 0;

			while (iter.hasNext()) {

				Long l = (Long) iter.next();
				iarray[i++] = l.longValue();
			}

			if (iarray.length > 0) {

				ArrayExpression ae = new ArrayExpression(iarray);

				QuerySpec qs = new QuerySpec();
				qs.setAdvancedQueryEnabled(true);
				int w = qs.appendClassList(ApplicationData.class, false);

				ClassAttribute applDataStreamIdCA = new ClassAttribute(ApplicationData.class, "streamId");
				qs.appendSelect(applDataStreamIdCA, true);	

				ClassAttribute applDataSumCA = new ClassAttribute(ApplicationData.class, "fileSize");
				qs.appendSelect(applDataSumCA, true);	

				// All ids go into one IN list; a very large set gives one very long condition.
				qs.appendWhere(new SearchCondition(applDataStreamIdCA, "IN", ae), new int[] { w });

				// DISTINCT over streamId and fileSize keeps a stream from being summed twice when
				// several rows share it.
				qs.setDistinct(true);

				QuerySpec qs2 = new QuerySpec();
				qs2.setAdvancedQueryEnabled(true);

				qs2.appendHint("PUSH_SUBQ");
				qs2.getFromClause().setAliasPrefix("B");

				//The subquery should return the rows which we are going to add on.
				int sq = qs2.appendFrom(new SubSelectExpression(qs));

				String subQColName = qs2.getFromClause().getAliasAt(sq);

				// Compute the sum of the fileSize column of the subquery
				SQLFunction sf = SQLFunction.newSQLFunction("SUM", new TableColumn(subQColName, "fileSize"));
				sf.setAdvancedQueryEnabled(true);
				qs2.appendSelect(sf, false);

				QueryResult qr2 = PersistenceServerHelper.manager.query((StatementSpec) qs2);

				if (qr2.hasMoreElements()) {

					Object[] presObject = (Object[]) qr2.nextElement();
					// SUM over zero rows is SQL NULL, so an empty subquery leaves totalSize at 0.
					if (presObject[0] != null)
						totalSize = ((BigDecimal) presObject[0]);
				}
			}
		}

		return totalSize.longValue();

	}
	

	/**
	 * Given a application object id, this method returns the ApplicationData object associated with it.
	 * 
	 * @param id
	 * @return
	 * @throws WTException
	 */

	protected static ApplicationData getApplicationDataObject(String id ) throws WTException {

		ApplicationData op = null;
		ReferenceFactory rf = new ReferenceFactory ();
			
		// The ApplicationData instance is built only to get its class name for the "class:id"
		// reference string, e.g. "wt.content.ApplicationData:1234".
		Object o = new ApplicationData();
		// Get ApplicationData object for given id.
		String cn = o.getClass().getName();
			
		String opid = cn + ":" + id;

		op = (ApplicationData) rf.getReference(opid).getObject();
		
		return op;
		
	}

	/**
	 * This method adds the number and size of the given ApplicationData objects pending for revault
	 * to the vault statistics.
	 * 
	 * @param result The ApplicationData objects
	 * @param pvstats The vault statistics
	 * @return		The updated vault statistics
	 * @throws WTException
	 */

	protected static WCV_PerVaultStats _server_processToRevaultResults (Vector<ApplicationData> result, WCV_PerVaultStats pvstats ) throws WTException {

		Vector<WCV_Info> vXMLInfo = new Vector<WCV_Info> ();
		HashMap<String, WCV_BaseInfo> map = new HashMap<String, WCV_BaseInfo>();	

		int numRows = 0;
		long tsize = 0;

		long streamId = -1;
		boolean j2eetargetSpecified = false;
		

			for (int j = 0; j < result.size(); j++) {
				ApplicationData element = (ApplicationData) result.get(j);

				if (element != null) {

					streamId = PersistenceHelper.getObjectIdentifier(element).getId(); 
					tsize += element.getFileSize();
					
					WCV_Status status = new WCV_Status();
					status.setPendingRevault(true);
					numRows += WCV_Util._getAllRefDocs(streamId, j2eetargetSpecified, map, status);
				}
			}

		// numRows sums the counts returned by _getAllRefDocs, while the size sums each
		// ApplicationData once.
		pvstats.incrementPendingRevaultFiles(numRows);
		pvstats.incrementPendingRevaultSize(tsize);
		// vXMLInfo is always a new empty vector here, so the stats' infos are replaced by an empty
		// list.
		if (vXMLInfo != null) {
			pvstats.setInfos(vXMLInfo);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Total files pending for revault from vault " + pvstats.getVaultName() + " = " + numRows );
		}
		
		return pvstats;
	}

	protected static Vector _server_processToRevaultResults (QueryResult result, WCV_PerVaultStats pvstats ) throws WTException {
		

		String applDataClassName = "wt.content.ApplicationData";
		HashMap<String, WCV_BaseInfo> map = new HashMap<String, WCV_BaseInfo>();
		
		int numRows = 0;
		long tsize = 0;

		long streamId;
		boolean j2eetargetSpecified = false;

		ReferenceFactory rf = new ReferenceFactory ();

		Object o;
		ApplicationData op = null;

		if (result != null) {

			// The file count is the row count of this page, taken before iterating, not the number
			// of referencing documents found.
			numRows = result.size();

			while (result.hasMoreElements()) {
				
				o = result.nextElement();
				Object[] o1 = (Object[]) o;

				// Each row's first column is the ApplicationData stream id, which the database
				// returns as a BigDecimal.
				streamId = ((BigDecimal) o1[0]).longValue();

				String opid = applDataClassName + ":" + streamId;
				op = (ApplicationData) rf.getReference(opid).getObject();
				
				tsize += op.getFileSize();

				WCV_Status status = new WCV_Status();
				status.setPendingRevault(true);
				
				WCV_Util._getAllRefDocs(streamId, j2eetargetSpecified, map, status);
			}
		}
		
		pvstats.incrementPendingRevaultFiles(numRows);
		pvstats.incrementPendingRevaultSize(tsize);
		
		Vector<WCV_BaseInfo> v =  new Vector<WCV_BaseInfo>(map.values());
		
		if (logger.isTraceEnabled()) {
			logger.trace("Total files pending for revault from vault " + pvstats.getVaultName() + " = " + numRows );
		}
		
		return v;
	}

	/**
	 * This method takes two collections which are collection of streams to be replicated.
	 * One collection contains streams that are supposed to be replicated from the original vault to the vault.
	 * Another collection conatins streams that the remote vault has to replicate from other vaults.
	 *  
	 * @param c2	The collection of streams that this vault has to replicate from other vaults
	 * @param c1	Collection of streams that are supposed to be replicated from the original vault to the vault
	 * @param infos	A map that is filled with the info objects of the items to replicate.
	 * @return		An Set containing the streamIds of the items being replicated. The size of this set can be used to set 
	 * 				"final" statistics for the number of files being replicated.
	 * @throws WTException
	 */
	
	protected static Set<Long> _server_processToReplicateResults (WTCollection c2, WTCollection c1, HashMap<String, WCV_BaseInfo> infos) throws WTException {

		Set<Long> allStreamIds = new HashSet<Long>();
		
		// c2 is processed first, so a stream appearing in both collections gets its info from the
		// other-vaults collection.
		if (c2 != null && !c2.isEmpty())
			addItemsToReplicate(infos, c2, allStreamIds);
		
		if (c1 != null && !c1.isEmpty()) {
			addItemsToReplicate(infos, c1, allStreamIds);
		}
		
		return allStreamIds;
	}

	
	/**
	 * This method adds the info objects of the items in the collection that are pending replication
	 * to the given map.
	 * 
	 * @param infos				The HashMap in which the info objects have to be added
	 * @param replItems			The collection of Replication items
	 * @param allStreamIds		The streamIds of the items are tracked in this set
	 */
	protected static void addItemsToReplicate(HashMap<String, WCV_BaseInfo> infos, WTCollection replItems, Set<Long> allStreamIds) throws WTException {

		int retval;
		
		if (replItems != null) {

			Iterator replIterator = replItems.persistableIterator();

			// One status object is shared by all infos created in this call.
			WCV_Status status = new WCV_Status();
			status.setPendingReplication(true);

			while (replIterator.hasNext()) {
				
				Object object = replIterator.next();

				if (object instanceof Streamed) {
				
					long streamId = -1;
					Streamed s = (Streamed) object;
					streamId = s.getStreamId();
					
					// A stream id is recorded only when _getAllRefDocs reports at least one
					// reference, so a stream with none is retried if it appears again.
					if (!allStreamIds.contains(streamId)) {
						
						retval = WCV_Util._getAllRefDocs(s, false, infos, status);
					
						if (retval > 0) {
							allStreamIds.add(streamId);
						}
					}
				}
				else if (object instanceof ReplicatedItem) {

					ReplicatedItem ai = (ReplicatedItem) object;

					long streamId = ((ReplicatedItem) object).getStreamId();

					if (!allStreamIds.contains(streamId)) {
						
						retval = WCV_Util._getAllRefDocs(ai, false, infos, status);
						
						if (retval > 0) {

							allStreamIds.add(streamId);
						}
					}
				}
			}
		}
	}

	/**
	 * Generate XML output once the report summary object is computed by the method server.
	 * 
	 * @param rs
	 * @param xmlFileName
	 * @param xmlLocation
	 * @param j2eeTargetSpecified
	 * @throws WTException
	 */
	
	protected static void generateXMLOutput (WCV_ReportSummary rs, String xmlFileName, String xmlLocation, boolean j2eeTargetSpecified) throws WTException {
		
		// The file name prefix is spelled "Tranfers" as it stands; output files and anything
		// looking for them use this spelling.
		String fileName = "ContentPendingTranfers_";
		
		WCV_Info2XMLConverter converter = new WCV_CheckUptodateInfo2XMLConverter();
		converter.init(fileName, WContentVerify.outputStorageDirectory);
		
		WCV_CheckUptodateInfo2XMLConverter converter2 = (WCV_CheckUptodateInfo2XMLConverter) converter;
		
		converter2.createXML(rs, xmlFileName, xmlLocation, j2eeTargetSpecified);
	}
}
