package wt.change2.ixb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.ObjectToVersionLink;
import wt.vc.VersionReference;
import wt.vc.VersionToObjectLink;
import wt.vc.VersionToVersionLink;

/**
 * Abstract super class for Change Link handlers. The following methods
 * are overridden in this class:
 * <p>
 * <ul>
 * <li>isDanglingLinkAllowed</li>
 * <li>getLinkStoreOwnershipType</li>
 * <li>logMissingEndpointsError</li>
 * </ul>
 * <p>
 * Child classes must implement the following abstract methods:
 * <p>
 * <ul>
 * <li>getLinkResourceEntry</li>
 * <li>isRoleAFirst</li>
 * </ul>
 * <p>
 * During import, the references to the role A and role B endpoint objects found
 * for the elements are cached so they need not be looked up again when the
 * roles of existing links are checked.
 */
public abstract class ExpImpForChangeLink extends ExpImpForLinkObject
{
	// IXB logger
	private static final Logger logger = LogR.getLogger(ExpImpForChangeLink.class.getName());

	/**
	 * Each role gets exactly one of these suffixes on export: the UFID one for Federatable
	 * endpoints, otherwise the local id one. logRoleIdString tries the UFID tag first and falls
	 * back to the local id tag.
	 */
	protected static final String LOCAL_ID_TAG_SUFFIX = "/localId";
	protected static final String UFID_TAG_SUFFIX     = "/ufid";

	/**
	 * Endpoint references keyed by link element and filled as a side effect of the role lookups.
	 * importRoleObject reads them, and they are cleared at the end of importObjectsAttributes, so
	 * entries only hold for one batch.
	 */
	private final Map<IxbElement, WTReference> roleARefCache = new HashMap<>();
	private final Map<IxbElement, WTReference> roleBRefCache = new HashMap<>();

	/**
	 * Built from this class's literal, not the runtime subclass, so every subclass shares these
	 * names. Example: "ProfAction_CME_ExpImpForChangeLink_exportAttributes_all".
	 */
	private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + ExpImpForChangeLink.class.getSimpleName()+"_";
	private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + ExpImpForChangeLink.class.getSimpleName()+"_";


	/**
	 * Subclass defines which role, A or B, is exported first.
	 * @return true if role A is first, false if role B is first
	 */
	protected abstract boolean isRoleAFirst();

	/**
	 * Subclasses define an I-resource entry to define the "business" name of the
	 * change link.
	 * @return I-resource entry to use in logging.
	 */
	protected abstract String getLinkResourceEntry();


	/**
	 * Return the cached WTReference for the object. If isRoleA is true, then the cache
	 * for roleA references is used, else roleB.
	 * @param element IXB element to find links for
	 * @param isRoleA if true, roleA WTReference is returned
	 * @return The cached WTReference or null if not defined.
	 */
	protected WTReference getCachedRoleRef(IxbElement element, boolean isRoleA)
	{
		// Returns null when no endpoint was found for the element or the cache has already been
		// cleared.
		return isRoleA ? roleARefCache.get(element) : roleBRefCache.get(element);
	}


	/**
	 * Populate roleARefCache and roleBRefCache with WTReferences to the role A and
	 * role B objects for all elements in the list. A cache is only filled
	 * if it is null.
	 * @param list an array of {element, WTObject pairs} to be imported
	 * @param importer An instance of the IXB importer.
	 * @throws WTException When IXB framework error occurs.
	 */
	private void initializeImportCaches(List<IxbHndHelper.ElementObjectPair> list, Importer importer)
	throws WTException
	{
		if ((roleARefCache != null) && (roleBRefCache != null))
			return;

		final List<IxbElement> elements = new ArrayList<>(list.size());

		for (IxbHndHelper.ElementObjectPair pair : list)
			elements.add(pair.element);

		if (roleARefCache == null)
			getRoleAObject(elements, importer);

		if (roleBRefCache == null)
			getRoleBObject(elements, importer);
	}


	/**
	 * Clear the roleARefCache and roleBRefCache, called at completion of
	 * importObjectsAttributes.
	 */
	private void clearImportCaches()
	{
		roleARefCache.clear();
		roleBRefCache.clear();
	}


