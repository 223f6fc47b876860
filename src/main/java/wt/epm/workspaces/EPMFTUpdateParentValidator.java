/*
 * Checks the family tables touched by a set of dependency links for consistency between generators
 * and their instances, and renames cell child names to the CAD names of the replacement masters.
 * validate() indexes the links by id, queries which family-table cells of which instances belong
 * to those links, and then works out, per document, the components whose links have no cell. It
 * then walks each family table from its top generator down through nested generators, comparing
 * the generator's cells with its instances' cells and member links. Each problem becomes an
 * EPMErrorElement in the shared conflict collection, and every renamed cell is returned. The
 * constructor's maps are read without null checks for every generator, instance and replacement
 * key reached.
 */
package wt.epm.workspaces;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.query.Query;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Works over one link class and one column class at a time; T must be both a persisted link and a
 * dependency link so role B ids and cell matching both work.
 */
class EPMFTUpdateParentValidator<T extends ObjectToObjectLink & EPMDependencyLink> 
{
	/**
	 * Maps each generator id to its instance ids; generators that are instances of another
	 * generator also appear as keys here.
	 */
	private Map<Long,Set<Long>> genID2InstIDs = null;
	private String columnClassName = null;
	private String linkClassName = null;
	/**
	 * Receives error elements; owned by the caller, this class only adds to it.
	 */
	private Collection conflictCollection = null;
	/**
	 * Keyed by "instanceId|componentId" strings, each value being a ReplaceObjectInfo (see
	 * getReplacementObject).
	 */
	private Map replaceLookup = null;
	/**
	 * Every cell whose child name was rewritten; a field rather than a local, so a second
	 * validate() call also returns the cells from the first.
	 */
	private WTCollection modifedDepCells = new WTHashSet();
	/**
	 * Document id to child component id (the link's role B id) to the links between them.
	 */
	private Map<Long,Map<Long,Set<T>>> parentVsChildVsLinks = null;
	/**
	 * Family table id to its top generator id; the values seed the walk in
	 * validateFTInformationForLink.
	 */
	private Map<Long, Long> ftid2TopGenID = null;
	private Map<Long, EPMDocument> id2Doc = null;
	
	/**
	 * Resource bundle name paired with every error key added to the conflicts.
	 */
	private final static String EPMRESOURCE = "wt.epm.util.EPMResource";

	final static private EPMLogger logger = EPMLogger.getLogger(EPMFTUpdateParentValidator.class);
	
	/**
	 * Keeps references to the caller's maps as given; nothing is copied or checked here.
	 */
	EPMFTUpdateParentValidator(String linkClsName, String columnClsName, Map replLkup, Collection confCollection, 
			Map<Long,Map<Long,Set<T>>> parentVSChildVSLink, Map<Long, Long> ftid2TopGenID, Map<Long, Set<Long>> genVsInsts, Map<Long, EPMDocument> craIdVsDoc)
	{
		parentVsChildVsLinks = parentVSChildVSLink;
		conflictCollection = confCollection;
		replaceLookup = replLkup;
		this.ftid2TopGenID = ftid2TopGenID;
		id2Doc = craIdVsDoc;
		this.ftid2TopGenID = ftid2TopGenID;
		linkClassName = linkClsName;
		columnClassName = columnClsName;
		genID2InstIDs = genVsInsts;
	}
	
