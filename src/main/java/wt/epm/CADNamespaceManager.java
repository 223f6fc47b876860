/*
 * Keeps EPMCADNamespace records, each pairing a document master with a CAD name inside one
 * context, which is either a container namespace or a workspace, so that clashing CAD names within
 * a context are refused at save time. Creation and rename paths build or modify records in memory
 * and hand them to saveCADNamespaces, which saves a batch in one transaction and reports clashing
 * records instead of throwing. Callers then turn those clashes into WTException messages keyed in
 * EPMResource. Cleanup paths gather the masters still in use in a sandbox or workspace, add their
 * dependents through getDependentMasters, and delete that context's other records.
 */
package wt.epm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.query.Query;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharedContainerMap;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.InitialCheckinData;
import wt.sandbox.SandboxBaseline;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Holds no instance state: every method is static and reads or writes the database directly, so
 * separate calls share nothing but the logger.
 */
public class CADNamespaceManager {
	/**
	 * Resource bundle for every message built here; the quoted numbers passed with it, such as
	 * "107" or "126", are keys into this bundle.
	 */
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

	/** The logger we use to send messages for this component. */
	private static final EPMLogger logger = EPMLogger.getLogger(CADNamespaceManager.class);

	/**
	 * Adds the masters to their CAD namespace, skipping masters that already
	 * have an entry in a container context.
	 * 
	 * @param masters Collection of EPMDocumentMasters
	 * @throws WTException if a CAD name is not unique in its namespace
	 */
	protected static void add(WTCollection masters) throws WTException {
		// Returns before any query is made, so an empty collection never reaches the database.
		if (masters.isEmpty()) {
			logger.debug("Masters collection is empty");
			return;
		}
		// Start time is used only in the debug line that reports elapsed milliseconds.
		long ms = System.currentTimeMillis();
		/** Work on a copy so the passed collection stays unchanged */
		WTCollection temp = new WTHashSet(masters);

		/** Step 1:
		 * Fetch existing Namespaces for passed masters */
		WTCollection existing = getCADNamespaces(masters, null);
		// Index from master key to master, used below to recover the master that an existing
		// record points at through getMasterReference().getKey().
		Map mastersMap = EPMHelper.indexById(masters);

		if (logger.isDebugEnabled()) {
			logger.debug("Processing masters=" + masters.size() + ", existing cadnamespaces=" + existing.size());
		}
		// A master is left out only when it already has a record in a container context. Records
		// in workspace contexts do not count, so a master known only in a workspace still gets a
		// new container-namespace record.
		if (!existing.isEmpty()) {
			for (Iterator iter = existing.persistableIterator(); iter.hasNext();) {
				EPMCADNamespace cadNamespace = (EPMCADNamespace)iter.next();
				EPMDocumentMaster m = (EPMDocumentMaster)mastersMap.get(cadNamespace.getMasterReference().getKey());
				boolean cond = isContainerContext(cadNamespace.getContextReference());
				ObjectReference contextRef = cadNamespace.getContextReference();
				if (logger.isDebugEnabled()) {
					// Computed for trace logging only: 0 for a container context, otherwise the
					// context id, or 0 when the reference has no key.
					long cs = cond ? 0
					 : (contextRef.getKey() == null ? 0 : ((ObjectIdentifier)contextRef.getKey()).getId());
					logger.trace("cs ref=" + cs);
				}
				if (cond) {
					if (logger.isDebugEnabled()) {
						logger.trace("Found cadnamespace for master=" + IdentityFactory.getDisplayIdentifier(m)
							+ " referenced:" + cadNamespace.getContextReference());
					}
					// This removes the master from the list to be added.
					temp.remove(m);
					// Once every master is known to be covered, the remaining records cannot
					// change the outcome, so the loop stops early.
					if (temp.isEmpty()) {
						// Had an existing mapping for all Masters
						break;
					}
				}
			}
		}
		if (!temp.isEmpty()) {
			// There is at least one master from the original list that was not found
			// in the loop above.
			WTCollection cadNamespaces = createCADNamespaces(temp, null);
			// When clashes come back, saveCADNamespaces has rolled back the whole batch, so none
			// of the new records from this call are stored.
			WTCollection nonUniqueObjects = saveCADNamespaces(cadNamespaces);
			if (logger.isDebugEnabled()) {
				logger.debug("Added <<CS>> cadnamespaces=" + cadNamespaces.size() + " for masters=" + masters.size()
					+ ", nonUniqueObjects=" + nonUniqueObjects.size() + ", time=" + (System.currentTimeMillis() - ms)
					+ "ms");
			}
			/** Process violations due to nonUniqueness */
			if (nonUniqueObjects.size() > 0) {
				// With a null workspace, formatNamespaceError builds messages only for clashes in
				// container contexts.
				Object[] arg = formatNamespaceError(nonUniqueObjects, EPMHelper.indexById(masters), null);
				throw new WTException(arg);
			}
		}
	}

	/**
	 * Workspace variant of add. Masters that already have a record whose context id equals
	 * workspaceRef's id are skipped, and every new record uses workspaceRef itself as its context.
	 */
	protected static void add(WTCollection masters, ObjectReference workspaceRef) throws WTException {
		if (masters.isEmpty()) {
			logger.debug("Masters collection is empty");
			return;
		}
		long ms = System.currentTimeMillis();
		// Which items are already in the workspace namespace?
		Set coinsWithoutCommonAlias = inCADNamespace(masters, workspaceRef);

		/** Work on a copy so the passed collection stays unchanged */
		WTCollection temp = new WTHashSet(masters);
		// inCADNamespace returns master ObjectIdentifiers, and removing them leaves only the
		// masters that still lack a record in this workspace.
		temp.removeAll(coinsWithoutCommonAlias);
		if (logger.isDebugEnabled()) {
			logger.debug("Processing masters=" + masters.size() + ", Adding=" + temp.size()
				+ ", wsReference=" + workspaceRef);
		}

		if (!temp.isEmpty()) {
			WTCollection cadNamespaces = createCADNamespaces(temp, workspaceRef);
			WTCollection nonUniqueObjects = saveCADNamespaces(cadNamespaces);
			if (logger.isDebugEnabled()) {
				logger.debug("Added  <<WS>> cadnamespaces=" + cadNamespaces.size() + " for masters=" + masters.size()
					+ ", nonUniqueObjects=" + nonUniqueObjects.size() + ", time=" + (System.currentTimeMillis() - ms)
					+ "ms");
			}
			/** Process violations due to nonUniqueness */
			if (nonUniqueObjects.size() > 0) {
				// Because the workspace reference is passed, clashes inside this workspace yield
				// message 373, which includes the master number found for the clashing name.
				Object[] arg = formatNamespaceError(nonUniqueObjects, EPMHelper.indexById(masters), workspaceRef);
				throw new WTException(arg);
			}
		}
	}

