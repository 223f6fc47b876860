package wt.ixb.publicforhandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassDisplayName;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.util.IXBOwnershipHelper;
import wt.ownership.Ownable;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionReference;
import wt.vc.VersionToObjectLink;
import wt.vc.VersionToVersionLink;
import wt.vc.struct.IteratedDescribeLink;
import wt.vc.struct.StandardStructService;

/**
 * Provides specialized implementation of Import and Export methods for Link
 * based objects.
 *
 * Applications that implement Exporters whose Windchill identities are the
 * Links need to override the following methods depending on the kind of
 * Exporter they intend to implement:
 *
 * <ul>
 * <li>{@link #getLinkStoreOwnershipType()}</li>
 * <li>{@link #getLinkClass()}</li>
 * <li>{@link #getLinkRoleATag()}</li>
 * <li>{@link #getLinkRoleBTag()}</li>
 * <li>{@link #getRoleAObject(IxbElement, Importer)}</li>
 * <li>{@link #getRoleBObject(IxbElement, Importer)}</li>
 * </ul>
 *
 */
public abstract class ExpImpForLinkObject extends ClassExporterImporterTemplate {

	// Cache for Role A object refs - mapped on IxbElement
	private Map<IxbElement, Persistable> elementToRoleARefCache = new HashMap<IxbElement, Persistable>();
	// Cache for Role B object refs - mapped on IxbElement
	private Map<IxbElement, Persistable> elementToRoleBRefCache = new HashMap<IxbElement, Persistable>();

	// List to keep track of link objects ignored via conflict resolution
	protected Map<IxbElement, Boolean> ignoredLinksCache = new HashMap<IxbElement, Boolean>();

	// List to keep track of object IDs for objects to be inflated in the ID and object Cache in the importer;
	private List<String> objIDsToInflateInCache = new ArrayList<String>();

	/**
	 * Specifies which role the Link should take ownership of.
	 *
	 */
	protected static enum LinkStoreOwnershipType {
		/**
		 * One of the roles of the Link
		 */
		ROLE_A,

		/**
		 * One of the roles of the Link
		 */
		ROLE_B,

		/**
		 * Both roles of the Link can be owners
		 */
		ROLES_BOTH,

		/**
		 * Link does not take ownership of any of the roles
		 */
		NONE;
	}

	/**
	 * Can be used to determine the role of the Link
	 *
	 */
	protected static enum LinkRole {
		/**
		 * One of the roles of the Link
		 */
		ROLE_A,

		/**
		 * One of the roles of the Link
		 */
		ROLE_B;
	}

	/**
	 * Returns the Class of the Link for which the Exporter is implemented
	 *
	 * @return Class
	 */
	protected abstract Class getLinkClass();

	/**
	 * Returns the tag used to denote object in Role A of the link
	 */
	protected abstract String getLinkRoleATag();

	/**
	 * Returns the tag used to denote object in Role B of the link
	 */
	protected abstract String getLinkRoleBTag();

	/**
	 * Tells whether the link is to be checked for checkNotCreate flags
	 * of role A objects. Default returns true.
	 */
	protected boolean isCheckNotCreateLinkForRoleA() {
		return true;
	}

	/**
	 * Tells whether the link is to be checked for checkNotCreate flags
	 * of role B objects. Default returns false.
	 */
	protected boolean isCheckNotCreateLinkForRoleB() {
		return false;
	}

	/**
	 * The method needs to be overridden to provide the information as to which
	 * role the Link takes ownership.
	 *
	 * @return LinkStoreOwnershipType
	 */
	protected abstract LinkStoreOwnershipType getLinkStoreOwnershipType();

	/**
	 * Default implementation returns false. Override the method to change this
	 * behavior.
	 *
	 * @param element
	 * @param importer
	 * @return boolean
	 */
	protected boolean isDanglingLinkAllowed(IxbElement element, Importer importer) {
		return false;
	}

	/**
	 * Default implementation returns 80.
	 */
	@Override
	public int getImportPriority() throws WTException {
		return 80;
	}

	/**
	 * Returns the Object to be taken as Role A for the Link.
	 */
	@Deprecated
	protected Persistable getRoleAObject(IxbElement element, Importer importer) throws WTException {
		return null;
	}

	/**
	 * Returns the list of Objects to be taken as Role A for the IxbElements.
	 */
	protected Map<IxbElement, Persistable> getRoleAObject(final List<IxbElement> eList, final Importer importer)
			throws WTException {
		// This is the default batch form. It calls the deprecated single-element method for each
		// element and leaves out nulls, so a missing role shows up as an absent key.
		Map<IxbElement, Persistable> refMap = new HashMap<IxbElement, Persistable>();
		for (IxbElement e : eList) {
			Persistable rObj = getRoleAObject(e, importer);
			if (rObj != null) {
				refMap.put(e, rObj);
			}
		}

		return refMap;
	}

	/**
	 * Returns the list of Objects to be taken as Role A for the IxbElements.
	 */
	protected final Map<IxbElement, Persistable> _getRoleAObject(final List<IxbElement> eList, final Importer importer)
			throws WTException {

		List<IxbElement> remainList = new ArrayList<IxbElement>();
		for (IxbElement e : eList) {
			// find if the object is already mapped to an element
			if (!elementToRoleARefCache.containsKey(e)) {
				// object needs to be looked for
				remainList.add(e);
			}
		}

		Map<IxbElement, Persistable> refMap = getRoleAObject(remainList, importer);
		if (refMap != null) {
			elementToRoleARefCache.putAll(refMap);
		}

		// This returns the whole cache and not only the entries for eList, so callers look up by
		// element. Any entry can be null when the role was not found.
		return elementToRoleARefCache;
	}