	/**
	 * Order matters: the cell query fills the maps that processLinkColumnInfo extends, and both
	 * must finish before the family-table walk reads them.
	 */
	WTCollection validate() throws WTException
	{
		Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink = new HashMap<Long,Map<Long, FTCellInfo>>();
		Map<Long, Set<Long>> doc2Columns = new HashMap<Long, Set<Long>>();
		Map<Long,Set<Long>> doc2childMasterLinks = new HashMap<Long,Set<Long>>();
		Map<Long,Integer> columnVsColumnTypeLink = new HashMap<Long,Integer>();
		Map<Long,T> id2Link = addLinks(parentVsChildVsLinks);

		if(logger.isTraceEnabled())
			logger.trace(" id2Link = " + id2Link);

		// Fills doc2Columns with the link ids covered by a cell, doc2col2cellLink with the cell
		// and link per column, and the column types.
		getLinkColumInfo(linkClassName,columnClassName,id2Link,doc2Columns,doc2col2cellLink,columnVsColumnTypeLink);
		// Adds type-8 column links to doc2Columns, then fills doc2childMasterLinks with the
		// component ids of each document's links that have no cell.
		processLinkColumnInfo(doc2col2cellLink,parentVsChildVsLinks,doc2childMasterLinks,doc2Columns,columnVsColumnTypeLink,id2Link);

		if(logger.isTraceEnabled())
			logger.trace("doc2col2cellLink  = " + doc2col2cellLink + "  parentVsChildVsLinks  =  " + parentVsChildVsLinks + "  doc2childMasterLinks =  " + doc2childMasterLinks + "  docIDToCellLinks = " + doc2Columns +  ",  columnVsColumnTypeLink = " + columnVsColumnTypeLink);

		// doc2childMasterLinks goes in as the per-document set of components reachable by member
		// link only.
		validateFTInformationForLink(doc2col2cellLink,doc2childMasterLinks);
		
		if(logger.isTraceEnabled())
			logger.trace(" modifedDepCells Size = " + modifedDepCells.size());
		
		return modifedDepCells;		
	}
	
	/**
	 * Builds one query per call and returns its rows as maps keyed by the containing instance id.
	 */
	private void getLinkColumInfo(String linkClassName,String columnClassName, Map<Long,T> id2Link, Map<Long,Set<Long>> docIDToCellLinks,
			Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink, Map<Long,Integer> columnVsColumnTypeLink) throws WTException
	{
		// With no link ids no row can match the final condition, so the query is skipped.
		if(id2Link.isEmpty())
			return;

		StringBuilder query = new StringBuilder();
		query.append("select ci.roleAObjectRef.key.id, cell, column.id,column.columnType , l.id");
		query.append(" from wt.epm.structure.EPMContainedIn ci, ");
		query.append(linkClassName).append(" l, ");
		query.append(" wt.epm.familytable.EPMFamilyTableCellDependency cell , ");
		query.append(columnClassName).append(" column");
		query.append(" where ci.roleAObjectRef.key.id in (:allInstances)" );
		query.append(" and ci.roleBObjectRef.key.id in (:ftIds)");
		query.append("and cell.containerReference.key.id = ci.id ");
		query.append("and cell.columnReference.key.classname= column.thePersistInfo.theObjectIdentifier.classname");
		query.append(" and cell.columnReference.key.id = column.id ");
		// Ties a cell to a link by unique id and requires the link's parent to be the same
		// instance that holds the cell.
		query.append("and cell.uniqueId = l.uniqueNDId");
		query.append(" and l.roleAObjectRef.key.id = ci.roleAObjectRef.key.id  ");
		query.append("and l.id in (:links)");
		
		
		Query cellQry = new Query(query.toString());
		cellQry.setUseAuthorization(false);
		// Each IN list is bound as one long array wrapped in an Object array.
		long[] insIds = getIdArray(id2Doc.keySet());
		cellQry.setParam("allInstances",new Object[]{insIds});
		long[] ftIds = getIdArray(ftid2TopGenID.keySet());
		cellQry.setParam("ftIds",new Object[]{ftIds});
		long[] linkIds = getIdArray(id2Link.keySet());
		cellQry.setParam("links",new Object[]{linkIds});
		
		QuerySpec qs = cellQry.prepareQuerySpec();
		if( logger.isDebugEnabled() )
		{
			logger.debug("Query for collecting columns created for the link  = " + qs);
		}
		long startTime = logger.starttiming("Query for collecting columns created for the link started  ");
		QueryResult qr = PersistenceHelper.manager.find(qs);
		logger.elapsedTime("Time required for collecting columns created for the link ",startTime);

		if(qr.size() == 0 || qr == null)
			return;

		while(qr.hasMoreElements())
		{
			// Row layout follows the select list: instance id, cell, column id, column type, link
			// id.
			Object[] row = (Object[])qr.nextElement();
			long leftInsId = ((Number)row[0]).longValue();
			EPMFamilyTableCellDependency cell = (EPMFamilyTableCellDependency) row[1];
			long columnId = ((Number)row[2]).longValue();
			int columnType = ((Number)row[3]).intValue();
			long linkId = ((Number)row[4]).longValue();

			Map<Long,FTCellInfo> col2cell = doc2col2cellLink.get(leftInsId);
			if(col2cell == null)
			{
				col2cell = new HashMap<Long,FTCellInfo>();
				doc2col2cellLink.put(leftInsId,col2cell);
			}

			T link = id2Link.get(linkId);
			// A second row for the same document and column replaces the first.
			col2cell.put(columnId,new FTCellInfo(cell,link));
			columnVsColumnTypeLink.put(columnId,columnType);

			// Every document that gets a column map here also gets a link set, which
			// processLinkColumnInfo relies on without a null check.
			Set<Long> cellLinks = docIDToCellLinks.get(leftInsId);
			if(cellLinks == null)
			{
				cellLinks = new HashSet<Long>();
				docIDToCellLinks.put(leftInsId,cellLinks);
			}
			cellLinks.add(linkId);
		}
	}
	