	/**
	 * Override of parent's getRoleAObject that stores off the WTReferences for
	 * all RoleAs in the cache so an additional find isn't necessary when the
	 * attributes are imported.
	 * @param elementList IXB elements to find links for
	 * @param importer An instance of the IXB importer.
	 * @return Hashmap of (element, wtObject) pairs for elementList.
	 * @throws WTException When IXB framework error occurs.
	 */
	@Override
	protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> elementList, Importer importer)
	throws WTException
	{
		final boolean isRoleA = true;
		final String qualifiedXPath = getLinkRoleATag();
		// False means lookup failures are not suppressed and propagate as WTException.
		final boolean ignoreExceptions = false;

		final Map<IxbElement, Persistable> roleAObject = IxbHndHelper.getEndOftheLink (elementList, importer, qualifiedXPath, ignoreExceptions, null);

		// Only a non-empty result is cached. Whether version or object references are made follows
		// the role type of the link class.
		if ( (roleAObject != null) && !roleAObject.isEmpty() )
			roleARefCache.putAll( createRoleRefMap(roleAObject, isVersionRef(isRoleA)) );

		return roleAObject;
	}


	/**
	 * Override of parent's getRoleBObject that stores off the WTReferences for
	 * all RoleBs in the cache so an additional find isn't necessary when the
	 * attributes are imported.
	 * @param elementList IXB elements to find links for
	 * @param importer An instance of the IXB importer.
	 * @return Hashmap of (element, wtObject) pairs for elementList.
	 * @throws WTException When IXB framework error occurs.
	 */
	@Override
	protected Map<IxbElement, Persistable> getRoleBObject (List<IxbElement> elementList, Importer importer)
	throws WTException
	{
		final boolean isRoleA = false;
		final String qualifiedXPath = getLinkRoleBTag();
		final boolean ignoreExceptions = false;

		final Map<IxbElement, Persistable> roleBObject = IxbHndHelper.getEndOftheLink(elementList, importer, qualifiedXPath, ignoreExceptions, null);

		if ( (roleBObject != null) && !roleBObject.isEmpty() )
			roleBRefCache.putAll(createRoleRefMap(roleBObject, isVersionRef(isRoleA)) );

		return roleBObject;
	}


	/**
	 * Create a HashMap of (IxbElement, WTReference) pairs based on a map of
	 * (IxbElement, WTObject) pairs. If fromVersion is true, a VersionReference is
	 * created for each object, otherwise an ObjectReference. References to
	 * persistent objects are deflated.
	 * @param objectMap Map of incoming WTObjects with associated elements.
	 * @param fromVersion if true, then the roles are VersionReferences, else they
	 *          are ObjectReferences.
	 * @return Map of {element, WTReference} pairs.
	 * @throws WTException When IXB framework error occurs.
	 */
	private Map<IxbElement, WTReference> createRoleRefMap(Map<IxbElement, Persistable> objectMap, boolean fromVersion)
	throws WTException
	{
		final Map<IxbElement, WTReference> wtRefMap = new HashMap<IxbElement, WTReference>(objectMap.size());

		for (Map.Entry<IxbElement, Persistable> element : objectMap.entrySet())
		{
			// Only persistent endpoints are deflated. An unsaved endpoint has no key to reload
			// from, so its reference keeps the object.
			final boolean persisted = PersistenceHelper.isPersistent(element.getValue());
			final WTReference roleRef;

			if (fromVersion)
			{
				// Needs an Iterated endpoint; a non-Iterated one throws ClassCastException here.
				roleRef = VersionReference.newVersionReference((Iterated) element.getValue());

				if (persisted)
					((VersionReference)roleRef).deflate();
			}
			else
			{
				roleRef = ObjectReference.newObjectReference(element.getValue());

				if (persisted)
					((ObjectReference)roleRef).deflate();
			}
			wtRefMap.put(element.getKey(), roleRef);
		}
		return wtRefMap;
	}


	/**
	 * Determine if a dangling link should be allowed if one or both endpoints
	 * are missing. Always returns true.
	 * @param element the IXB element to check for dangle ability.
	 * @param importer An instance of the IXB importer.
	 * @return true if link objects missing roleA or roleB endpoints should be
	 *         imported, otherwise the link should be skipped.
	 */
	@Override
	protected boolean isDanglingLinkAllowed(IxbElement element, Importer importer)
	{
		// Returning true means a link whose endpoint is missing is still imported, not skipped.
		return true;
	}


	/**
	 * Log a user error for a link whose endpoints are missing, using the
	 * link's resource entry.
	 * see  ExpImpForLinkObject#logMissingEndpointsError(wt.fc.Persistable, wt.fc.Persistable)
	 * @param roleA the role A of the link
	 * @param roleB the role B of the link
	 * @throws WTException when unexpected task failure occurs
	 */
	@Override
	protected void logMissingEndpointsError(Persistable roleA, Persistable roleB)
	throws WTException
	{
		// The role arguments are not used; the message comes from the subclass's entry with no
		// parameters.
		LogHelper.userError(getLinkResourceEntry(), new Object[0]);
	}


	/**
	 * All Change Links "own" the endpoints. So always return ROLES_BOTH.
	 * @return ExpImpForLinkObject.LinkStoreOwnershipType.ROLES_BOTH
	 */
	@Override
	protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType()
	{
		return ExpImpForLinkObject.LinkStoreOwnershipType.ROLES_BOTH;
	}


	/**
	 * Overrides the method in ExpImpForLinkObject; adds extra logging and contents
	 * to roleA and roleB elements that constitute the export/import document.
	 * @param obj Persistable link object to export
	 * @param parentElement the IxbElement representing the parent element of obj
	 * @param exporter An instance of the IXB document exporter.
	 * @throws WTException When IXB framework error occurs.
	 */
	@Override
	protected void exportAttributes(Object obj, IxbDocument parentElement, Exporter exporter)
	throws WTException
	{
		// Try-with-resources closes the profile point even when export throws.
		try (ProfilePoint pp = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all"))
		{
			super.exportAttributes(obj, parentElement, exporter);

			// The local id is always exported; Federatable links also get a UFID.
			IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, obj, parentElement, exporter);

			if (obj instanceof Federatable)
			{
				IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, obj, parentElement, exporter);

				if (logger.isDebugEnabled())
				{
					String msg = "Exporting change link: ";
					logger.debug(msg + IxbHndHelper.getUfidString((Federatable)obj, exporter));
				}
			}
			else
			{
				if (logger.isDebugEnabled())
					logger.debug("Exporting change link: " + IxbHndHelper.getObjectIdImage( (BinaryLink) obj) );
			}
			// Role values are written after the link's own attributes. The cast requires the
			// object to be a BinaryLink.
			exportBothRoleObjects ( (BinaryLink)obj, parentElement, exporter);
		}
	}


	/**
	 * Export the roleA and roleB objects of the link. The abstract isRoleAFirst
	 * determines the export order.
	 * @param link object being exported
	 * @param parentElement the IxbElement representing the parent element of obj
	 * @param exporter An instance of the IXB document exporter.
	 * @throws WTException When IXB framework error occurs.
	 */
	protected void exportBothRoleObjects(BinaryLink link, IxbDocument parentElement, Exporter exporter)
	throws WTException
	{
		final boolean roleAFirst = isRoleAFirst();

		// Calling twice with the flag negated exports each role exactly once, in the subclass's
		// order.
		exportRoleObject(link, parentElement, exporter, roleAFirst);
		exportRoleObject(link, parentElement, exporter, !roleAFirst);
	}


	/**
	 * This method is called once for each role in the specified order by exportBothRoleObjects
	 * @param link object being exported
	 * @param parentElement the IxbElement representing the parent element of obj
	 * @param exporter An instance of the IXB document exporter.
	 * @param isRoleA if true exports roleA, if false exports roleB
	 * @throws WTException When IXB framework error occurs.
	 */
	protected void exportRoleObject(BinaryLink link, IxbDocument parentElement, Exporter exporter, boolean isRoleA)
	throws WTException
	{
		final Persistable obj = isRoleA? link.getRoleAObject() : link.getRoleBObject();
		final String qualifiedXPath = isRoleA ? getLinkRoleATag() : getLinkRoleBTag();

		// either a UFID is exported or the ObjectId is exported. On import the corresponding
		// lookup is performed by IxbHndHelper
		if (obj instanceof Federatable)
			parentElement.addValue(qualifiedXPath + UFID_TAG_SUFFIX, IxbHndHelper.getUfidString( (Federatable)obj, exporter) );
		else
			parentElement.addValue(qualifiedXPath + LOCAL_ID_TAG_SUFFIX, IxbHndHelper.getObjectIdImage(obj) );

		// Reads back the value just written to the element.
		if (logger.isDebugEnabled())
			logRoleIdString(parentElement, isRoleA);
	}


	/**
	 * Import the attributes of the links. For links that are already persistent,
	 * the roles are replaced by the cached role references where these differ.
	 * New links and changed links are then validated for uniqueness of their
	 * role pairs through a query.
	 * @param list array of (element, WTObject) pairs for each element set up to
	 *          be imported into the database.
	 * @param importer An instance of the IXB document importer.
	 * @return the pairs returned by the superclass
	 * @throws WTException When IXB framework error occurs.
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(
											List<IxbHndHelper.ElementObjectPair> list,
											Importer importer)
	throws WTException
	{

		try (ProfilePoint pp = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all"))
		{
			final List<IxbHndHelper.ElementObjectPair> pairList;
			try (ProfilePoint pp1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super"))
			{
				pairList = super.importObjectsAttributes(list, importer);
			}

			// An empty or null batch from the superclass is passed through with no role checks.
			if ( (pairList == null) || pairList.isEmpty() )
				return pairList;

			try (ProfilePoint pp1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_initializeImportCaches"))
			{
				initializeImportCaches(pairList, importer);
			}
			try (ProfilePoint pp1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_common"))
			{
				// Only the first pair is inspected, so the whole batch is treated as Federatable
				// or not according to it.
				final Object object0 = pairList.get(0).object;

				if (object0 instanceof Federatable)
				{
					// make sure that the ufids are loaded at this point
					IxbHndHelper.importAttributeBatch(ExpImpForUfidAttr.class, pairList, importer);
				}
			}

			try (ProfilePoint pp1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local"))
			{
				// Keys are the links to validate. Values are their elements, used to name
				// offenders in error messages.
				final WTKeyedMap roleMap = new WTKeyedHashMap(pairList.size());

				for (IxbHndHelper.ElementObjectPair pair : pairList)
				{
					final BinaryLink obj = (BinaryLink)pair.object;
					final boolean objPersisted  = PersistenceHelper.isPersistent(obj);
					final IxbElement el = pair.element;

					if (logger.isDebugEnabled())
					{
						String msg = objPersisted ? " Updating change link: " : "Importing change link: ";

						logger.debug(msg + IxbHndHelper.findUniqueObjectId(el));
						logRoleIdString(el, true);
						logRoleIdString(el, false);
					}
					// Remember that false means no update needed.
					boolean needsUpdate = false;

					// Persisted link needs to check the roles only.
					if (objPersisted)
					{
						// both roles are always checked; a change of either role causes a store operation.
						needsUpdate |= importRoleObject(obj, el, true);
						// Uses |= rather than ||, so role B is still updated when role A already
						// changed.
						needsUpdate |= importRoleObject(obj, el, false);
					}
					else // new link
					{
						// A new link always takes part in the uniqueness check.
						needsUpdate = true;
					}

					if (needsUpdate)
					{
						roleMap.put(obj, el);
					}
				}

				if (!roleMap.isEmpty())
					validateUniqueness(roleMap);

				// Runs after validation, so the cached references were available for every pair in
				// the batch.
				clearImportCaches();
			}
			return pairList;
		}
	}


	/**
	 * Replace the roleA or roleB reference of the link by the reference cached
	 * for the element, if the cached reference is valid and differs from the
	 * one on the link.
	 * @param link BinaryLink being imported
	 * @param element IXB element of the link
	 * @param isRoleA if true, roleA is retrieved from the cache and compared,
	 *            otherwise role B.
	 * @return true if the role reference is changed
	 * @throws WTException When IXB framework error occurs.
	 */
	protected boolean importRoleObject(final BinaryLink link, final IxbElement element, final boolean isRoleA)
	throws WTException
	{
		// get the reference encoded in the object.
		final WTReference persistedRoleRef = isRoleA ? link.getRoleAObjectRef() : link.getRoleBObjectRef();
		// get the reference stored off when element was discovered.
		final WTReference importedRoleRef = getCachedRoleRef(element, isRoleA);

		// A missing cached reference, or one without a key, leaves the link's role untouched and
		// reports no change.
		if ( isValidRef(importedRoleRef) && !importedRoleRef.equals(persistedRoleRef))
		{
			if (isRoleA)
				link.setRoleAObjectRef(importedRoleRef);
			else
				link.setRoleBObjectRef(importedRoleRef);

			return true;
		}
		return false;
	}


	/**
	 * Validate that the links in the map have unique role pairs. This method
	 * invokes PersistenceServerHelper.manager.query to find other change links
	 * with matching role objects and link oids other than those of the
	 * persistent links in the map.
	 * @param roleMap a WTKeyedMap of (BinaryLink, IxbElement) pairs
	 * @throws WTException Thrown if a link with the same role pair already
	 *             exists, or if unexpected task failure occurs
	 */
	protected void validateUniqueness(WTKeyedMap roleMap)
	throws WTException
	{
		if ((roleMap == null) || roleMap.isEmpty())
			return;

		// The mask follows isVersionRef, the same rule that picks the query field below, so set
		// membership and the query agree on version versus object identity.
		final WTSet roleAsIds = new WTHashSet(roleMap.size(), getRoleKeyMask(true));
		final WTSet roleBsIds = new WTHashSet(roleMap.size(), getRoleKeyMask(false));
		// Only persistent links are collected here; new links have no id to exclude.
		final WTSet linkObjectIds = new WTHashSet();

		for (Iterator<WTReference> linkRefs = roleMap.wtKeySet().referenceIterator(); linkRefs.hasNext();)
		{
			final WTReference linkRef = linkRefs.next();
			final BinaryLink obj = (BinaryLink)linkRef.getObject();

			roleAsIds.add(obj.getRoleAObjectRef());
			roleBsIds.add(obj.getRoleBObjectRef());

			if (PersistenceHelper.isPersistent(obj))
				linkObjectIds.add(linkRef);
		}

		QuerySpec querySpec = new QuerySpec();
		Class<?> ChangeLink = getLinkClass();
		// True makes the link class selectable, so each result row carries the link object.
		int classIdx = querySpec.addClassList(ChangeLink, true);

		int[] idx_attr = { classIdx };

		// match links on both role A and role B
		querySpec.appendWhere(new SearchCondition(ChangeLink, getRoleIdQueryName(true), roleAsIds.toIdArray()), idx_attr);

		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(ChangeLink, getRoleIdQueryName(false), roleBsIds.toIdArray()), idx_attr);

		// exclude the persistent links being imported themselves
		if ( !linkObjectIds.isEmpty() )
		{
			querySpec.appendAnd();
			// Keeps each persistent link in the batch from matching itself.
			querySpec.appendWhere(new SearchCondition(ChangeLink, "thePersistInfo.theObjectIdentifier.id", linkObjectIds.toIdArray(), true), idx_attr);
		}
		QueryResult result = PersistenceServerHelper.manager.query(querySpec);

		// okay for no matching change links based on role objects
		if ( !result.hasMoreElements() )
			return;

		final Set<WTReferencePair> uniqueLinkRefs = new HashSet<>(result.size());

		// collect the role pairs of all other links that match roleA/roleB
		while (result.hasMoreElements())
		{
			// The link is at index 0 because it is the only class in the query.
			Object[] values = (Object[])result.nextElement();

			uniqueLinkRefs.add(new WTReferencePair( (BinaryLink) values[0]));
		}

		final List<WTMessage> errorList = new ArrayList<>();
		// log one line per offending link; all errors are sent back in the exception.
		StringBuilder sb = new StringBuilder();
		String prefix = "                     : ";

		sb.append(prefix).append("Uniqueness error, link already exists for:\n");

		for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) roleMap.entrySet())
		{
			BinaryLink linkOobj = (BinaryLink)entry.getKeyAsPersistable();

			// Only an exact (role A, role B) match counts as a duplicate.
			if (uniqueLinkRefs.contains( new WTReferencePair(linkOobj)) )
			{
				sb.append(linkOobj.getClass().getName());
				sb.append(':').append(IxbHndHelper.findUniqueObjectId((IxbElement)entry.getValue())).append('\n');
				// The message key depends on whether the imported link is persistent or new.
				String resKey = PersistenceHelper.isPersistent(linkOobj) ? "42" : "41";
				errorList.add(new WTMessage("wt.fc.fcResource", resKey,new Object[] { IxbHndHelper.findUniqueObjectId((IxbElement)entry.getValue()) }));
			}
		}

		if ( !errorList.isEmpty() )
		{
			logger.error(sb.toString());
			// Every duplicate in the batch is reported in one exception, not only the first.
			throw new WTException(errorList.toArray());
		}
	}


	/**
	 * Determine if the reference is valid.
	 * @param ref the WTReference to test
	 * @return true if the reference and its key are not NULL
	 */
	protected final boolean isValidRef(WTReference ref)
	{
		// A reference whose key is null counts as invalid, the same as a null reference.
		return (ref == null) ? false : (ref.getKey() != null);
	}


	/**
	 * Return true if the given role of the link class is referenced by version.
	 * @param inRoleA if true role A is checked, else role B
	 * @return true if the role is a version reference
	 */
	protected final boolean isVersionRef(boolean inRoleA)
	{
		final Class<?> Class = getLinkClass();

		// For a version-to-version link both roles are version references. Otherwise only the role
		// on the version side is.
		if (VersionToVersionLink.class.isAssignableFrom(Class))
			return true;

		return inRoleA ? VersionToObjectLink.class.isAssignableFrom(Class) : ObjectToVersionLink.class.isAssignableFrom(Class);
	}


	/**
	 * Return the key mask used for the WTHashSet of the role references.
	 * @return 2 for a version reference, 1 for an object reference
	 */
	protected final int getRoleKeyMask(boolean inRoleA)
	{
		// Must stay in line with isVersionRef, because the set and the query field both depend on
		// it.
		return (isVersionRef(inRoleA)) ? 2 : 1;
	}


	/**
	 * @return name of the query field for the id of the given role
	 */
	protected final String getRoleIdQueryName(boolean inRoleA)
	{
		String field = inRoleA ? "roleAObjectRef" : "roleBObjectRef";
		
		// Version roles are matched on branch id, object roles on object id. Example: role A of a
		// version link queries "roleAObjectRef.key.branchId".
		if (isVersionRef(inRoleA))		
			return field + ".key.branchId";
		
		return field + ".key.id";		
	}


	/**
	 * Log a debug message about the endpoint. Each endpoint is formatted to
	 * go on its own line. If the ufid is set, then the ufid is formatted, otherwise
	 * the localId is formatted.
	 * @param parentElement - element holding the role values
	 * @param isRoleA - if true roleA printed else roleB
	 * @throws WTException - on errors retrieving the role tag and values
	 */
	protected final void logRoleIdString(IxbElement parentElement, boolean isRoleA)
	throws WTException
	{
		final String qualifiedXPath = isRoleA ? getLinkRoleATag() : getLinkRoleBTag();

		// The UFID is preferred; the local id is read only when no UFID value is present.
		String value = parentElement.getValue(qualifiedXPath + UFID_TAG_SUFFIX);

		if (value == null)
			value = parentElement.getValue(qualifiedXPath + LOCAL_ID_TAG_SUFFIX);

		String prefix = "                     : ";
		StringBuilder sb = new StringBuilder(prefix);
		sb.append(getRoleName(qualifiedXPath)).append(" = ").append(value);

		logger.debug(sb.toString());
	}


	/**
	 * Minor formatting operation converts qualifiedXPath of "abc/xyzzy" into "abc".
	 * If there is no "/", then qualifiedXPath is returned unchanged.
	 * @param qualifiedXPath qualified path of the element
	 * @return name of the role with everything from the first "/" chopped off.
	 */
	protected final String getRoleName(String qualifiedXPath)
	{
		// Cuts at the first "/". Example: "changed/ObjectReference" gives "changed".
		int x = qualifiedXPath.indexOf("/");

		return (x < 0) ? qualifiedXPath : qualifiedXPath.substring(0, x); 
	}


	/**
	 * Find existing objects for each element in the batch. In an archive process
	 * the lookup is done by ArchiveHndHelper, otherwise by the superclass.
	 * @param pairList list of IxbElements to be imported next
	 * @param importer An instance of the IXB importer.
	 * @return list of (IxbElement, WTObject) pairs
	 * @throws WTException When IXB framework error occurs.
	 */
	@Override
	protected List<IxbHndHelper.ElementObjectPair> findAmongExistingObjectsInternal(final List<IxbElement> pairList, final Importer importer)
	throws WTException
	{
		List<IxbHndHelper.ElementObjectPair> result = null;

		// In an archive process each element is looked up one at a time through ArchiveHndHelper,
		// not in the superclass's batch lookup.
		if (isArchiveProcess())
		{
			result = new ArrayList<IxbHndHelper.ElementObjectPair>(pairList.size());

			for (IxbElement el : pairList)
				result.add(new IxbHndHelper.ElementObjectPair(el, ArchiveHndHelper.findAmongExistingObjectsForRestore(el, importer)));
		}
		else
			result = super.findAmongExistingObjectsInternal(pairList, importer);

		return result;
	}


	/**
	 * In an archive process, register the oids of the link objects for reuse
	 * in the current transaction, then invoke super.
	 * @param list array of (element, WTObject) pairs for each element set up to
	 *            be imported into the database.
	 * @param importer An instance of the IXB importer.
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> storeObjects(final List<IxbHndHelper.ElementObjectPair> list,
																final Importer importer)
	throws WTException
	{
		// Oids are registered before super.storeObjects so the store in the current transaction
		// can reuse them. Objects without persist info or an identifier are skipped.
		if (isArchiveProcess())
		{
			ObjectIdentifier oid = null;

			// register oids before calling store
			for (IxbHndHelper.ElementObjectPair pair : list)
			{
				if (pair.object instanceof Persistable)
				{
					Persistable persistable = (Persistable)pair.object;
					
					oid = persistable.getPersistInfo() == null ? null : persistable.getPersistInfo().getObjectIdentifier();

					if (oid != null)
						ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), oid);
				}
			}
		}
		return super.storeObjects(list, importer);
	}


	/**
	 * Child classes that are being archive restored should override this method
	 * to return true.
	 * @return true if archive of change links are supported.
	 */
	protected boolean isArchiveProcess()
	{
		// The default is false, so archive paths run only for subclasses that override this.
		return false;
	}


	/**
	 * Just hold the two WTReference objects referenced by roleA and roleB and
	 * enforce equality comparison and hashing on said references.
	 */
	private static class WTReferencePair
	{
		private WTReference roleARef;
		private WTReference roleBRef;


		/**
		 * Extract and remember the roleA and roleB WTReferences.
		 * @param roleARef non-null roleA reference to remember
		 * @param roleBRef non-null roleB reference to remember
		 */
		WTReferencePair(WTReference roleARef, WTReference roleBRef)
		{
			// Both references are required because equals and hashCode dereference them without
			// checks.
			if ((roleARef == null) || (roleBRef == null))
				throw new IllegalArgumentException("WTRefernce objects must be non-null");

			this.roleARef = roleARef;
			this.roleBRef = roleBRef;
		}


		WTReferencePair(BinaryLink link)
		{
			this(link.getRoleAObjectRef(), link.getRoleBObjectRef());
		}


		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof WTReferencePair))
				return false;

			// Role order matters: a swapped pair is not equal, even though it has the same hash.
			return roleARef.equals(((WTReferencePair) obj).roleARef) &&
					roleBRef.equals(((WTReferencePair) obj).roleBRef);
		}


		@Override
		public int hashCode()
		{
			// XOR is symmetric, so (a, b) and (b, a) hash the same and are told apart only by
			// equals.
			return roleARef.hashCode() ^ roleBRef.hashCode();
		}
	}
}