	/**
	 * Returns the Object to be taken as Role B for the Link.
	 */
	@Deprecated
	protected Persistable getRoleBObject(IxbElement element, Importer importer) throws WTException {
		return null;
	}

	/**
	 * Returns the list of Objects to be taken as Role B for the IxbElements.
	 */
	protected Map<IxbElement, Persistable> getRoleBObject(final List<IxbElement> eList, final Importer importer)
			throws WTException {
		// This is the default batch form for role B. Elements whose role is null are left out of
		// the map.
		Map<IxbElement, Persistable> refMap = new HashMap<IxbElement, Persistable>();
		for (IxbElement e : eList) {
			Persistable rObj = getRoleBObject(e, importer);
			if (rObj != null) {
				refMap.put(e, rObj);
			}
		}

		return refMap;
	}

	/**
	 * Returns the list of Objects to be taken as Role B for the IxbElements.
	 */
	protected final Map<IxbElement, Persistable> _getRoleBObject(final List<IxbElement> eList, final Importer importer)
			throws WTException {

		List<IxbElement> remainList = new ArrayList<IxbElement>();
		for (IxbElement e : eList) {
			// find if the object is already mapped to an element
			if (!elementToRoleBRefCache.containsKey(e)) {
				// object needs to be looked for
				remainList.add(e);
			}
		}

		Map<IxbElement, Persistable> refMap = getRoleBObject(remainList, importer);
		if (refMap != null) {
			elementToRoleBRefCache.putAll(refMap);
		}

		// This returns the whole role B cache, which may hold entries for elements outside eList.
		return elementToRoleBRefCache;
	}

	/**
	 * Collects the IDs of the role objects and inflates them in the importer cache.
	 */
	@Override
	public void prepareForCheckConflicts(List<IxbElement> eList, Importer importer) throws WTException {
		super.prepareForCheckConflicts(eList, importer);
		for (IxbElement e : eList) {
			checkForObjectsToInflate(e);
		}
		inflateObjsInCache(importer);
	}

	/**
	 * Inflates the role objects in the importer cache and removes the ignored
	 * links from the list.
	 *
	 */
	@Override
	public void prepareForImport(List<IxbElement> eList, Importer importer) throws WTException {
		super.prepareForImport(eList, importer);
		// Keeps track of the links that are not to be created
		List<IxbElement> ignoredEList = new ArrayList<IxbElement>();

		for (IxbElement linkElement : eList) {
			checkForObjectsToInflate(linkElement);
		}
		inflateObjsInCache(importer);

		// querying the checkNotCreate flags for this
		if (!importer.getContextData().isEstablishMissingRelationships()) {
			for (IxbElement linkElement : eList) {
				// isLinkIgnored records the link as not-create in the importer and logs it, so
				// this call has effects beyond the returned flag.
				if (isLinkIgnored(linkElement, importer)) {
					// this link is not to be created in this import
					ignoredEList.add(linkElement);
				}
			}

			// Removal happens after the loop so that eList is not changed while it is being
			// iterated.
			eList.removeAll(ignoredEList);
		}
	}