	/**
	 * Flattens the nested map into link id to link; a link listed under several parents or
	 * children is kept once.
	 */
	private Map<Long,T> addLinks(Map<Long,Map<Long,Set<T>>> parentVsChildVsLinks)
	{
		Map<Long,T> id2Link = new HashMap<Long,T>();
		Iterator<Map.Entry<Long,Map<Long,Set<T>>>> i = parentVsChildVsLinks.entrySet().iterator();
		while(i.hasNext())
		{
			Long docID = i.next().getKey();
			Map<Long,Set<T>> children = (Map<Long,Set<T>>)parentVsChildVsLinks.get(docID);
			if(children != null)
			{
				for(Iterator<Map.Entry<Long,Set<T>>> j = children.entrySet().iterator(); j.hasNext();)
				{
					Entry<Long, Set<T>> spec = j.next();
					for(Object o : (Set<T>)spec.getValue())
					{
						T link = (T)o;
						id2Link.put(PersistenceHelper.getObjectIdentifier(link).getId(),link);
					}
				}
			}
		}

		return id2Link;
	}
	
	/**
	 * Copies the set into a primitive array in the set's iteration order, for the query
	 * parameters.
	 */
	private long[] getIdArray(Set<Long> s)
	{
		long[] ret = new long[s.size()];
		int i = 0;
		for(Iterator<Long> j = s.iterator(); j.hasNext();)
		{
			Long id = (Long)j.next();
			ret[i] = id.longValue();
			i++;
		}
		return ret;
	}
	
	
	/**
	 * Extends the covered-link sets for type-8 columns, then derives the member-link-only
	 * components.
	 */
	private void processLinkColumnInfo(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink,Map<Long, Map<Long,Set<T>>> parentVsChildVsLinks,
			Map<Long,Set<Long>> doc2childMasterLinks,Map<Long,Set<Long>> docIDToCellLinks,	
			Map<Long,Integer> columnVsColumnTypeLink,Map<Long,T> id2Link)  throws WTException
	{
		Iterator<Map.Entry<Long,Map<Long, FTCellInfo>>> i = doc2col2cellLink.entrySet().iterator();
		while(i.hasNext())
		{
			Entry<Long, Map<Long, FTCellInfo>> spec = i.next();
			Long docId = (Long)spec.getKey();
			Map<Long,FTCellInfo> col2cell = doc2col2cellLink.get(docId);
			Set<Long> columns = col2cell.keySet();
			Map<Long,Set<T>> chidlLinksOfDoc = (Map<Long,Set<T>>)parentVsChildVsLinks.get(docId);

			// Groups this document's columns by the component their link points to, so type-8
			// columns can see their sibling columns.
			Map<Long,Set<Long>> componentVScolumn = new HashMap<Long,Set<Long>>();
			for(Iterator<Long> j = columns.iterator(); j.hasNext();)
			{
				Long colId = j.next();
				FTCellInfo info = col2cell.get(colId);
				Long compId = info.getRoleBObjectId();
				Set<Long> componentRelColumns = componentVScolumn.get(compId);
				if(componentRelColumns == null)
				{
					componentRelColumns = new HashSet<Long>();
					componentVScolumn.put(compId,componentRelColumns);
				}
				componentRelColumns.add(colId);
			}

			for(Iterator<Long> j = columns.iterator(); j.hasNext();)
			{
				Long colId = j.next();
				int colType = columnVsColumnTypeLink.get(colId).intValue();
				// columns of type 8 take over the component's links not covered by other columns
				if(colType == 8)
				{
					FTCellInfo cellInfo = col2cell.get(colId);
					Long compId = cellInfo.getRoleBObjectId();

					// Copies are taken so the removals below leave componentVScolumn and the
					// caller's link sets unchanged.
					Set<Long> componentRelColumns = new HashSet<Long>(componentVScolumn.get(compId));
					Set<T> links = new HashSet<T>(chidlLinksOfDoc.get(compId));
					Set<Long> linksToAdd = new HashSet<Long>();

					for(Iterator<T> iterator = links.iterator(); iterator.hasNext();)
					{
						T link = iterator.next();
						linksToAdd.add(PersistenceHelper.getObjectIdentifier(link).getId());
					}

					// Example: component C has links L1, L2, L3; type-8 column A holds L1 and
					// column B holds L2; linksToAdd becomes {L1, L2, L3} minus {L2}, so L1 and L3
					// count as covered.
					if(componentRelColumns.size() > 1)
					{
						componentRelColumns.remove(colId);
						for(Long id : componentRelColumns)
						{
							FTCellInfo info = col2cell.get(id);
							T link = info.getLink();
							Long linkId = PersistenceHelper.getObjectIdentifier(link).getId();
							linksToAdd.remove(linkId);
						}
					}
					Set<Long> cellLinks = docIDToCellLinks.get(docId);
					if(!linksToAdd.isEmpty())
						cellLinks.addAll(linksToAdd);
				}
			}
		}
		
		collectLinksForComponentNotAddedASColumn(parentVsChildVsLinks,doc2childMasterLinks,docIDToCellLinks,id2Link);
		
	}