	/**
	 * Keys are EPMDocuments and values are their InitialCheckinData. Each document gets a new
	 * record in its master's PDM namespace under the check-in CAD name. Masters whose check-in
	 * name differs from their current CAD name are collected so that their existing records can be
	 * renamed.
	 */
	protected static void processPreMultiSBCheckinEvent(WTKeyedMap masters) throws WTException {
		WTCollection newCADNamespaces = new WTArrayList();
		WTKeyedMap map = new WTKeyedHashMap();
		Persistable p;
		WTContainerRef church;

		for (Iterator iter = masters.wtKeySet().persistableIterator(EPMDocument.class, true); iter.hasNext();) {
			EPMDocument current = (EPMDocument)iter.next();
			EPMDocumentMaster master = (EPMDocumentMaster)current.getMaster();
			InitialCheckinData cd = (InitialCheckinData)masters.get(current);
			// Only masters whose name actually changes are queued for rename; a master whose name
			// is unchanged still gets its new PDM record.
			if (!cd.getCadName().equals(master.getCADName())) {
				map.put(master, cd.getCadName());
			}
			church = CADNameNamespaceHelper.getPDMNamespace(master);
			p = EPMCADNamespace.newEPMCADNamespace(current.getMasterReference(), church, cd.getCadName());
			newCADNamespaces.add(p);
		}

		// Rename existing CADNamespaces.
		WTCollection aliasesToUpdate = new WTArrayList();
		// A null workspace loads the master's records in every context, so all existing records of
		// a renamed master take the new name.
		for (Iterator iter = getCADNamespaces(map.wtKeySet(), null).persistableIterator(); iter.hasNext();) {
			EPMCADNamespace cadNamespace = (EPMCADNamespace)iter.next();
			String cadName = (String)map.get(cadNamespace.getMasterReference().getKey());
			try {
				cadNamespace.setCADName(cadName);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			aliasesToUpdate.add(cadNamespace);
		}

		// Create the new cadnames
		WTCollection nonUniqueObjects = saveCADNamespaces(newCADNamespaces);

		// New records are saved and checked before any rename is saved. A single clash produces
		// message 126 with that name; several clashes produce one message per name, all built from
		// the same key.
		int len = nonUniqueObjects.size();
		if (len == 1) {
			EPMCADNamespace cn = (EPMCADNamespace)nonUniqueObjects.persistableIterator().next();
			throw new WTException(EPMRESOURCE, "126", new Object[]{cn.getCADName()});
		} else if (len > 1) {
			String names[] = new String[len];
			Iterator iter = nonUniqueObjects.persistableIterator();
			for (int i = 0; iter.hasNext(); i++) {
				EPMCADNamespace ns = (EPMCADNamespace)iter.next();
				names[i] = ns.getCADName();
			}
			WTMessage[] msgS = WTMessage.getMessages(EPMRESOURCE, "126", new Object[]{names});
			throw new WTException(msgS);
		}

		// Renames are saved in a second, separate transaction. By the time a clash is found here,
		// the new records from the first save are already committed.
		nonUniqueObjects = saveCADNamespaces(aliasesToUpdate);
		if (nonUniqueObjects.size() > 0) {
			Iterator iter = nonUniqueObjects.persistableIterator();
			// Only the first clashing record's context is shown in message 127, but the message
			// lists the CAD names of every clash.
			if (iter.hasNext()) {
				EPMCADNamespace cns = (EPMCADNamespace)iter.next();
				ObjectReference ref = cns.getContextReference();
				Persistable container = ref.getObject();
				throw new WTException(EPMRESOURCE, "127", new Object[]{
					IdentityFactory.getDisplayIdentifier(container), getCADName(nonUniqueObjects, false)});
			}
		}
	}

	/**
	 * Keys are master references and values are new CAD names. Every existing record of each
	 * master, in any context, is renamed and saved together. The method returns with no change
	 * while isSandboxCheckinInProgress reports true.
	 */
	protected static void update(WTKeyedMap masterRefVsCADNameMap) throws WTException {
		// Nothing to do while a sandbox check-in is in progress.
		if (EPMEventServiceHelper.isSandboxCheckinInProgress()) {
			return;
		}
		// Rename existing CADNamespaces.
		WTSet mastersTemp = masterRefVsCADNameMap.wtKeySet();
		WTSet cadNamespaces = CADNamespaceManager.getCADNamespaces(mastersTemp, null);

		WTCollection updatedNamespaces = new WTArrayList();
		for (Iterator iter = cadNamespaces.persistableIterator(); iter.hasNext();) {
			EPMCADNamespace cadNamespace = (EPMCADNamespace)iter.next();
			// The name is looked up with the record's master reference itself as the key.
			String cadName = (String)masterRefVsCADNameMap.get(cadNamespace.getMasterReference());
			try {
				cadNamespace.setCADName(cadName);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			updatedNamespaces.add(cadNamespace);
		}
		// Save the renamed CADNamespaces
		WTCollection nonUniqueObjects = saveCADNamespaces(updatedNamespaces);

		if (nonUniqueObjects.size() > 0) {
			// Passing true drops records in container contexts. Example: 3 clashes with 1 in a
			// container gives 2 names, which differs from 3, so message 283 lists all three names.
			// Message 372 is used only when every clash is outside a container context.
			List badOnes = getCADName(nonUniqueObjects, true);
			if (logger.isDebugEnabled()) {
				logger.debug(badOnes.size() + " < length=" + nonUniqueObjects.size());
			}
			if (badOnes.size() == nonUniqueObjects.size()) {
				throw new WTException(EPMRESOURCE, "372", new Object[]{badOnes});
			} else {
				throw new WTException(EPMRESOURCE, "283", new Object[]{getCADName(nonUniqueObjects, false)});
			}
		}
	}

	/**
	 * Collects the masters of the documents plus their dependents, checking contents for circular
	 * links. It then subtracts those that already have a record in the server container's context,
	 * and addToNamespace creates records for the rest.
	 */
	protected static void update(WTCollection documents, WTContainer server) throws WTException {
		WTHashSet docs = new WTHashSet(documents);
		WTSet coins = new WTHashSet();

		Map map = EPMHelper.indexByMaster(docs);
		coins.addAll(map.keySet());

		coins.addAll(getDependentMasters(docs, true));

		// Returns ObjectIdentifiers rather than masters; EPHelper.difference compares them against
		// the collected masters.
		WTCollection existingCoins = getMasters(coins, server);

		// add only the masters not yet in the container's namespace
		addToNamespace(docs, new WTArrayList(EPMHelper.difference(coins, existingCoins)), server);
	}

	/**
	 * Dependents reached through variant links are always included. Member and reference links are
	 * followed only when cadnameContents is non-empty. With addCircularLinks false, that
	 * collection is the non-empty input, so all three link types are followed. When the check
	 * passes, member and reference navigation run over every document, not only the subset that
	 * was found.
	 */
	protected static WTSet getDependentMasters(WTCollection documents, boolean addCircularLinks) throws WTException {
		WTSet result = new WTHashSet();

		if (documents.size() == 0) {
			return result;
		}
		/** first add all dependent masters through variant links */
		WTSet allDependentMasters = (WTSet)EPMNavigateHelper.navigate(documents, new LinkRelationship(
			EPMDocument.class, EPMDocumentMaster.class, EPMVariantLink.class), new CollectItem[]{CollectItem.OTHERSIDE_ID}).getResults(
			new WTHashSet());
		result.addAll(allDependentMasters);

		WTCollection cadnameContents;

		// when requested, only go on if some contents contain dependent CAD names
		if (addCircularLinks) {
			// Navigation past variant links happens only if at least one document's content refers
			// to dependent CAD names.
			cadnameContents = EPMOperationWrapper.getContentsContainingDependentCADName(documents);
		} else {
			cadnameContents = documents;
		}

		if (cadnameContents.size() > 0) {
			WTSet nav = (WTSet)EPMNavigateHelper.navigate(documents, new LinkRelationship(EPMDocument.class,
				EPMDocumentMaster.class, EPMMemberLink.class), new CollectItem[]{CollectItem.OTHERSIDE_ID}).getResults(
				new WTHashSet());
			result.addAll(nav);

			// add using the reference link
			allDependentMasters = (WTSet)EPMNavigateHelper.navigate(documents, new LinkRelationship(EPMDocument.class,
				EPMDocumentMaster.class, EPMReferenceLink.class), new CollectItem[]{CollectItem.OTHERSIDE_ID}).getResults(
				new WTHashSet());

			// Keeps only the EPMDocumentMaster entries among the reference-link results.
			WTCollection referencedMasters = allDependentMasters.subCollection(EPMDocumentMaster.class, true);

			result.addAll(referencedMasters);
		}
		return result;
	}

	/**
	 * Returns the ids of those masters that already have an entry in the namespace of the given container.
	 * @param theCoins
	 *            the masters to check
	 * @param theServer
	 *            the container whose namespace is checked
	 * @return a set of ObjectIdentifier objects
	 * @throws WTException
	 */
	private static WTCollection getMasters(WTCollection theCoins, WTContainer theServer)
		throws WTException {
		// The result holds master ObjectIdentifiers built from the selected id column, not
		// inflated masters.
		WTSet result = new WTHashSet();

		// CHECK THE LEN
		if (theCoins.size() == 0) {
			return result;
		}

		QuerySpec qs = new QuerySpec();
		int idx;

		// Selects only the master id column. The WHERE clause keeps records whose context id
		// equals the server container's id and whose master id is among the given masters.
		idx = qs.appendClassList(EPMCADNamespace.class, false);
		ClassAttribute masterId = new ClassAttribute(EPMCADNamespace.class, "masterReference.key.id");
		qs.appendSelect(masterId, new int[]{idx}, false);

		qs.appendWhere(new SearchCondition(EPMCADNamespace.class,
			"contextReference.key.id", "=", PersistenceHelper.getObjectIdentifier(theServer).getId()), new int[]{0});
		qs.appendAnd();

		qs.appendWhere(EPMQueryHelper.buildExpression(EPMCADNamespace.class, "masterReference.key.id",
			EPMQueryHelper.extractIds(theCoins)), new int[]{0});

		QueryResult qr;
		qr = PersistenceHelper.manager.find((StatementSpec)qs);

		while (qr.hasMoreElements()) {
			// Each row holds the single selected column, and the id arrives as a BigDecimal.
			Object[] obj = (Object[])(Object[])qr.nextElement();
			long masterLong = ((BigDecimal)obj[0]).longValue();
			ObjectIdentifier id = ObjectIdentifier.newObjectIdentifier(
				wt.epm.EPMDocumentMaster.class, masterLong);
			result.add(id);
		}
		return result;
	}

	/**
	 * Gets the masters having one of the given CAD names in a namespace.
	 * @param theCADNames multiple CAD filenames
	 * @param theServer if null, workspace namespaces are excluded; if a workspace, only its namespace is searched
	 * @return a set of ObjectIdentifier objects
	 * @throws WTException
	 * @see wt.epm.EPMDocumentMaster
	 */
	public static WTSet getMasters(Set<String> theCADNames, ObjectReference theServer)
		throws WTException {
		// Matches records by CAD name. A null server excludes records whose context class is
		// EPMWorkspace. A non-container reference restricts the match to that context's id. A
		// container reference adds no context filter at all, so records in any context match.
		if (theCADNames.size() == 0) {
			return new WTHashSet();
		}

		WTSet result = new WTHashSet();

		// CHECK THE LEN
		if (theCADNames.size() == 0) {
			return result;
		}

		QuerySpec qs = new QuerySpec();
		int idx;

		idx = qs.appendClassList(EPMCADNamespace.class, false);
		ClassAttribute masterId = new ClassAttribute(EPMCADNamespace.class, "masterReference.key.id");
		qs.appendSelect(masterId, new int[]{idx}, false);

		qs.appendWhere(new SearchCondition(EPMCADNamespace.class, "CADName", (String[])theCADNames.toArray(new String[theCADNames.size()]), true), new int[]{0});
		if (theServer == null) {
			// no server reference is specified
			qs.appendAnd();
			// Don't pick up masters aliased in a workspace
			qs.appendWhere(new SearchCondition(EPMCADNamespace.class, "contextReference.key.classname", "<>", EPMWorkspace.class.getName()), new int[]{0});
		} else {
			if (!isContainerContext(theServer)) {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(EPMCADNamespace.class,
					"contextReference.key.id", "=",
					((ObjectIdentifier)theServer.getKey()).getId()), new int[]{0});
			}
		}

		QueryResult qr;
		qr = PersistenceHelper.manager.find((StatementSpec)qs);

		while (qr.hasMoreElements()) {
			Object[] obj = (Object[])qr.nextElement();
			long masterLong = ((BigDecimal)obj[0]).longValue();
			ObjectIdentifier id = ObjectIdentifier.newObjectIdentifier(
				wt.epm.EPMDocumentMaster.class, masterLong);
			result.add(id);
		}
		return result;
	}

	/**
	 * Indexes the given documents by CAD name, then creates one record per master in the namespace
	 * that WTContainerHelper returns for EPMDocumentMaster in the server container. Each record
	 * uses the master's own CAD name.
	 */
	private static void addToNamespace(WTCollection documents, WTCollection mastersToAdd, WTContainer server)
		throws WTException {
		Map map = new HashMap();
		for (Iterator iter = documents.persistableIterator(); iter.hasNext();) {
			EPMDocument epm = (EPMDocument)iter.next();
			map.put(epm.getCADName(), epm);
		}

		WTCollection missingNS = new WTArrayList();
		WTContainer namespace = WTContainerHelper.service.getNamespace(EPMDocumentMaster.class, server);

		for (Iterator iter = mastersToAdd.persistableIterator(); iter.hasNext();) {
			EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
			Persistable app = EPMCADNamespace.newEPMCADNamespace(ObjectReference.newObjectReference(master),
				ObjectReference.newObjectReference(namespace), master.getCADName());
			missingNS.add(app);
		}
		// On clashes, each clashing name is sorted by whether one of the given documents has that
		// CAD name (ems) or only a dependent master does (nems).
		WTCollection unique = saveCADNamespaces(missingNS);
		if (unique.size() > 0) {
			WTException e;
			Iterator iter = unique.persistableIterator();
			List ems = new ArrayList();
			List nems = new ArrayList();
			while (iter.hasNext()) {
				EPMCADNamespace cns = (EPMCADNamespace)iter.next();
				EPMDocumentMaster master = (EPMDocumentMaster)cns.getMaster();
				EPMDocument doc = (EPMDocument)map.get(master.getCADName());
				if (doc == null) {
					nems.add(master.getCADName());
				} else {
					ems.add(master.getCADName());
				}
			}

			// Collects the CAD names of all masters that were to be added, used in messages 155
			// and 120.
			int len = mastersToAdd.size();
			List cadNames = new ArrayList(len);
			for (iter = mastersToAdd.persistableIterator(); iter.hasNext();) {
				EPMDocumentMaster m = (EPMDocumentMaster)iter.next();
				cadNames.add(m.getCADName());
			}

			// Both kinds of clash give message 155 with ems and nems merged. Only document clashes
			// give 107. Only dependent clashes give 120.
			if (ems.size() > 0) {
				if (nems.size() > 0) {
					ems.addAll(nems);
					e = new WTException(EPMRESOURCE, "155", new Object[]{cadNames,
						IdentityFactory.getDisplayIdentifier(server), ems});
				} else {
					e = new WTException(EPMRESOURCE, "107", new Object[]{
						IdentityFactory.getDisplayIdentifier(server), ems});
				}
			} else {
				e = new WTException(EPMRESOURCE, "120", new Object[]{
					IdentityFactory.getDisplayIdentifier(server), cadNames, nems});
			}

			throw e;
		}
	}

	/**
	 * Gathers the shared objects that are EPMDocuments. The target container comes from the last
	 * map iterated, so it applies to all of them. An empty input returns here. Input with no
	 * documents reaches cleanCADNamespace with an empty list, which returns immediately.
	 */
	protected static void clean(Collection<SharedContainerMap> ic) throws WTException, WTPropertyVetoException {
		List list = new ArrayList();
		SharedContainerMap itemToRemove = null;
		// Collect the shared documents whose namespace entries may have to be removed.
		for (Iterator iter = ic.iterator(); iter.hasNext();) {
			itemToRemove = (SharedContainerMap)iter.next();
			Persistable test = itemToRemove.getShared();
			if (test instanceof EPMDocument) {
				list.add(test);
			}
		}
		if (itemToRemove == null) {
			return;
		}
		cleanCADNamespace(list, itemToRemove.getTargetContainerRef());
	}

	/**
	 * Workspace records for project documents are always cleaned first. Container cleanup follows
	 * only when the flag is set and the list is non-empty, and it uses the container of the first
	 * document for the whole list.
	 */
	public static void processPostUndoSBCheckoutEvent(WTList docs, boolean cadNamespaceCleanup)
		throws WTException {
		logger.debug(" *** Starting CADNamespaceManager.processPostUndoSBCheckoutEvent, removeCADNameOnCS="
			+ cadNamespaceCleanup);
		// Remove the workspace namespace entries of documents in projects
		cleanWorkspaceCADNamespacesForPrjContainers(docs);

		if (!cadNamespaceCleanup || docs.isEmpty()) {
			return;
		}
		WTContainerRef ref = ((EPMDocument)docs.getPersistable(0)).getContainerReference();
		logger.debug(" *** CADNamespaceManager.processPostUndoSBCheckoutEvent ");
		cleanCADNamespace(docs, ref);
	}

	/**
	 * Maps each document id in the baseline to its master id. The exclusion clause and its
	 * parameter are added together, and only when there are documents to exclude. Authorization is
	 * turned off, so every baseline member counts whatever the current user may see.
	 */
	private static WTValuedMap getDocsInBaseline(ObjectReference baselineRef, Collection<?> nonDocsToRemove)
		throws WTException {
		Query query = new Query("select doc.id, doc.mid "
			+ "  from wt.vc.baseline.BaselineMember no descendants bm, wt.epm.EPMDocument doc "
			+ " where bm.aid = :baseline "
			+ "   and bm.bid=doc.id "
			+ (nonDocsToRemove.isEmpty() ? "" : "   and doc.id not in (:ids) "));
		query.setParam("baseline", baselineRef);
		if (!nonDocsToRemove.isEmpty()) {
			query.setParam("ids", nonDocsToRemove);
		}
		query.setUseAuthorization(false);
		List objects = query.executeList();
		WTValuedMap result = new WTValuedHashMap();
		for (Iterator ite = objects.iterator(); ite.hasNext();) {
			Object[] s = (Object[])ite.next();
			ObjectIdentifier d = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((BigDecimal)s[0]).longValue());
			ObjectIdentifier m = ObjectIdentifier.newObjectIdentifier(
				EPMDocumentMaster.class, ((BigDecimal)s[1]).longValue());
			result.put(d, m);
		}
		return result;
	}