	/**
	 * Inflates objects in cache based on the objectIDs for which further
	 * processing needs to be performed
	 *
	 * @param importer
	 * @throws WTException
	 */
	private void inflateObjsInCache(Importer importer) throws WTException {
		// The local id attribute handler is called only when ids were collected. Ids build up
		// across prepare calls until deflateObjsInCache clears them.
		if (objIDsToInflateInCache.size() > 0) {
			((ExpImpForLocalIdAttr) importer.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class))
					.inflateObjsInCache(objIDsToInflateInCache, importer);
		}
	}

	/**
	 * Deflates objects in cache and clears the local list, see
	 * {@link #inflateObjsInCache(Importer)} for the corresponding method
	 *
	 * @param importer
	 * @throws WTException
	 */
	private void deflateObjsInCache(Importer importer) throws WTException {
		if (objIDsToInflateInCache.size() > 0) {
			((ExpImpForLocalIdAttr) importer.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class))
					.deflateObjsInCache(importer);
			// The id list is cleared only after a deflate, so the inflate and the deflate always
			// cover the same ids.
			objIDsToInflateInCache.clear();
		}
	}

	/**
	 * Collects the ufids or local ids of the role objects to be inflated in
	 * cache
	 *
	 * @param linkElement
	 * @throws WTException
	 */
	private void checkForObjectsToInflate(IxbElement linkElement) throws WTException {
		// ids of the role objects, ufid if present, otherwise local id
		String roleAId = null;
		String roleBId = null;
		// get the roles of the IxbELement
		String roleATag = getLinkRoleATag();
		String roleBTag = getLinkRoleBTag();
		IxbElement roleA = linkElement.getElement(roleATag);
		if (roleA != null) {
			// Check if ufid is already set
			roleAId = roleA.getValue("ufid");
			if (roleAId == null) {
				roleAId = roleA.getValue("localId");
			}
		}
		IxbElement roleB = linkElement.getElement(roleBTag);
		if (roleB != null) {
			// Check if ufid is already set
			roleBId = roleB.getValue("ufid");
			if (roleBId == null) {
				roleBId = roleB.getValue("localId");
			}
		}
		if (roleAId != null) {
			objIDsToInflateInCache.add(roleAId);
		}
		if (roleBId != null) {
			objIDsToInflateInCache.add(roleBId);
		}
	}

	/**
	 * Method to check if Link is ignored.
	 *
	 * @param linkElement
	 * @param importer
	 * @return
	 * @throws WTException
	 */
	protected boolean isLinkIgnored(IxbElement linkElement, Importer importer) throws WTException {
		boolean isLinkIgnored = false;
		// Role A and role B each use their own checkNotCreate setting. By default that is true for
		// role A and false for role B. Either role is enough to ignore the link.
		if (!importer.getContextData().isEstablishMissingRelationships()) {
			// the link is ignored if it is ignored for either the role A or the role B object
			if (IxbHndHelper.isLinkIgnored(linkElement, importer, getLinkRoleATag(), isCheckNotCreateLinkForRoleA())) {
				isLinkIgnored = true;
			} else if (IxbHndHelper.isLinkIgnored(linkElement, importer, getLinkRoleBTag(), isCheckNotCreateLinkForRoleB())) {
				isLinkIgnored = true;
			}
		}

		if (isLinkIgnored) {
			// The not-create entry is keyed by the link's unique object id, so later steps in the
			// importer can skip the link.
			importer.addToNotCreateLinkObjects(IxbHndHelper.findUniqueObjectId(linkElement));
			logLinkIgnoreMessage(linkElement);
		}

		return isLinkIgnored;
	}

	/**
	 * @param linkElement
	 * @throws WTException
	 */
	protected void logLinkIgnoreMessage(IxbElement linkElement) throws WTException {
		LogHelper.userLog("109", IxbHndHelper.findUniqueObjectId(linkElement), 10);
	}

	@Override
	public void checkConflicts(IxbElement eXml, Importer importer) throws WTException {
		super.checkConflicts(eXml, importer);
	}

	/**
	 * Finds the existing link for a single element.
	 *
	 * @see wt.ixb.publicforhandlers.ClassExporterImporterTemplate#findAmongExistingObjectsInternal(wt.facade.ixb.IxbElement, wt.ixb.publicforapps.Importer)
	 */
	@Override
	public Object findAmongExistingObjectsInternal(IxbElement eXml, Importer importer) throws WTException {
		try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForLinkObject_findAmongExistingObjects_Single")) {
			// This wraps the single element in a list to reuse the batch search. Only the first
			// pair's object is returned, which can be null or a list of several links.
			Object obj = null;
			List<IxbElement> eList = new ArrayList<>();
			eList.add(eXml);

			List<IxbHndHelper.ElementObjectPair> foundObjects = searchAmongExistingObjects(eList, importer);

			if (foundObjects != null && !foundObjects.isEmpty()) {
				obj = foundObjects.get(0).object;
			}

			return obj;
		}
	}

	/**
	 * This method checks if the Links exist in the windchill already. It first
	 * tries to find the links by their ufid. For the links not found that way
	 * it tries to find a link with the same roleA and roleB objects.
	 */
	@Override
	protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> eList, Importer importer) throws WTException {
		try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForLinkObject_findAmongExistingObjects_Multi " + eList.size())) {

			boolean isOveridden = false;
			try {
				// check whether the single element variant is overridden by the subclass
				isOveridden = IxbHndHelper.isOverridden(ExpImpForLinkObject.class, this.getClass(), "findAmongExistingObjectsInternal",
						IxbElement.class, Importer.class);
			} catch (Exception e) {
				throw new WTException(e);
			}

			int eSize = (eList == null) ? 0 : eList.size();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("ExpImpForLinkObject.findAmongExistingObjects(): overriden=" + isOveridden + " size=" + eSize);
			}

			if (isOveridden) {
				List<IxbHndHelper.ElementObjectPair> pairsFound = new ArrayList<IxbHndHelper.ElementObjectPair>();
				for (int i = 0; i < eSize; i++) {
					IxbElement linkElement = eList.get(i);
					Object linkObject = findAmongExistingObjectsInternal(linkElement, importer);
					pairsFound.add(new IxbHndHelper.ElementObjectPair(linkElement, linkObject));

					// The current object id is set around the per-element lookup so that work done
					// while handling this object is tied to it. It is reset to null afterwards.
					importer.setCurrentObjId(linkElement);
					// performing cache operations for this object
					if (linkObject != null) {
						addFoundObject(linkObject);
					}

					importer.setCurrentObjId(null);
				}

				return pairsFound;
			}

			return searchAmongExistingObjects(eList, importer);
		}
	}

	/**
	 * Find objects among the ones that are already persisted in the DB.
	 *
	 * @param eList
	 * @param importer
	 * @return
	 * @throws WTException
	 */
	private List<IxbHndHelper.ElementObjectPair> searchAmongExistingObjects(List<IxbElement> eList, Importer importer) throws WTException {

		Map<IxbElement, IxbHndHelper.ElementObjectPair> pairsFound = new HashMap<>();
		for (IxbElement linkElement : eList) {
			// check if Link is being moved or new
			if (isAnyRoleNew(linkElement, importer)) {
				pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, null));
			}

			// check if Link needs to be ignored after conflict resolution
			if (isLinkIgnored(linkElement, importer)) {
				ignoredLinksCache.put(linkElement, true);
				pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, null));
			}
		}

		// new list to be searched from the persisted entities
		List<IxbElement> eListRemaining = new ArrayList<>(eList);
		// Elements already settled above are removed before the ufid search so they are not
		// searched a second time.
		eListRemaining.removeAll(pairsFound.keySet());

		List<IxbHndHelper.ElementObjectPair> eoPairsFromUfid = findAmongExistingObjectsByUfid(eListRemaining, importer);

		// Without establishing missing relationships only the ufid search is used
		if (!importer.getContextData().isEstablishMissingRelationships()) {
			List<IxbHndHelper.ElementObjectPair> eoPairs = new ArrayList<>();
			for (Map.Entry<IxbElement, IxbHndHelper.ElementObjectPair> entry : pairsFound.entrySet()) {
				eoPairs.add(entry.getValue());
			}

			if (!eoPairsFromUfid.isEmpty()) {
				eoPairs.addAll(eoPairsFromUfid);
			}
			return eoPairs;
		}

		// Links not found by ufid are searched again by their role objects
		Map<IxbElement, IxbHndHelper.ElementObjectPair> eList2BSearchSecondTime = new HashMap<>();
		for (IxbHndHelper.ElementObjectPair eoPair : eoPairsFromUfid) {
			if (eoPair.object == null) {
				eList2BSearchSecondTime.put(eoPair.element, eoPair);
			} else {
				pairsFound.put(eoPair.element, eoPair);
			}
		}

		if (!eList2BSearchSecondTime.isEmpty()) {
			// now trying to find the same link if it already exists by checking the ends
			ArrayList<IxbElement> eList2BSearch = new ArrayList<>(eList2BSearchSecondTime.keySet());
			Map<IxbElement, Persistable> eListRefsA = _getRoleAObject(eList2BSearch, importer);
			Map<IxbElement, Persistable> eListRefsB = _getRoleBObject(eList2BSearch, importer);

			// check for missing endpoints
			Set<IxbElement> rolesToRemov = new HashSet<>();

			// As we need to expand the links to find if they already exists, we are collecting the Persistable(s) to expand the list
			WTCollection expandPersst = new WTHashSet();

			// As the expand will not have the elements to element mapping,
			// we use this to get the mapping.
			for (Iterator<IxbElement> iter = eList2BSearchSecondTime.keySet().iterator(); iter.hasNext();) {
				IxbElement linkElement = iter.next();

				Persistable aRef = eListRefsA.get(linkElement);
				Persistable bRef = eListRefsB.get(linkElement);

				// If either role cannot be resolved, no existing link can join them. The element
				// is marked ignored, and createObject will then skip it as well.
				if (aRef == null || bRef == null) {
					// if the roles are null then there is nothing to search
					pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, null));
					// We know that the Link does not exist as the ends are missing.
					ignoredLinksCache.put(linkElement, true);
					rolesToRemov.add(linkElement);
				} else {
					// the expand starts from the roleA object only
					expandPersst.add(aRef);
				}
			}
			// Elements with a missing end are removed so the second loop only handles elements
			// whose role A was added to the expand.
			eList2BSearchSecondTime.keySet().removeAll(rolesToRemov);

			// expand the roleBObject in links with roleA
			Map<?, ?> linksWithRoleA = PersistenceServerHelper.expand(expandPersst, "roleBObject", getLinkClass());

			for (Iterator<IxbElement> iter = eList2BSearchSecondTime.keySet().iterator(); iter.hasNext();) {
				IxbElement linkElement = iter.next();
				// check through all the roleA objects found
				Persistable roleAObject = eListRefsA.get(linkElement);
				WTArrayList links = null;
				// now check if any of the links that have the roleA have the
				// same roleB as well
				if (linksWithRoleA != null) {
					// Links from the expand are keyed by the role A reference, so the lookup key
					// must be the same kind the expand produced: a VersionReference for
					// version-based role A, an ObjectReference otherwise. With the wrong kind,
					// every lookup misses and each link is reported as not found.
					if (isVersionReference(true)) {
						links = (WTArrayList) linksWithRoleA.get(VersionReference.newVersionReference((Iterated) roleAObject));
					} else {
						links = (WTArrayList) linksWithRoleA.get(ObjectReference.newObjectReference(roleAObject));
					}
				}

				if (links == null || links.isEmpty()) {
					// if there are no links then there is no link to search for
					pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, null));
					continue;
				}

				// This keeps the role B matches among the links found through role A.
				WTArrayList finalLinkList = new WTArrayList();
				for (int j = 0; j < links.size(); j++) {
					// check if the links have the same roleB as the roleB of the
					// current element
					if (((BinaryLink) links.getPersistable(j)).getRoleBObjectRef().getObject().equals(eListRefsB.get(linkElement))) {
						finalLinkList.add(links.getPersistable(j));
					}
				}
				if (finalLinkList.isEmpty()) {
					pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, null));
				} else if (finalLinkList.size() == 1) {
					Persistable link = finalLinkList.getPersistable(0);
					pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, link));
				} else {
					// When two or more existing links join the same role objects, the whole list
					// is stored as the pair's object. findAmongMultipleLinksBetweenSameRole then
					// has to narrow it to one link or throw.
					pairsFound.put(linkElement, new IxbHndHelper.ElementObjectPair(linkElement, finalLinkList));
				}
			}
		}

		// Checking if there are multiple Links found between the same role objects
		pairsFound = findAmongMultipleLinksBetweenSameRole(pairsFound, importer);

		return new ArrayList<>(pairsFound.values());
	}

	/**
	 * Find objects by UFID from existing objects.
	 *
	 * @param eList
	 * @param importer
	 * @return
	 * @throws WTException
	 */
	private final List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsByUfid(List<IxbElement> eList, Importer importer) throws WTException {
		try (ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForLinkObject_findAmongExistingObjects_Private")) {
			LOGGER.info("ExpImpForLinkObject_findAmongExistingObjects_Private start");

			List<IxbHndHelper.ElementObjectPair> eoPairs = new ArrayList<>();

			// the ufid search is only done for collaboration imports
			boolean collaboration = IxbHndHelper.isCollaborationIntent(importer);

			if (!collaboration) {
				for (IxbElement element : eList) {
					eoPairs.add(new IxbHndHelper.ElementObjectPair(element, null));
				}
				return eoPairs;
			}

			Map<String, IxbElement> ufidToElement = new HashMap<>();
			Map<WTContainerRef, List<String>> ufidsByContainerRef = new HashMap<>();
			List<String> noContainerUfids = new ArrayList<>();

			for (int i = 0; i < eList.size(); i++) {
				IxbElement eXml = eList.get(i);

				String oUfid = eXml.getValue("ObjectID/ufid");

				// ufid could be null
				if (oUfid == null) {
					// nothing to search just add it to the list
					eoPairs.add(new IxbHndHelper.ElementObjectPair(eXml, null));
				} else {
					oUfid = oUfid.trim();
					ufidToElement.put(oUfid, eXml);

					// ufid is not null
					// find the container ref associated with it
					WTContainerRef cr = IxbHndHelper.getContainerRefFromImporter(eXml, importer);
					// Ufids with no container are collected here but are not searched, so these
					// elements get a pair with no object from this method.
					if (cr == null) {
						noContainerUfids.add(oUfid);
						eoPairs.add(new IxbHndHelper.ElementObjectPair(eXml, null));
					} else {
						List<String> ufidsUC = ufidsByContainerRef.get(cr);
						if (ufidsUC == null) {
							ufidsUC = new ArrayList<>();
							ufidsByContainerRef.put(cr, ufidsUC);
						}
						ufidsUC.add(oUfid);
					}
				}
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("ExpImpForLinkObject_findAmongExistingObjects_Private: ufids" + ufidsByContainerRef);
			}

			for (Map.Entry<WTContainerRef, List<String>> entry : ufidsByContainerRef.entrySet()) {
				// get the objects with the ufids
				Map<?, ?> ufidToObject = IxbHndHelper.getObjectsOfUfidStrings(entry.getValue(), importer, entry.getKey());

				// This loop walks only the ufids of the current container, so each element gets
				// one pair.
				for (String ufid : entry.getValue()) {
					IxbHndHelper.ElementObjectPair eoPair = new IxbHndHelper.ElementObjectPair();
					eoPair.element = ufidToElement.get(ufid);
					eoPair.object = ufidToObject.get(ufid);

					if (eoPair.object != null) {
						addFoundObject(eoPair.object);
					}

					eoPairs.add(eoPair);
				}
			}

			LOGGER.info("ExpImpForLinkObject_findAmongExistingObjects_Private end");
			return eoPairs;
		}
	}

	/**
	 * Find if there are multiple Links between the same role objects and needs to find the exact Link.
	 *
	 * @param ePairs
	 * @param importer
	 * @return
	 * @throws WTException
	 */
	protected Map<IxbElement, IxbHndHelper.ElementObjectPair> findAmongMultipleLinksBetweenSameRole(Map<IxbElement, IxbHndHelper.ElementObjectPair> ePairs,
			Importer importer) throws WTException {
		for (Map.Entry<IxbElement, IxbHndHelper.ElementObjectPair> currEntry : ePairs.entrySet()) {
			// The default refuses to choose among several links that join the same roles.
			// Subclasses must override this to pick the exact link, or the import fails with a
			// WTException.
			if (currEntry.getValue().object != null && currEntry.getValue().object instanceof WTArrayList
					&& ((WTArrayList) currEntry.getValue().object).size() > 1) {
				// found multiple Link object created between same Role A and Role B objects...throw WTException requesting to override this method to find exact Link
				throw new WTException("findAmongMultipleLinksBetweenSameRole needs to be overriden to find exact link");
			}
		}
		return ePairs;
	}

	/**
	 * Implementation creates a new Binary Link object with the roles returned
	 * by getRoleAObject and getRoleBObject implementations.
	 *
	 * @see #getRoleAObject(IxbElement, Importer)
	 * @see #getRoleBObject(IxbElement, Importer)
	 */
	@Override
	public Object createObject(IxbElement eXml, Importer importer) throws WTException {
		// creating the link only if it is not ignored
		if (ignoredLinksCache.containsKey(eXml) || isLinkIgnored(eXml, importer)) {
			return null;
		}

		// check if the sides of the link exist
		Persistable aRef = elementToRoleARefCache.get(eXml);
		// Roles are read from the search cache first. If that misses, the batch resolver is called
		// for just this element, and the result is not written back to the cache.
		if (aRef == null) {
			List<IxbElement> eList = new ArrayList<>();
			eList.add(eXml);
			aRef = getRoleAObject(eList, importer).get(eXml);
		}
		Persistable bRef = elementToRoleBRefCache.get(eXml);
		if (bRef == null) {
			List<IxbElement> eList = new ArrayList<>();
			eList.add(eXml);
			bRef = getRoleBObject(eList, importer).get(eXml);
		}
		// validating endpoints
		if (validateEndpoints(eXml, importer, aRef, bRef)) {
			return createLinkObject(eXml, importer, aRef, bRef);
		}

		return null;
	}

	/**
	 * Validate endpoints and log errors/warnings if endpoints are missing
	 *
	 * @param eXml
	 * @param importer
	 * @param aRef
	 * @param bRef
	 * @return
	 * @throws WTException
	 */
	protected boolean validateEndpoints(IxbElement eXml, Importer importer, Persistable aRef, Persistable bRef) throws WTException {
		boolean areEndpointsExisting = false;
		// The link is created only when both ends exist. A dangling link is only logged as a
		// warning, and validation still returns false, so no link is created.
		if (aRef != null && bRef != null) {
			// both the endpoints exist
			areEndpointsExisting = true;
		} else if (isDanglingLinkAllowed(eXml, importer) && (importer.isIgnoreMissingRoleFailure())) {
			// one of the end points is missing but dangling links are allowed
			// and missing roles are to be ignored
			// hence logging the warning message
			logWarningMessageForDanglingLinks(aRef, bRef);
		} else {
			// logMissingEndpointsError throws by default, so a missing end stops this element's
			// import unless a subclass overrides it.
			logMissingEndpointsError(aRef, bRef);
		}

		return areEndpointsExisting;
	}

	/**
	 * Log missing endpoint warnings
	 *
	 * @param aRef
	 * @param bRef
	 * @throws WTException
	 */
	protected void logWarningMessageForDanglingLinks(Persistable aRef, Persistable bRef) throws WTException {
		String linkDispName = new ClassDisplayName(getLinkClass().getName()).getLocalizedMessage(WTContext.getContext().getLocale());

		// This warns about whichever end exists; the display name of that end identifies the link.
		if (aRef == null && bRef == null) {
			LogHelper.userWarning("REL_IGNORED_BOTH_ENDS_MISSING", new Object[] { linkDispName });
		} else if (aRef != null) {
			LogHelper.userWarning("REL_IGNORED_MISSING_OTHER_END",
					new Object[] { IdentityFactory.getDisplayIdentity(aRef).toString(), linkDispName });
		} else {
			LogHelper.userWarning("REL_IGNORED_MISSING_OTHER_END",
					new Object[] { IdentityFactory.getDisplayIdentity(bRef).toString(), linkDispName });
		}
	}

	/**
	 * Prepare and Log missing Endpoint Error
	 *
	 * @param aRef
	 * @param bRef
	 * @throws WTException
	 */
	protected void logMissingEndpointsError(Persistable aRef, Persistable bRef) throws WTException {
		// one or both the ends do not exist
		throw new WTException("Import of Link failed. One or both the ends of Link are missing.");
	}

	/**
	 * Creates a new Link object of getLinkClass() type using the RoleA and
	 * RoleB objects.
	 *
	 */
	protected abstract Object createLinkObject(IxbElement eXml, Importer importer, Persistable aRoleObj, Persistable bRoleObj)
			throws WTException;

	/**
	 * The implementation stores the Link object by doing required Ownership
	 * propagation by invoking takeOwnership and releaseOwnership methods.
	 */
	@Override
	public Object storeObject(Object obj, IxbElement eXml, Importer importer) throws WTException {
		try {
			return persistLinkObject(obj, eXml, importer);
		} catch (WTException e) {
			LogHelper.devExc(e, getClass().getName() + ".storeObject: could not store a " + getLinkClass().getName());
		}

		return null;
	}

	/**
	 * Persist a link using PersistenceHelper. Will take ownership of selected endpoints.
	 *
	 * @param obj
	 * @param eXml
	 * @param importer
	 * @return
	 * @throws WTException
	 */
	protected Object persistLinkObject(Object obj, IxbElement eXml, Importer importer) throws WTException {
		WTValuedMap mapForOwnership = null;
		// get the role that needs taking ownership
		WTSet ownerObj = getObjectsForOwnership((BinaryLink) obj);
		// get the ownership of the objects relating to this link
		if (!ownerObj.isEmpty()) {
			// Ownership of the role objects is held only for the store. takeOwnership's map is
			// passed back to releaseOwnership.
			mapForOwnership = IXBOwnershipHelper.takeOwnership(ownerObj, importer.getContextData().isEstablishMissingRelationships());
		}

		// Storing the object
		Object newObj = null;
		try {
			newObj = PersistenceHelper.manager.store((WTObject) obj);
		} finally {
			// release the ownership only if it was taken
			if (!ownerObj.isEmpty()) {
				// release the ownership
				IXBOwnershipHelper.releaseOwnership(mapForOwnership, importer.getContextData().isEstablishMissingRelationships());
			}
		}

		return newObj;
	}

	/**
	 * Stores the Link objects, one by one through storeObject if the single object
	 * methods are overridden, otherwise all at once.
	 *
	 * @param ePairs
	 * @param importer
	 *
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> storeObjects(List<IxbHndHelper.ElementObjectPair> ePairs, Importer importer) throws WTException {
		try (ProfilePoint pp = ProfilePoint
				.profileAction("ProfAction_ExpImpForLinkObject_storeObjects_Multi - " + ePairs.size())) {

			List<IxbHndHelper.ElementObjectPair> modifiedEOPairs = new ArrayList<>();
			List<IxbHndHelper.ElementObjectPair> linkObjectsToStore = new ArrayList<>();

			// get the status of the overriden methods...if these are overridden then
			// we will be using the old methods

			boolean isOldOveridden = false;
			try {
				// overriden method of the above new methods
				isOldOveridden = IxbHndHelper.isOverridden(ExpImpForLinkObject.class, this.getClass(), "storeObject",
						Object.class, IxbElement.class, Importer.class);
				if (!isOldOveridden) {
					isOldOveridden = IxbHndHelper.isProtectedOverriden(this.getClass(), "persistLinkObject", Object.class, IxbElement.class,
							Importer.class);
				}
			} catch (Exception e) {
				throw new WTException(e);
			}

			int eSize = (ePairs == null) ? 0 : ePairs.size();

			// For describe links, this flag in the transaction's global map tells the struct
			// service to skip its own describe link handling during the store.
			if (IteratedDescribeLink.class.isAssignableFrom(getLinkClass())) {
				// Add a hint to the java transaction object to enable lean-on-structure handling
				Transaction.getGlobalMap().put(StandardStructService.STRUCT_SERVICE_DESCRIBELINK_IGNORE_KEY, new Boolean(true));
			}

			if (isOldOveridden) {
				// use the old implementation
				for (int i = 0; i < eSize; i++) {
					// this could be a link object or version link object
					IxbHndHelper.ElementObjectPair eoPair = ePairs.get(i);
					importer.setCurrentObjId(eoPair.element);

					// store the object, null if it could not be stored
					eoPair.object = storeObject(eoPair.object, eoPair.element, importer);
					if (eoPair.object != null) {
						modifiedEOPairs.add(eoPair);
					}
					importer.setCurrentObjId(null);
				}

				// return the list of successfully modified object
				return modifiedEOPairs;
			}

			for (IxbHndHelper.ElementObjectPair ePair : ePairs) {
				linkObjectsToStore.add(ePair);
			}

			// not overriden so use the new implementation
			try {
				// the link is properly formed and hence storing it

				linkObjectsToStore = persistLinkObject(linkObjectsToStore, importer);
			} catch (WTException we) {
				LogHelper.devExc(we, getClass().getName() + ".storeObject: could not store a " + getLinkClass().getName());
				// A failed batch store is logged and null is returned, instead of a partial list.
				linkObjectsToStore = null;
			}

			return linkObjectsToStore;
		}
	}

	/**
	 * Persist a list of link using PersistenceHelper. Will take ownership of selected endpoints.
	 *
	 * @param ePairs
	 * @param importer
	 * @return
	 * @throws WTException
	 */
	protected List<IxbHndHelper.ElementObjectPair> persistLinkObject(List<IxbHndHelper.ElementObjectPair> ePairs, Importer importer) throws WTException {
		WTValuedMap mapForOwnership = null;
		// get the role that needs taking ownership
		WTSet ownerObj = new WTHashSet();

		WTCollection linksToStore = new WTArrayList();
		// adding all the links that will be stored to a collection and
		// collecting ownership objects.
		for (IxbHndHelper.ElementObjectPair ePair : ePairs) {
			// Add the object to list of objects to store.
			linksToStore.add(ePair.object);
			// Add the ownerObject to a hash set so that objects are not repeated unnecessarily
			WTSet ownerObjs = getObjectsForOwnership((BinaryLink) ePair.object);
			// The owner set removes duplicates, so a role object shared by several links has its
			// ownership taken only once.
			ownerObj.addAll(ownerObjs);
		}

		// get the ownership of the objects relating to this link
		if (!ownerObj.isEmpty()) {
			mapForOwnership = IXBOwnershipHelper.takeOwnership(ownerObj, importer.getContextData().isEstablishMissingRelationships());
		}

		// Storing the object
		try {
			// All links are stored in a single call. Ownership is released in the finally block
			// even if the store throws.
			PersistenceHelper.manager.store(linksToStore);
		} catch (WTException e) {
			// re-throwing it since the release of ownership needs to be performed before exiting
			throw e;
		} finally {
			try {
				// release the ownership only if it was taken
				if (!ownerObj.isEmpty()) {
					// release the ownership
					IXBOwnershipHelper.releaseOwnership(mapForOwnership, importer.getContextData().isEstablishMissingRelationships());
				}
			} catch (WTException releaseE) {
				// log exception
				LogHelper.devExcFinalize(releaseE, "Exception trying to releaseOwnership", importer.getApplicationImportHandler());
			}
		}

		return ePairs;
	}

	/**
	 * checks if multiple objects can be processed at once.
	 * This is allowed only if none of the single object methods are overridden
	 *
	 * @return true if the multiple object flow is allowed
	 * @throws WTException
	 */
	@Override
	protected boolean isMultiObjFlowAllowed() throws WTException {
		try {
			// The batch flow is allowed only when none of the single-object overrides are present:
			// importElement, storeObject, and persistLinkObject(Object, ...).
			if (IxbHndHelper.isOverridden(ClassExporterImporterTemplate.class, this.getClass(), "importElement",
					IxbElement.class, Importer.class)) {
				return false;
			}
			if (IxbHndHelper.isOverridden(ExpImpForLinkObject.class, this.getClass(), "storeObject",
					Object.class, IxbElement.class, Importer.class)
					|| IxbHndHelper.isProtectedOverriden(this.getClass(), "persistLinkObject", Object.class, IxbElement.class,
							Importer.class)) {
				return false;
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
		return true;
	}

	/**
	 * Overriding importElements method to deflate objects in cache (if any).
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> importElements(final List<IxbElement> eList1, final Importer importer1, String importItemName,
			String importItemType) throws WTException {
		List<IxbHndHelper.ElementObjectPair> ePairs = super.importElements(eList1, importer1, importItemName, importItemType);
		// The deflate happens after the whole import, so the ids inflated in the prepare steps
		// remain cached during conflict checks, lookup and store.
		deflateObjsInCache(importer1);
		return ePairs;
	}

	/**
	 * Return all the object that need to have ownership from the given link
	 *
	 * @param obj
	 * @return
	 */
	protected WTSet getObjectsForOwnership(BinaryLink obj) {
		LinkStoreOwnershipType ownershipType = getLinkStoreOwnershipType();

		WTSet ownerObj = new WTHashSet();
		// check which role has the ownership
		switch (ownershipType) {
		case ROLE_A:
			// Only Ownable roles are collected; other role objects are skipped without an error.
			// NONE returns an empty set, so ownership is neither taken nor released.
			if (obj.getRoleAObject() != null) {
				Persistable roleAObj = obj.getRoleAObject();

				// check if the object is ownable
				if (roleAObj instanceof Ownable) {
					ownerObj.add(roleAObj);
				}
			}
			break;
		case ROLE_B:
			if (obj.getRoleBObject() != null) {
				Persistable roleBObj = obj.getRoleBObject();
				// check if the object is ownable
				if (roleBObj instanceof Ownable) {
					ownerObj.add(roleBObj);
				}
			}
			break;
		case ROLES_BOTH:
			if (obj.getRoleAObject() != null) {
				Persistable roleAObj = obj.getRoleAObject();

				// check if the object is ownable
				if (roleAObj instanceof Ownable) {
					ownerObj.add(roleAObj);
				}
			}

			if (obj.getRoleBObject() != null) {
				Persistable roleBObj = obj.getRoleBObject();
				// check if the object is ownable
				if (roleBObj instanceof Ownable) {
					ownerObj.add(roleBObj);
				}
			}
			break;
		case NONE:

			break;
		}

		return ownerObj;
	}

	/**
	 * Calls FederatableServerHelper.service.getUfids on list of the roles in the link.
	 *
	 * @param oidCollection
	 * @param exporter
	 * @throws WTException
	 */
	@Override
	public void prepareForExport(WTCollection oidCollection, Exporter exporter) throws WTException {
		super.prepareForExport(oidCollection, exporter);
		WTCollection refCollection = new WTArrayList();

		// Get the LinkObject Class
		Class linkClass = getLinkClass();
		// Get the subset for the Links
		Iterator res = oidCollection.subCollection(linkClass).persistableIterator();
		// Iterate over them
		while (res.hasNext()) {
			BinaryLink link = (BinaryLink) res.next();
			// Add their roles to the refCollection
			refCollection.add(link.getRoleAObject());
			refCollection.add(link.getRoleBObject());
		}

		// Restrict the refCollection to Persistable that need ufids
		WTCollection fedRefCollection = refCollection.subCollection(Federatable.class);

		// get the ufids for the objects.
		FederatableServerHelper.service.getUfids(fedRefCollection);
	}

	/**
	 * Clearing the endpoint caches
	 *
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> finalizeImportObjects(boolean lastObject, List<IxbHndHelper.ElementObjectPair> eoPairBatch, Importer importer)
			throws WTException {
		super.finalizeImportObjects(lastObject, eoPairBatch, importer);
		// clear cache
		elementToRoleARefCache.clear();
		elementToRoleBRefCache.clear();
		ignoredLinksCache.clear();
		return eoPairBatch;
	}

	/**
	 * Returns the tags of the Link end points as specified by the individual exporters. The index in the array is used to identify the roles using {@link LinkRole#ROLE_A} and
	 * {@link LinkRole#ROLE_B}
	 *
	 * @return
	 */
	public String[] getLinkEndTags() {
		// Index 0 is the role A tag and index 1 is the role B tag, matching the order of LinkRole.
		String[] linkEnds = new String[] { getLinkRoleATag(), getLinkRoleBTag() };
		return linkEnds;
	}

	/**
	 * Tells whether the Link can be a role object.
	 *
	 * @return Return false by default. Override this method to return true when the Link can be a role object
	 */
	public boolean canLinkBeARoleObject() {
		return false;
	}

	/**
	 * Returns true if the role A or the role B object was created new by this import.
	 *
	 * @param element
	 * @param importer
	 * @return boolean
	 */
	protected final boolean isAnyRoleNew(IxbElement element, Importer importer) throws WTException {
		String aRoleTag = getLinkRoleATag();
		String bRoleTag = getLinkRoleBTag();

		// get the role of the link
		IxbElement aRole = element.getElement(aRoleTag);
		IxbElement bRole = element.getElement(bRoleTag);

		// use the ufids for now if that is null local id is used.
		String oUfid = aRole.getValue("ufid");
		if (oUfid == null) {
			oUfid = aRole.getValue("localId");
		}

		// get if the object if was created or not
		Boolean objectIsNew = IxbHndHelper.getObjectIsNewByOldObjectId(oUfid, importer);

		if (objectIsNew != null && objectIsNew) {
			return true;
		}

		oUfid = bRole.getValue("ufid");
		if (oUfid == null) {
			oUfid = bRole.getValue("localId");
		}

		// get if the object if was created or not
		objectIsNew = IxbHndHelper.getObjectIsNewByOldObjectId(oUfid, importer);
		if (objectIsNew != null && objectIsNew) {
			return true;
		}

		return false;
	}

	@Override
	/**
	 * Saves the link objects while holding ownership of their role objects.
	 */
	public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> ePairs, Importer importer) throws WTException {
		// create a collection of elements and objects and call multiple update
		WTList objsToUpdate = new WTArrayList();

		WTValuedMap mapForOwnership = null;
		// get the roles that needs taking ownership
		WTSet ownerObj = new WTHashSet();

		for (IxbHndHelper.ElementObjectPair ePair : ePairs) {
			// Add the object to list of objects to update.
			if (ePair.object != null) {
				objsToUpdate.add(ePair.object);
				// Add the ownerObject to a hash set so that objects are not repeated unnecessarily
				WTSet ownerObjs = getObjectsForOwnership((BinaryLink) ePair.object);
				ownerObj.addAll(ownerObjs);
			}
		}

		// get the ownership of the objects relating to this link
		if (!ownerObj.isEmpty()) {
			mapForOwnership = IXBOwnershipHelper.takeOwnership(ownerObj, importer.getContextData().isEstablishMissingRelationships());
		}

		// Update the objects.
		LOGGER.info("Updating link objects");

		try {
			// The save result is returned. Ownership is released in finally whether the save
			// succeeds or throws, and a failed release is only logged.
			return (WTList) PersistenceHelper.manager.save(objsToUpdate);
		} catch (WTException e) {
			// re-throwing it since the release of ownership needs to be performed before exiting
			throw e;
		} finally {
			try {
				// release the ownership only if it was taken
				if (!ownerObj.isEmpty()) {
					// release the ownership
					IXBOwnershipHelper.releaseOwnership(mapForOwnership, importer.getContextData().isEstablishMissingRelationships());
				}
			} catch (WTException releaseE) {
				// log exception
				LogHelper.devExcFinalize(releaseE, "Exception trying to releaseOwnership", importer.getApplicationImportHandler());
			}
		}
	}

	protected boolean isVersionReference(boolean isHandlingRoleA) {
		Class linkClass = getLinkClass();

		// Version-to-version links use version references on both sides. Otherwise only the
		// versioned side uses one: role A for VersionToObjectLink, role B for ObjectToVersionLink.
		if (VersionToVersionLink.class.isAssignableFrom(linkClass)) {
			return true;
		}

		if (isHandlingRoleA) {
			return VersionToObjectLink.class.isAssignableFrom(linkClass);
		} else {
			return ObjectToVersionLink.class.isAssignableFrom(linkClass);
		}
	}
}