	/**
	 * For every document, the second map receives the role B ids of links absent from the third
	 * map; validate passes its cell-covered link sets third, so what is collected are components
	 * reached only by links without a cell.
	 */
	private void collectLinksForComponentNotAddedASColumn(Map<Long, Map<Long, Set<T>>> parentVsChildVsLinks, Map<Long, Set<Long>> docIDToCellLinks,
			Map<Long, Set<Long>> doc2childMasterLinks, Map<Long, T> id2Link)
	{
		for(Iterator<Map.Entry<Long,Map<Long,Set<T>>>> i = parentVsChildVsLinks.entrySet().iterator(); i.hasNext();)
		{
			Entry<Long, Map<Long, Set<T>>> spec = i.next();
			Long docId = spec.getKey();
			Set<Long> linsOfDoc = new HashSet<Long>();
			Map<Long,Set<T>> chidlToLinkMap =  parentVsChildVsLinks.get(docId);
			Set<Long> childKeys = chidlToLinkMap.keySet();
			for(Iterator<Long> j = childKeys.iterator(); j.hasNext();)
			{	
				Long childId = j.next();
				Set<T> links = chidlToLinkMap.get(childId);
				for(Object o : links)
				{
					T link = (T)o;
					Long linkId = PersistenceHelper.getObjectIdentifier(link).getId();
					linsOfDoc.add(linkId);
				}
			}
			
			// Documents with no cell-covered links keep all their links in the set.
			Set<Long> links = doc2childMasterLinks.get(docId);
			if(links != null)
			{
				linsOfDoc.removeAll(doc2childMasterLinks.get(docId));
			}
			
			for(Iterator<Long> j = linsOfDoc.iterator(); j.hasNext();)
			{
				Long linkId = j.next();
				T link  = id2Link.get(linkId);
				// Stores the component id, not the link id, so later lookups compare against role
				// B ids.
				ObjectReference objRef = link.getRoleBObjectRef();
				ObjectIdentifier oid = (ObjectIdentifier)objRef.getKey();
				Long componentId = oid.getId();
				
				Set<Long> ids = (Set<Long>)docIDToCellLinks.get(docId);
				if(ids == null)
				{
					ids = new HashSet<Long>();
					docIDToCellLinks.put(docId,ids);
				}
				ids.add(componentId);
			}
		}

	}
	