	/**
	 * Maps the document ids found in the checkpoint baselines of every workspace in the given
	 * container to their master ids.
	 */
	private static WTValuedMap getWorkspaceItems(WTContainerRef ref)
		throws WTException {
		WTValuedMap result = new WTValuedHashMap();
		Query query = new Query("select doc.id, doc.mid "
			+ "  from wt.epm.workspaces.EPMWorkspace ws, wt.vc.baseline.BaselineMember no descendants bm, wt.epm.EPMDocument doc "
			+ " where ws.containerReference.key.id=:container "
			+ "   and ws.checkpointReference.key.id= bm.aid "
			+ "   and bm.bid=doc.id ");
		query.setParam("container", ref);
		QueryResult objects = query.execute();
		while (objects.hasMoreElements()) {
			Object[] s = (Object[])objects.nextElement();
			ObjectIdentifier d = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((BigDecimal)s[0]).longValue());
			ObjectIdentifier m = ObjectIdentifier.newObjectIdentifier(
				EPMDocumentMaster.class, ((BigDecimal)s[1]).longValue());
			result.put(d, m);
		}
		return result;
	}

	/**
	 * Builds the set of masters still used in the sandbox container: its baseline, excluding
	 * newDocs, its workspaces' checkpoints and its latest visible iterations, along with their
	 * dependents. Every entry in the sandbox container's context whose master is not in that set is deleted.
	 */
	protected static void cleanCADNamespace(List newDocs, WTContainerRef ref)
		throws WTException {
		// An empty list returns before anything is collected, so nothing is deleted.
		if (newDocs.size() == 0) {
			return;
		}
		WTValuedMap epmDocsToKeep = new WTValuedHashMap();
		SandboxBaseline baseline = SandboxHelper.service.getSandboxBaseline(ref);
		if (baseline != null) {
			// The newDocs are excluded from the baseline set, so their masters are kept only if
			// another source below or a dependency brings them back.
			WTValuedMap items = getDocsInBaseline(ObjectReference.newObjectReference(baseline), newDocs);
			epmDocsToKeep.putAll(items);
			logger.debug("cleanCADNamespace - Objects in Sandbox Baseline: " + EPMLogHelper.toString(items));
		}
		WTValuedMap items = getWorkspaceItems(ref);
		epmDocsToKeep.putAll(items);
		logger.debug("cleanCADNamespace - Objects in Sandbox Workspaces: " + EPMLogHelper.toString(items));
		items = getEPMDocumentsInSandbox(ref);
		epmDocsToKeep.putAll(items);
		logger.debug("cleanCADNamespace - Objects in Sandbox: " + EPMLogHelper.toString(items));
		logger.debug("cleanCADNamespace - Documents collected: " + EPMLogHelper.toString(epmDocsToKeep));
		// Passing false means member and reference links are always followed for the kept
		// documents.
		WTSet dependentMasters = getDependentMasters(epmDocsToKeep.wtKeySet(), false);
		logger.debug("cleanCADNamespace - Dependents Master objects: " + EPMLogHelper.toString(dependentMasters));
		WTSet documentMasters = new WTHashSet();
		documentMasters.addAll(epmDocsToKeep.wtValues());
		documentMasters.addAll(dependentMasters);
		logger.debug("cleanCADNamespace - Master Objects to deleteCADNamespaces: " + EPMLogHelper.toString(documentMasters));
		// ref is passed as the context, so only the sandbox container's own entries are cleaned.
		deleteCADNamespaces(documentMasters, ref);
	}

	/**
	 * Maps latest iterations in the container to their masters. SandboxHelper appends its
	 * hidden-object filter with AND, so objects it hides are left out.
	 */
	private static WTValuedMap getEPMDocumentsInSandbox(WTContainerRef ref)
		throws WTException {
		WTValuedMap result = new WTValuedHashMap();
		QuerySpec query = new QuerySpec();
		int master = query.appendClassList(EPMDocument.class, false);
		query.appendSelect(new ClassAttribute(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{master}, false);
		query.appendSelect(new ClassAttribute(EPMDocument.class, "masterReference.key.id"), new int[]{master}, false);
		query.appendWhere(new SearchCondition(
			new ClassAttribute(EPMDocument.class, "iterationInfo.latest"), "TRUE"), new int[]{master});
		query.appendAnd();
		query.appendWhere(new SearchCondition(
			new ClassAttribute(WTContained.class, "containerReference.key.id"), SearchCondition.EQUAL, new ConstantExpression(new Long(((ObjectIdentifier)ref.getKey()).getId()))), new int[]{master});
		SandboxHelper.addHiddenObjectFilter(query, EPMDocument.class, master, LogicalOperator.AND);
		QueryResult objects = PersistenceServerHelper.manager.query(query);
		while (objects.hasMoreElements()) {
			Object[] s = (Object[])objects.nextElement();
			ObjectIdentifier d = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((BigDecimal)s[0]).longValue());
			ObjectIdentifier m = ObjectIdentifier.newObjectIdentifier(
				EPMDocumentMaster.class, ((BigDecimal)s[1]).longValue());
			result.put(d, m);
		}
		return result;
	}

	/**
	 * Groups the documents that EPMContainerHelper places in a project by their container.
	 * Documents outside projects are skipped, and each group is cleaned separately.
	 */
	private static void cleanWorkspaceCADNamespacesForPrjContainers(WTCollection docs) throws WTException {
		if (docs.isEmpty()) {
			return;
		}

		WTKeyedMap containerVsDocs = new WTKeyedHashMap();
		// loop on the docs and group them by associated container
		for (Iterator iter = docs.persistableIterator(); iter.hasNext();) {
			EPMDocument doc = (EPMDocument)iter.next();

			if (!EPMContainerHelper.inProject(doc)) {
				continue;
			}
			WTContainerRef contRef = doc.getContainerReference();
			WTSet sub = (WTSet)(containerVsDocs.get(contRef));
			if (sub == null) {
				sub = new WTHashSet();
				containerVsDocs.put(contRef, sub);
			}
			sub.add(doc);
		}

		if (containerVsDocs.size() > 0) {
			for (Iterator iter = containerVsDocs.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				WTContainerRef contRef = (WTContainerRef)entry.getKey();
				WTSet workspaces = (WTSet)entry.getValue();
				cleanWorkspaceCADNamespacesForPrjContainer(workspaces, contRef);
			}
		}
	}

	/**
	 * Deletes the records whose masters are those of the documents or their dependents, joined to
	 * EPMWorkspace on context id and limited to workspaces of the given container. A null
	 * container or empty list does nothing.
	 */
	private static void cleanWorkspaceCADNamespacesForPrjContainer(WTCollection docs, ObjectReference container)
		throws WTException {
		// delete the workspace namespace entries of the docs' masters for workspaces of the given container
		if (docs.isEmpty() || null == container) {
			return;
		}

		// find the masters associated to the given docs or their dependents
		WTSet coins2 = new WTHashSet();
		Set coins = EPMHelper.indexByMaster(docs).keySet();
		coins2.addAll(coins);
		coins2.addAll(getDependentMasters(docs, true));

		// find the objects in <<WS>> namespace (CADNamespaces) having the same masters (or the
		// dependent ones) and the same container in this context
		long ms2 = System.currentTimeMillis();
		QuerySpec qs1 = new QuerySpec();
		// adding CADNamespace table
		int cnIdx = qs1.addClassList(EPMCADNamespace.class, true);
		int wsIdx = qs1.addClassList(EPMWorkspace.class, false);

		// list of masters
		qs1.appendWhere(EPMQueryHelper.buildExpression(EPMCADNamespace.class, "masterReference.key.id",
			EPMQueryHelper.extractIds(coins2)), new int[]{cnIdx});
		qs1.appendAnd();

		// joining the CADNamespace context to the workspace
		qs1.appendWhere(new SearchCondition(EPMCADNamespace.class, "contextReference.key.id", EPMWorkspace.class,
			"thePersistInfo.theObjectIdentifier.id"), new int[]{cnIdx, wsIdx});
		qs1.appendAnd();

		// ...of the given container context
		qs1.appendWhere(new SearchCondition(
			EPMWorkspace.class, "containerReference.key.id", SearchCondition.EQUAL,
			((ObjectIdentifier)container.getKey()).getId()), new int[]{wsIdx});

		WTHashSet coinsToDelete = new WTHashSet();
		PersistenceHelper.manager.find(qs1, coinsToDelete);

		if (logger.isDebugEnabled()) {
			logger.debug("cleanWorkspaceCADNamespacesForPrjContainer: found <WS> cadnamespaces =  " + coinsToDelete.size()
				+ " for docs size=" + docs.size() + ", container=" + container
				+ ", time=" + (System.currentTimeMillis() - ms2) + " ms");
		}

		if (coinsToDelete.isEmpty()) {
			return;
		}

		deleteCADNamespaces(coinsToDelete);
	}

	/**
	 * Deletes loaded record objects through the persistence manager, unlike the batch deletes
	 * below, which work on ids. Each CAD name is logged first at trace level.
	 */
	private static void deleteCADNamespaces(WTSet coinsToDelete) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" *** CADNamespaceManager.deleteCADNamespaces " + coinsToDelete.size());
		}
		if (logger.isTraceEnabled()) {
			for (Iterator itdel = coinsToDelete.persistableIterator(); itdel.hasNext();) {
				EPMCADNamespace current = (EPMCADNamespace)itdel.next();
				logger.trace(" ***    delete EPMCADNamespace " + current.getCADName());
			}
		}
		PersistenceHelper.manager.delete(coinsToDelete);
	}

	private static WTCollection createCADNamespaces(WTCollection coins, ObjectReference ws)
		throws WTException {
		WTCollection cadNamespaces = new WTArrayList();
		// create one namespace entry per master
		for (Iterator iter = coins.persistableIterator(); iter.hasNext();) {
			EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
			// A null workspace means each master's context comes from
			// CADNameNamespaceHelper.getNamespace; otherwise every record shares the given
			// workspace context.
			ObjectReference newWsRef = (ws == null) ? CADNameNamespaceHelper.getNamespace(master) : ws;

			if (logger.isTraceEnabled()) {
				logger.trace("Creating cadnamespace for " + IdentityFactory.getDisplayIdentifier(master)
					+ " namespaceContainerRef=" + newWsRef);

			}
			Persistable app = EPMCADNamespace.newEPMCADNamespace(
				ObjectReference.newObjectReference(master), newWsRef, master.getCADName());
			cadNamespaces.add(app);
		}
		return cadNamespaces;
	}

	/**
	 * Saves the batch in one transaction and returns the clashing records. The list is empty on
	 * success, and the batch is rolled back when clashes are returned. Other failures are rethrown
	 * after rollback.
	 */
	private static WTCollection saveCADNamespaces(WTCollection cadNamespaces) throws WTException {
		WTCollection nonUniqueObjects = new WTArrayList();
		// Violations due to nonuniqueness
		Transaction trx = null;
		// An empty batch returns an empty list without opening a transaction.
		if (cadNamespaces.size() < 1) {
			return nonUniqueObjects;
		}
		try {
			trx = new Transaction();
			trx.start();
			try {
				PersistenceHelper.manager.save(cadNamespaces);
				trx.commit();
				// Clearing trx marks the commit as done, so the finally block rolls back only when
				// the commit was not reached.
				trx = null;
			} catch (WTException we) {
				// A uniqueness failure is recognised either directly or when nested one level
				// inside a WTException.
				UniquenessException ue = null;
				if (we instanceof UniquenessException) {
					ue = (UniquenessException)we;
				} else if (we.getNestedThrowable() instanceof UniquenessException) {
					ue = (UniquenessException)we.getNestedThrowable();
				}

				if (ue == null) {
					throw we;
				}

				nonUniqueObjects = ue.getObjects();
				// A uniqueness failure that names no objects is rethrown. This means a non-empty
				// returned list always comes from a rolled-back save.
				if ((nonUniqueObjects == null) || (nonUniqueObjects.size() == 0)) {
					throw we;
				}
			}
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return nonUniqueObjects;
	}

	/**
	 * Turns clashes into WTMessages for the WTException constructor. Container-context clashes
	 * give 107 with the container and the name; the master's container is used when the reference
	 * or its key is missing. Clashes in the given workspace give 373. Clashes in any other context
	 * add nothing.
	 */
	private static Object[] formatNamespaceError(WTCollection nonUniqueObjects, Map mastersMap, ObjectReference ws)
		throws WTException {
		List result = new ArrayList();
		Map filenameMap = mapFilenameToNumber(nonUniqueObjects, ws);
		for (Iterator iter = nonUniqueObjects.persistableIterator(); iter.hasNext();) {
			EPMCADNamespace cadNamespace = (EPMCADNamespace)iter.next();

			EPMDocumentMaster master = (EPMDocumentMaster)mastersMap.get(cadNamespace.getMasterReference().getKey());

			if (isContainerContext(cadNamespace.getContextReference())) {
				WTContainer container;
				if (cadNamespace.getContextReference() != null && cadNamespace.getContextReference().getKey() != null) {
					container = (WTContainer)cadNamespace.getContextReference().getObject();
				} else {
					container = master.getContainer();
				}
				WTMessage wt = new WTMessage(EPMRESOURCE, "107", new Object[]{container.getDisplayIdentity(),
					cadNamespace.getCADName()});
				result.add(wt);
			} else if (ws != null && ws.equals(cadNamespace.getContextReference())) {
				Object[] arg = new Object[]{IdentityFactory.getDisplayIdentifier(master.getNumber()),
					IdentityFactory.getDisplayIdentifier(cadNamespace.getCADName()),
					filenameMap.get(cadNamespace.getCADName()),
					IdentityFactory.getDisplayIdentifier((EPMWorkspace)ws.getObject())};
				WTMessage wt = new WTMessage(EPMRESOURCE, "373", arg);
				result.add(wt);
			}
		}
		return result.toArray();
	}

	/**
	 * Maps CADName (e.g. 'truss.prt') to the master number.
	 * Only done for a workspace; returns an empty map otherwise.
	 */
	private static Map<String,String> mapFilenameToNumber(final WTCollection nonUniqueObjects, final ObjectReference ws)
		throws WTException {
		if (ws == null) {
			return Collections.emptyMap();
		}
		Map result = new HashMap(nonUniqueObjects.size());
		Set cadNames = new HashSet(nonUniqueObjects.size());
		for (Iterator master = nonUniqueObjects.persistableIterator(); master.hasNext();) {
			EPMCADNamespace cadNamespace = (EPMCADNamespace)master.next();
			cadNames.add(cadNamespace.getCADName());
		}
		// With a workspace, getMasters limits the search to that workspace's context id.
		// persistableIterator then yields the masters whose numbers are mapped.
		WTCollection masters = getMasters(cadNames, ws);
		for (Iterator master = masters.persistableIterator(); master.hasNext();) {
			EPMDocumentMaster m = (EPMDocumentMaster)master.next();
			result.put(m.getCADName(), m.getNumber());
		}
		return result;
	}

	/**
	 * Get CADNamespace objects for the given masters.
	 * @param coins
	 *            the masters
	 * @param ws
	 *            if != null retrieves only for this WS
	 * @return the EPMCADNamespace objects found
	 * @throws WTException
	 */
	private static WTSet getCADNamespaces(WTCollection coins, ObjectReference ws)
		throws WTException {
		WTHashSet result = new WTHashSet();
		if (coins.isEmpty()) {
			return result;
		}

		// Loads full records for the given master ids. Without ws, records from every context are
		// returned.
		QuerySpec qs = new QuerySpec(EPMCADNamespace.class);
		qs.appendWhere(EPMQueryHelper.buildExpression(EPMCADNamespace.class, "masterReference.key.id",
			EPMQueryHelper.extractIds(coins)), new int[]{0});

		if (ws != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(EPMCADNamespace.class, "contextReference.key.id", SearchCondition.EQUAL,
				((ObjectIdentifier)ws.getKey()).getId()), new int[]{0});
		}
		PersistenceHelper.manager.find(qs, result);
		return result;
	}

	/**
	 * Returns which items of a given coins list do have a namespace entry in a given namespace.
	 * @param theCoins
	 *            the masters to check
	 * @param theWS
	 *            the namespace context
	 * @return Collection of ObjectIdentifier
	 * @throws WTException
	 */
	private static Set<ObjectIdentifier> inCADNamespace(WTCollection theCoins, ObjectReference theWS)
		throws WTException {
		// theWS must be non-null and keyed, since its id is read without a check. Returns ids of
		// masters that have a record in that context.
		HashSet result = new HashSet();

		if (theCoins.isEmpty()) {
			return result;
		}
		QuerySpec query = new QuerySpec();

		int master = query.appendClassList(EPMCADNamespace.class, false);
		ClassAttribute masterId = new ClassAttribute(EPMCADNamespace.class, "masterReference.key.id");
		query.appendSelect(masterId, new int[]{master}, false);

		query.appendWhere(EPMQueryHelper.buildExpression(EPMCADNamespace.class, "masterReference.key.id",
			EPMQueryHelper.extractIds(theCoins)), new int[]{0});
		query.appendAnd();
		query.appendWhere(new SearchCondition(EPMCADNamespace.class,
			"contextReference.key.id", SearchCondition.EQUAL, ((ObjectIdentifier)theWS.getKey()).getId()), new int[]{0});

		QueryResult qr;
		qr = PersistenceServerHelper.manager.query(query);
		while (qr.hasMoreElements()) {
			Object[] obj = (Object[])qr.nextElement();
			long masterLong = ((BigDecimal)obj[0]).longValue();
			ObjectIdentifier id = ObjectIdentifier.newObjectIdentifier(
				wt.epm.EPMDocumentMaster.class, masterLong);
			result.add(id);
		}

		return result;
	}

	/**
	 * For a given list, method returns the masters which must be removed from the namespace/workspace. This method does not remove any entries!
	 * @param theMasters
	 *            List of masters that should stay in the namespace.
	 * @param theWorkspace
	 *            The workspace namespace to check. If null, then the common namespace will be checked.
	 * @return WTSet
	 * @throws WTException
	 */
	private static WTSet getMastersToRemove(WTCollection theMasters, ObjectReference theWorkspace)
		throws WTException {
		// Reads every master id recorded in the context and keeps those not in theMasters. A null
		// or unkeyed workspace is matched as context id 0. Example: the context holds masters 1, 2
		// and 3, and the keep set is {1, 3}, so the result is {2}.
		QuerySpec query = new QuerySpec();
		int masterIDX = query.appendClassList(EPMCADNamespace.class, false);
		ClassAttribute masterId = new ClassAttribute(EPMCADNamespace.class, "masterReference.key.id");
		query.appendSelect(masterId, new int[]{masterIDX}, false);
		if (theWorkspace != null && theWorkspace.getKey() != null) {
			query.appendWhere(new SearchCondition(EPMCADNamespace.class, "contextReference.key.id", SearchCondition.EQUAL,
				((ObjectIdentifier)theWorkspace.getKey()).getId()), new int[]{0});
		} else {
			query.appendWhere(new SearchCondition(EPMCADNamespace.class, "contextReference.key.id", SearchCondition.EQUAL,
				0L), new int[]{0});
		}
		QueryResult qr = PersistenceServerHelper.manager.query(query);
		if (logger.isDebugEnabled()) {
		    long[] coins = EPMQueryHelper.extractIds(theMasters);
		    logger.debug("Ids to exclude:");
		    for (int i = 0; i < coins.length; i++) {
		    	logger.debug(Long.valueOf(coins[i]));
		    }
		}
		WTSet result = new WTHashSet();
		while (qr.hasMoreElements()) {
			Object[] obj = (Object[])qr.nextElement();
			long masterLong = ((Number)obj[0]).longValue();
			ObjectIdentifier id = ObjectIdentifier.newObjectIdentifier(wt.epm.EPMDocumentMaster.class, masterLong);
			if (!theMasters.contains(id)) {
				if (logger.isDebugEnabled()) {
				    logger.debug("Remove " + id.getId());
				}
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * This method removes all masters that do NOT appear in the list passed in theMasters
	 * @param theMasters
	 *            List of masters to keep in the namespace
	 * @param theWorkspace
	 *            The workspace namespace to check. If null, then the common namespace will be checked
	 * @throws WTException
	 */
	private static void deleteCADNamespaces(WTCollection theMasters, ObjectReference theWorkspace)
		throws WTException {
		// Deletes, in one batch statement, the records in the context whose masters are not in
		// theMasters. No record objects are loaded.
		WTCollection mastersToRemove = getMastersToRemove(theMasters, theWorkspace);
		if (mastersToRemove == null || mastersToRemove.size() == 0) {
			return;
		}
		// Now convert to long[]
		long[] mastersArray = mastersToRemove.toArray(new long[mastersToRemove.size()]);
		if (logger.isDebugEnabled()) {
			logger.debug(" *** CADNamespaceManager.deleteCADNamespaces "
				+ mastersToRemove.size());
		}
		try {
			DeleteBatchSpec delete = new DeleteBatchSpec();
			ClassTableExpression target = new ClassTableExpression(EPMCADNamespace.class);
			delete.setTarget(target);
			CompositeWhereExpression expression = new CompositeWhereExpression(LogicalOperator.AND);
			SearchCondition contextCondition = null;
			if (theWorkspace != null && theWorkspace.getKey() != null) {
				contextCondition = new SearchCondition(EPMCADNamespace.class, "contextReference.key.id", SearchCondition.EQUAL,
					((ObjectIdentifier)theWorkspace.getKey()).getId());
			} else {
				contextCondition = new SearchCondition(EPMCADNamespace.class, "contextReference.key.id", SearchCondition.EQUAL,
					0L);
			}
			expression.append(contextCondition);
			SearchCondition cadNamespaceCond = new SearchCondition(EPMCADNamespace.class, "masterReference.key.id",
				mastersArray);
			expression.append(cadNamespaceCond);
			delete.setWhere(expression);
			PersistenceServerHelper.manager.execute(delete);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Uses the workspace's checkpoint baseline. An empty baseline deletes every record in the
	 * workspace. Otherwise the masters of the baseline documents and their dependents are kept,
	 * and the workspace's other records are removed.
	 */
	protected static void cleanNamespace(EPMWorkspace workspace) throws WTException {
		ObjectReference workspaceRef = workspace.getCheckpointReference();
		WTValuedMap masterreferences = getDocsInBaseline(workspaceRef, Collections.emptySet());
		if (masterreferences.isEmpty()) {
			deleteNamespace(workspace);
		} else {
			// keep the masters of the baseline documents and their dependent masters
			WTSet mastersToKeep = new WTHashSet();
			mastersToKeep.addAll(masterreferences.wtValues());
			mastersToKeep.addAll(CADNamespaceManager.getDependentMasters(masterreferences.wtKeySet(), false));
			WTSet mastersToDelete = findMastersToRemove(mastersToKeep, ObjectReference.newObjectReference(workspace));
			if (!mastersToDelete.isEmpty()) {
				deleteNamespaceEntries(mastersToDelete, ObjectReference.newObjectReference(workspace));
			}
		}
	}

	/**
	 * Batch-deletes every record whose context id equals the workspace's id, whatever its master.
	 */
	protected static void deleteNamespace(EPMWorkspace workspace) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting ALL namespace entries from workspace %1$s", EPMLogHelper.toString(workspace));
		}
		try {
			DeleteBatchSpec delete = new DeleteBatchSpec();
			ClassTableExpression target = new ClassTableExpression(EPMCADNamespace.class);
			delete.setTarget(target);
			SearchCondition cadNamespaceCond = new SearchCondition(EPMCADNamespace.class, "contextReference.key.id",
				SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(workspace).getId());
			delete.setWhere(cadNamespaceCond);
			PersistenceServerHelper.manager.execute(delete);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Returns ids of masters with a record in the workspace context, or in context id 0 when the
	 * reference is null or unkeyed, that are not in theMasters.
	 */
	private static WTSet findMastersToRemove(WTCollection theMasters, ObjectReference theWorkspace)
		throws WTException {
		QuerySpec query = new QuerySpec();
		int masterIndex = query.appendClassList(EPMCADNamespace.class, false);
		ClassAttribute masterId = new ClassAttribute(EPMCADNamespace.class, "masterReference.key.id");
		query.appendSelect(masterId, new int[]{masterIndex}, false);
		long workspaceId = (null == theWorkspace || null == theWorkspace.getKey()) ? 0 : ((ObjectIdentifier)theWorkspace.getKey()).getId();
		query.appendWhere(new SearchCondition(EPMCADNamespace.class, "contextReference.key.id",
			SearchCondition.EQUAL, workspaceId), new int[]{masterIndex});
		QueryResult qr = PersistenceServerHelper.manager.query(query);
		WTSet mastersToDelete = new WTHashSet();
		while (qr.hasMoreElements()) {
			Object[] obj = (Object[])qr.nextElement();
			long masterLong = ((Number)obj[0]).longValue();
			ObjectIdentifier id = ObjectIdentifier.newObjectIdentifier(
				wt.epm.EPMDocumentMaster.class, masterLong);
			if (!theMasters.contains(id)) {
				mastersToDelete.add(id);
			}
		}
		return mastersToDelete;
	}

	private static void deleteNamespaceEntries(WTCollection theMasters, ObjectReference theWorkspace)
		throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting %1$d namespace entries from %2$s", theMasters.size(),
				theWorkspace != null ? EPMLogHelper.toString(theWorkspace) : "PDM");
			// Masters are inflated only when debug logging is on, to log up to 5 entries.
			theMasters.inflate();
			logger.debug("Entries Deleted", theMasters, 5);
		}
		try {
			DeleteBatchSpec delete = new DeleteBatchSpec();
			ClassTableExpression target = new ClassTableExpression(EPMCADNamespace.class);
			delete.setTarget(target);
			CompositeWhereExpression expression = new CompositeWhereExpression(LogicalOperator.AND);
			// Context id is 0 for a null or unkeyed reference, matching the rule used by
			// findMastersToRemove.
			long workspaceId = null == theWorkspace || null == theWorkspace.getKey() ? 0 : ((ObjectIdentifier)theWorkspace.getKey()).getId();
			SearchCondition contextCondition = new SearchCondition(EPMCADNamespace.class, "contextReference.key.id",
				SearchCondition.EQUAL, workspaceId);
			expression.append(contextCondition);
			SearchCondition cadNamespaceCond = new SearchCondition(EPMCADNamespace.class, "masterReference.key.id", theMasters.toIdArray());
			expression.append(cadNamespaceCond);
			delete.setWhere(expression);
			PersistenceServerHelper.manager.execute(delete);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/**
	 * Lists the CAD names of the records. With returnOnlyCOS true, records in container contexts
	 * are skipped.
	 */
	private static List<String> getCADName(WTCollection nonUniqueObjects, boolean returnOnlyCOS)
		throws WTException {
		List result = new ArrayList();
		for (Iterator iter = nonUniqueObjects.persistableIterator(); iter.hasNext();) {
			EPMCADNamespace cMap = (EPMCADNamespace)iter.next();
			boolean cond = isContainerContext(cMap.getContextReference());
			if (!(returnOnlyCOS && cond)) {
				result.add(cMap.getCADName());
			}
		}
		return result;
	}

	/**
	 * A null reference, or one with no referenced class, counts as a container context. Otherwise
	 * the result is true only when the referenced class is assignable to WTContainer.
	 */
	private static boolean isContainerContext(ObjectReference ref) {
		boolean cond = (ref == null || ref.getReferencedClass() == null) ? true
		 : WTContainer.class.isAssignableFrom(ref.getReferencedClass());
		return cond;
	}
}