	/**
	 * Walks each family table breadth first from its top generator, checking every generator
	 * reached against its instances.
	 */
	private void validateFTInformationForLink(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink,Map<Long,Set<Long>> docIDToCellLinks) throws WTException
	{
		if(doc2col2cellLink.isEmpty() && docIDToCellLinks.isEmpty())
			return;

		// Nested generators: documents that have instances but are not a top generator of any
		// family table.
		Collection<Long> keys = ftid2TopGenID.values();
		Collection<Long> validDocIden = new HashSet<Long>();
		validDocIden.addAll(genID2InstIDs.keySet());
		validDocIden.removeAll(keys);

		Set<Long> keys1 = ftid2TopGenID.keySet();
		for(Iterator<Long> j = keys1.iterator(); j.hasNext();)
		{
			Long ftId = j.next();
			// Only instances that are themselves generators are queued, so plain instances are
			// checked once, through their generator.
			Deque<Long> genIds = new ArrayDeque<Long>();
			genIds.add(ftid2TopGenID.get(ftId));

			while(!genIds.isEmpty())
			{
				Long genDocId = genIds.getFirst();
				Set<Long> instanceDoc = genID2InstIDs.get(genDocId);
				WTCollection clsDoc = new WTHashSet();
				for(Iterator<Long> k = instanceDoc.iterator(); k.hasNext();)
				{
					Long id = k.next();
					clsDoc.add(id2Doc.get(id));

					if(validDocIden.contains(id))
					{
						genIds.add(id);
					}
				}
				// The error group holds the generator and all its direct instances, so each
				// message points at the whole level.
				clsDoc.add(id2Doc.get(genDocId));

				Map<Long,FTCellInfo> col2CellInfo = doc2col2cellLink.get(genDocId);
			
				if(col2CellInfo != null)
				{
					processFTMemberWithColumn(doc2col2cellLink,docIDToCellLinks,validDocIden,genDocId,instanceDoc,clsDoc,col2CellInfo);
				}
				else
				{
					processFTMemberWithoutColumn(doc2col2cellLink,genDocId,clsDoc);
				}

				// Runs for every generator, with or without cells, over the components it reaches
				// only by member link.
				hasColumnOrMemberLink(doc2col2cellLink, docIDToCellLinks, genDocId, clsDoc);
				// remove() drops the first occurrence, which is the head read by getFirst above.
				genIds.remove(genDocId);
			}
		}
	}
	
	/**
	 * The generator has no cells, so any instance cell not defined on that instance is flagged;
	 * one error at most per generator.
	 */
	private void processFTMemberWithoutColumn(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink, Long genDocId, WTCollection clsDoc)
	{
		Set<Long> instances = genID2InstIDs.get(genDocId);
		for(Iterator<Long> i = instances.iterator(); i.hasNext();)
		{
			Long insId = i.next();
			Map<Long,FTCellInfo> col2Col2CellInfo = doc2col2cellLink.get(insId);
			if(col2Col2CellInfo != null)
			{
				Set<Map.Entry<Long,FTCellInfo>> specs = col2Col2CellInfo.entrySet();
				for(Iterator<Map.Entry<Long,FTCellInfo>> j = specs.iterator(); j.hasNext();)
				{
					Entry<Long, FTCellInfo> spec = j.next();
					FTCellInfo ftCellInfo = spec.getValue();
					if(!ftCellInfo.getIsDefine())
					{
						addErrorMessage(clsDoc, EPMRESOURCE, EPMResource.FAMILY_TABLE_INCOMPLETE);
						return;
					}
				}
			}
		}
		
	}

	/**
	 * Checks each generator column against the instances, then flags instance cells that are
	 * inherited but match no generator column; that second check adds one error at most.
	 */
	private void processFTMemberWithColumn(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink,Map<Long,Set<Long>> docIDToCellLinks,Collection<Long> validDocIden,
			Long genDocId, Set<Long> instances, WTCollection clsDoc, Map<Long,FTCellInfo> col2CellInfo ) throws WTException
	{
		Set<Long> columns = col2CellInfo.keySet();
		for(Iterator<Map.Entry<Long, FTCellInfo>> j = col2CellInfo.entrySet().iterator(); j.hasNext();)
		{
			Entry<Long, FTCellInfo> spec = j.next();
			Long colId = spec.getKey();
			FTCellInfo ftCellInfo = col2CellInfo.get(colId);
			Long componentId = ftCellInfo.getRoleBObjectId();
			// Looked up for every column, so replaceLookup needs a "generatorId|componentId" entry
			// for each, even where the result is unused.
			EPMDocumentMaster master = getReplacementObject(ftCellInfo, genDocId);

			if(ftCellInfo.getIsDefine())
			{
				checkIfInstancesHasColumn(doc2col2cellLink,instances,colId,master,clsDoc,ftCellInfo);
			}
		
			// Inherited generator cells are checked only on nested generators, whose own generator
			// holds the defining cell.
			if(!ftCellInfo.getIsDefine() && validDocIden.contains(genDocId))
			{
				checkIfLinkOrColumnExists(doc2col2cellLink,docIDToCellLinks,genDocId,colId,clsDoc,componentId);
			}
		}
		
		
		for(Iterator<Long> j = instances.iterator(); j.hasNext();)
		{
			Long insId = j.next();
			Map<Long,FTCellInfo> col2Col2CellInfo = doc2col2cellLink.get(insId);
			if(col2Col2CellInfo != null)
			{
				Set<Map.Entry<Long,FTCellInfo>> specs = col2Col2CellInfo.entrySet();
				for(Iterator<Map.Entry<Long,FTCellInfo>> k = specs.iterator(); k.hasNext();)
				{
					Entry<Long, FTCellInfo> spec = k.next();
					Long rid = spec.getKey();
					FTCellInfo ftCellInfo = spec.getValue();
					if(!ftCellInfo.getIsDefine() && !columns.contains(rid))
					{
						addErrorMessage(clsDoc, EPMRESOURCE, EPMResource.FAMILY_TABLE_INCOMPLETE);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * For each instance with any cell, rewrites the generator cell's child name to the replacement
	 * chosen for that instance; an instance without cells must instead reach the component by
	 * member link, else one error is added and the loop stops.
	 */
	private void checkIfLinkOrColumnExists(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink,
			Map<Long,Set<Long>> doc2childMasterLinks,Long genDocId,Long colId, WTCollection clsDoc,Long componentId) throws WTException
	{
		Set<Long> instances = genID2InstIDs.get(genDocId);
		Map<Long,FTCellInfo> genDocFTInfo = doc2col2cellLink.get(genDocId);
		
		for(Iterator<Long> iter = instances.iterator(); iter.hasNext();)
		{
			Long key1 = (Long)iter.next();
			boolean value1 = false;
			boolean value2 = false;

			Map<Long,FTCellInfo> instFTInfo = doc2col2cellLink.get(key1);
			if(instFTInfo != null)
			{
				// The column comes from the generator's own map, so this holds whenever the
				// instance has cells.
				if(genDocFTInfo.containsKey(colId))
				{
					value1 = true;
					FTCellInfo info = genDocFTInfo.get(colId);
					String genChildname = info.getChildName();
					// Uses the instance id in the key, so with several instances the last one
					// processed decides the generator cell's name.
					EPMDocumentMaster replacementObject = getReplacementObject(info, key1);
					
					if(genChildname != null)
					{
						setNewChildName(info, genChildname, replacementObject );
					}
				}
			}
			
			if(!value1)
			{
				boolean hasMemberLink = checkIfComponentExists(doc2childMasterLinks,key1,componentId);
				if(value2 || hasMemberLink)
					continue;
				else
				{
					addErrorMessage(clsDoc,EPMRESOURCE,EPMResource.FAMILY_TABLE_INCOMPLETE);
					break;
				}
			}
		}
	}
	
	/**
	 * Each error carries the whole document group and a message with no arguments.
	 */
	private void addErrorMessage(WTCollection clsDoc, String resource, String key) 
	{
		conflictCollection.add(new EPMErrorElement(clsDoc, new WTMessage(resource,key,null)));
		
	}

	/**
	 * True only when the document's member-link-only components include componentId; a document
	 * with no entry gives false.
	 */
	private boolean checkIfComponentExists(Map<Long, Set<Long>> doc2childMasterLinks, Long key, Long componentId) throws WTException
	{
		Set<Long> components = doc2childMasterLinks.get(key);
		if(components != null && components.contains(componentId))
			return true;
		return false;
	}
	
	/**
	 * Takes the new name from the replacement master's CAD name, upper-cased, and keeps an
	 * extension only if the old child name had one.
	 */
	private void setNewChildName(FTCellInfo ftCellInfo, String childName, EPMDocumentMaster master) throws WTException
	{
		int index = childName.lastIndexOf('.');
		String newName = master.getCADName();
		newName = newName.toUpperCase();
		
		// Example: old name "BOLT" and CAD name "nut_m8.prt" give "NUT_M8"; old name "BOLT.PRT"
		// gives "NUT_M8.PRT".
		if(index == -1)
		{
			int extenID = newName.lastIndexOf('.');
			if(extenID >= 0)
			{
				newName = newName.substring(0,extenID);
			}
		}
		EPMFamilyTableCellDependency cell = ftCellInfo.getCell();
		try
		{
			cell.setChildName(newName);
			// The cell is only changed in memory here; the returned collection is how the caller
			// learns of it.
			modifedDepCells.add(cell);
		}
		catch(WTPropertyVetoException wex)
		{
			throw new WTException(wex);
		}
	}
	
	/**
	 * Requires every instance of the generator to reach componentId either by a member link
	 * without a cell or by a cell defined on the instance in a column the generator lacks; the
	 * first instance failing both adds one error and ends the loop.
	 */
	private void checkIfLinkOrColumnExists(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink,
			Map<Long,Set<Long>> docIDToCellLinks,Long genId, Long componentId, WTCollection clsDoc) throws WTException
	{
		Set<Long> instances = genID2InstIDs.get(genId);
		Map<Long,FTCellInfo> genDocFTInfo = doc2col2cellLink.get(genId);
		Set<Long> genIds = new HashSet<Long>();
		// A generator without cells leaves this set empty, so all of an instance's columns are
		// considered.
		if(genDocFTInfo != null)
			genIds = new HashSet<Long>(genDocFTInfo.keySet());

		for(Iterator<Long> insIter = instances.iterator(); insIter.hasNext();)
		{
			Long key1 = (Long)insIter.next();
			boolean value1 = false;
			boolean value2 = false;

			Map<Long,FTCellInfo> instFTInfo = doc2col2cellLink.get(key1);

			if(instFTInfo != null)
			{
				// Columns the generator also has are dropped, so only instance-only cells can
				// satisfy the check.
				Set<Long> instIds = new HashSet<Long>(instFTInfo.keySet());
				instIds.removeAll(genIds);

				for(Iterator<Long> colIter = instIds.iterator(); colIter.hasNext();)
				{
					Long key = colIter.next();
					FTCellInfo info = instFTInfo.get(key);
					boolean define = info.getIsDefine();

					// Inherited cells do not count; only a cell defined on the instance itself
					// does.
					if(define)
					{
						Long roleBObjId = info.getRoleBObjectId();
						if(componentId.equals(roleBObjId))
						{
							value2 = true;
							break;
						}
					}
				}
			}
			
			if(value2)
				continue;
			
			// value1 stays false in this overload, so every instance not matched above reaches the
			// member-link check.
			if(!value1)
			{
				boolean hasMemberLink = checkIfComponentExists(docIDToCellLinks,key1,componentId);
				if(value2 || hasMemberLink)
					continue;
				else
				{
					addErrorMessage(clsDoc,EPMRESOURCE,EPMResource.FAMILY_TABLE_INCOMPLETE);
					break;
				}
			}
		}
		
	}
	
	/**
	 * The ids here are components the generator reaches only by member links without a cell; each
	 * is checked across all instances.
	 */
	private void hasColumnOrMemberLink(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink, Map<Long,Set<Long>> docIDToCellLinks, Long genId, WTCollection clsDoc) throws WTException
	{
		Set<Long> componentIds = docIDToCellLinks.get(genId);
		if(componentIds == null || componentIds.isEmpty())
			return;
		
		for(Iterator<Long> i=componentIds.iterator(); i.hasNext();)
		{
			Long componentId = i.next();
			checkIfLinkOrColumnExists(doc2col2cellLink,docIDToCellLinks,genId,componentId,clsDoc);
		}
	}

	/**
	 * For a column defined on the generator, each instance must have that column, and where child
	 * names or components match, its replacement master must equal the generator's; the first
	 * failure adds one error and stops the loop.
	 */
	private void checkIfInstancesHasColumn(Map<Long,Map<Long, FTCellInfo>> doc2col2cellLink,Set<Long> instances,Long colId, EPMDocumentMaster master, WTCollection clsDoc, FTCellInfo ftCellInfoGenerator) throws WTException
	{
		for(Iterator<Long> i = instances.iterator(); i.hasNext();)
		{
			Long insId = i.next();
			Map<Long,FTCellInfo> col2Col2CellInfo = doc2col2cellLink.get(insId);
			// An instance with no cells at all counts as missing the column.
			if(col2Col2CellInfo == null || !col2Col2CellInfo.containsKey(colId))
			{
				addErrorMessage(clsDoc, EPMRESOURCE, EPMResource.FAMILY_TABLE_INCOMPLETE);
				break;
			}

			FTCellInfo info = col2Col2CellInfo.get(colId);
			String instChildName = info.getChildName();
			EPMDocumentMaster replacementObject = getReplacementObject(info, insId);

			if(instChildName != null)
			{
				// Same child name on both cells means the same slot, so the replacements must
				// agree.
				if(ftCellInfoGenerator.getChildName() != null && ftCellInfoGenerator.getChildName().equals(instChildName))
				{
					if(!master.equals(replacementObject))
					{
						addErrorMessage(clsDoc, EPMRESOURCE, EPMResource.REPLACE_FAMILY_TABLE_MISMATCH);
						break;
					}
				}
				else if(ftCellInfoGenerator.getChildName() == null 
						&& ftCellInfoGenerator.getRoleBObjectId().equals(info.getRoleBObjectId()))
				{
					if(!master.equals(replacementObject))
					{
						addErrorMessage(clsDoc, EPMRESOURCE, EPMResource.REPLACE_FAMILY_TABLE_MISMATCH);
						break;
					}
				}
				// Reached only without a mismatch, so the instance cell is renamed to its own
				// replacement's CAD name.
				setNewChildName(info, instChildName, replacementObject);
			}
			else if(ftCellInfoGenerator.getRoleBObjectId().equals(info.getRoleBObjectId()) && !master.equals(replacementObject))
			{
				// With no instance child name, a shared component alone decides whether the
				// replacements must match.
				addErrorMessage(clsDoc, EPMRESOURCE, EPMResource.REPLACE_FAMILY_TABLE_MISMATCH);
				break;
			}
		}
	}

	/**
	 * Example: instance 101 and component 55 give the key "101|55"; the result is the master of
	 * the replacement child stored for that pair.
	 */
	private EPMDocumentMaster getReplacementObject(FTCellInfo info, Long instanceId) throws WTException
	{
		Long rid = info.getRoleBObjectId();

		StringBuilder key = new StringBuilder(instanceId.toString());
		key.append("|");
		key.append(rid);

		ReplaceObjectInfo replaceInfo = (ReplaceObjectInfo)replaceLookup.get(key.toString());
		return (EPMDocumentMaster) replaceInfo.getReplaceChild().getMaster();
	}
	
	/**
	 * Pairs a cell with the link it was matched to in the query, so both the cell's state and the
	 * link's component are at hand.
	 */
	private class FTCellInfo
	{
		private EPMFamilyTableCellDependency cell = null;
		private T link = null;

		FTCellInfo(EPMFamilyTableCellDependency cell, T linkId)
		{
			this.cell = cell;
			this.link = linkId;
		}

		/**
		 * Leaves both fields null, so every getter below except getLink would fail on an object
		 * built this way.
		 */
		FTCellInfo()
		{
			link = null;
			cell = null;
		}

		T getLink()
		{
			return link;
		}

		String getChildName()
		{
			return cell.getChildName();
		}

		boolean getIsDefine()
		{
			return cell.isDefinedHere();
		}

		EPMFamilyTableCellDependency getCell()
		{
			return cell;
		}

		/**
		 * Component id taken from the link's role B reference, the same id used as the child key
		 * in parentVsChildVsLinks.
		 */
		Long getRoleBObjectId()
		{
			return ((ObjectIdentifier)link.getRoleBObjectRef().getKey()).getId();
		}
	}

	
}
