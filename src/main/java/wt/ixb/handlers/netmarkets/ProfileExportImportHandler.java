package wt.ixb.handlers.netmarkets;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;
import com.ptc.windchill.classproxy.NmClassProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.netmarkets.ProfileHelper;
import wt.facade.netmarkets.RoleHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.inf.container.ContainerPathException;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * ProfileExportImportHandler is responsible to export/import profiles (WTGroup)
 * with their members and UI access. The profile is described by the profileID
 * element. UI access entries require name, category and value e.g. for this:
 * <uiComponent
 * name="ATTRIBUTE:DateFmtCustomAttr~~IBA|DateFmtCustomAttr~~F~~wt.filter.UserFilter~~INTERFACE~~NONE~~ProductName~~Container~~wt.pdmlink.classes.ReadOnly
 * category="create" />
 * 
 */
@ExportableType(handlerType = "Class", className = WTGroup.class, rootTag = "ExportedProfileInfo", generateCode = false)
public class ProfileExportImportHandler extends _ProfileExportImportHandler {

	/**
	 * Bundle name passed to WTException together with NMIxResources keys in createObject and
	 * storeObjects.
	 */
	private static final String RESOURCE = "wt.ixb.handlers.netmarkets.NMIxResources";

	/**
	 * One factory shared by all calls; toPersistedForm uses it to turn a logical attribute string
	 * into an AttributeTypeIdentifier.
	 */
	protected static final LogicalIdentifierFactory IDENTIFIER_FACTORY = new LogicalIdentifierFactory();
	/**
	 * Marks a UI component name as an attribute rather than an action; isAttribute,
	 * toPersistedForm and the "ATTRIBUTE:null" check in checkConflictsForAttributes all depend on
	 * this exact prefix.
	 */
	protected static final String ATTRIBUTE_STRING = "ATTRIBUTE:";
	/**
	 * These five objects are MethodContext keys, and because each is a plain Object a lookup
	 * matches only these exact references; the two flags are tested with == Boolean.TRUE, so only
	 * the Boolean.TRUE constant counts as set.
	 */
	public final static Object LOAD_FROM_UI = new Object(); // indicates if the
																												// import was from the ui
	public final static Object MERGE_PROFILE = new Object(); // indicates if the
																													// import
																													// should merge
																													// or error
																													// out for
																													// profiles
																													// in the
																													// server.
	public final static Object LOAD_FROM_MIGRATOR = new Object(); // indicates if
																																// the import
																																// was from the
																																// migrator
	public final static Object PROFILE_IN_CONFLICT = new Object(); // indicates a
																																	// profile name
																																	// in the
																																	// server
																																	// that
																																	// matches the
																																	// name
																																	// found in
																																	// the import
																																	// file
	public final static Object PROFILE_NAME = new Object(); // indicates a
																													// profile name is
																													// being imported

	private static final String FOUNDBYID = "FOUNDBYID";
	/**
	 * Keys of the map built by findAmongExistingObjectsInternalForBAC: FOUNDBYID holds the pairs
	 * returned by findAdminObjects, FOUNDBYBUSINESSID the pairs from the name and container path
	 * lookup, and ALLFOUNDOBJECTS both lists joined.
	 */
	private static final String FOUNDBYBUSINESSID = "FOUNDBYBUSINESSID";
	private static final String ALLFOUNDOBJECTS = "ALLFOUNDOBJECTS";

	private static Logger logger = LogR.getLogger(ProfileExportImportHandler.class.getName());

	/**
	 * Exports the WTGroup object to an xml file
	 */
	@Override
	public void exportObject(Object object, Exporter exporter) throws WTException {
		// The root tag matches the rootTag in the class annotation and the tag that createObject
		// checks with checkTag.
		IxbDocument ixbdoc = IxbHelper.newIxbDocument();
		ixbdoc.createRootElement("ExportedProfileInfo");
		exportAttributes(object, ixbdoc, exporter);
		exporter.storeDocument(ixbdoc);
	} // exportObject()

	/**
	 * Exports the profile, its access and its members
	 * 
	 */
	@Override
	protected void exportAttributes(Object object, IxbDocument ixbdoc, Exporter exporter) throws WTException {

		WTGroup profile = (WTGroup) object;

		if (exporter.getContextData().getIXApplicationContext() != null
				&& exporter.getContextData().getIXApplicationContext().equals(IXApplicationContext.BAC)) {
			// BAC exports carry the source object identifier; the import side reports it under
			// "ObjectID/localId" in modify-access conflicts and logs it when a group is matched by
			// name.
			ixbdoc.getRootElement().addValue("ObjectID/localId", profile.getPersistInfo().getObjectIdentifier().toString());
		}

		IxbElement profileIDElement = ixbdoc.getRootElement().addElement("profileID");
		IxbElement nameElement = ixbdoc.createElement("name", profile.getName());
		profileIDElement.addElement(nameElement);

		// A null description is written as an empty string, so the description element is always
		// present for createObject and updateObjects to read.
		String sdesc = "";
		if (profile.getDescription() != null)
			sdesc = profile.getDescription();

		IxbElement descElement = ixbdoc.createElement("description", sdesc);
		profileIDElement.addElement(descElement);

		// enabled is true only when the group's profile-group type equals PROFILE_GROUPS; a null
		// or other type is exported as "false", which makes importObjectsAttributesAfterStore and
		// updateObjects disable the group on the target.
		boolean enabled = false;
		String type = WTContainerHelper.service.getProfileGroupType(profile);
		if (type != null)
			enabled = type.equals(WTContainerHelper.PROFILE_GROUPS);

		profileIDElement.addAttribute("enabled", String.valueOf(enabled));

		if (exporter.getContextData().getIXApplicationContext() != null
				&& exporter.getContextData().getIXApplicationContext().equals(IXApplicationContext.BAC)) {

			// BAC-only values that the import side reads: objectContainerPath locates the
			// container in createObject and the conflict checks, and BACInfo/modifyStamp, written
			// in Timestamp.toString form, is parsed back with Timestamp.valueOf in
			// checkConflictForModifyStamp and updateModifystamp.
			ixbdoc.getRootElement().addValue("objectContainerPath", profile.getContainerPath());

			ixbdoc.getRootElement().addValue("BACInfo/createStamp", profile.getPersistInfo().getCreateStamp().toString());
			ixbdoc.getRootElement().addValue("BACInfo/modifyStamp", profile.getPersistInfo().getModifyStamp().toString());
			ixbdoc.getRootElement().addValue("BACInfo/updateCount", profile.getPersistInfo().getUpdateCount());

		}

		// exports profile access
		exportRoleAccess(profile, ixbdoc.getRootElement(), exporter);

		Enumeration<WTPrincipal> members = null;
		// export profile members - for BAC access enforcement is bypassed
		if (IXApplicationContext.BAC.equals(exporter.getContextData().getIXApplicationContext())) {
			// setAccessEnforced returns the previous setting; restoring that value in finally,
			// instead of forcing true, keeps enforcement as the caller had it even when members
			// throws.
			boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				members = OrganizationServicesHelper.manager.members(profile, false);
			} finally {
				SessionServerHelper.manager.setAccessEnforced(flag);
			}
		} else {
			members = OrganizationServicesHelper.manager.members(profile, false);
		}

		// Unlike profileAccess, this element is written even for a group with no members;
		// importProfileMembers and mergeMembers call getElements on it without a null check.
		IxbElement profileMemberElement = ixbdoc.getRootElement().addElement("profileMember");

		for (; members.hasMoreElements();) {

			WTPrincipal pp = members.nextElement();

			// Each member becomes a WTPrincipalReference element written by the
			// principal-reference attribute handler; importProfileMembers, mergeMembers and
			// checkConflictsForPrincipals read these same elements back.
			IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
					WTPrincipalReference.newWTPrincipalReference(pp), profileMemberElement, exporter);

		}

	} // exportAttributes()

	/**
	 * exports profile access map to XML
	 * 
	 * @param profile
	 * @param parentElement
	 * @param exporter
	 * @throws WTException
	 * 
	 * Example: <profileAccess> <uiComponent
	 * name="ATTRIBUTE:DateFmtCustomAttr~~abc" category="create" value="ENABLED" />
	 * <uiComponent name="ATTRIBUTE:DateFmtCustomAttr~~def" category="create"
	 * value="ENABLED" /> <uiComponent
	 * name="ATTRIBUTE:DateFmtCustomAttr~~abc" category="update" value="ENABLED" />
	 * </profileAccess>
	 */
	public static void exportRoleAccess(WTGroup profile, IxbElement parentElement, Exporter exporter) throws WTException {

		// The map is keyed by category such as "create", and each value maps a UI component name
		// to a status object; an empty map writes no profileAccess element at all, a case
		// checkConflictsForAttributes and modifyUIAccess both accept.
		Map profileAccess = RoleHelper.getFacade().getProfileAccessMap(profile);

		if (profileAccess.size() == 0) {
			return;
		}
		IxbElement elem = parentElement.addElement("profileAccess");

		Iterator it = profileAccess.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry accessKV = (Map.Entry) it.next();

			HashMap uiComponentValuePairs = (HashMap) accessKV.getValue();

			Iterator it2 = uiComponentValuePairs.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry uiComponentValuePair = (Map.Entry) it2.next();
				String uicomp = (String) uiComponentValuePair.getKey();
				String uicompname = null;
				// Attribute components are held under this system's persisted name, so they are
				// converted to the portable logical form; a name that cannot be resolved yields
				// null and that entry is dropped from the export instead of failing it.
				if (isAttribute(uicomp)) {
					uicompname = toLogicalForm(uicomp);
				} else {
					uicompname = uicomp;
				}
				if (null == uicompname)
					continue;

				// The status object becomes a string such as "ENABLED"; modifyUIAccess later tests
				// substrings of this value.
				String value = NmClassProxy.getUIStatusString(uiComponentValuePair.getValue());

				// One uiComponent element is written per category and component pair, so a
				// component enabled for both "create" and "update" appears twice with different
				// category values.
				IxbElement uiElement = elem.addElement("uiComponent");
				uiElement.addAttribute("name", uicompname);
				String category = (String) accessKV.getKey();

				uiElement.addAttribute("category", category);
				uiElement.addAttribute("value", value);

			}
		}

	}

	/**
	 * Modifies the UI access
	 * 
	 * @param importer
	 * @param replace
	 *          true if attributes not appearing in the imported access are to be deleted from the profile
	 * @param elementMap
	 * @throws WTException
	 */
	private void modifyUIAccess(Importer importer, boolean replace, Map<WTGroup, IxbElement> elementMap) throws WTException {
		try (ProfilePoint point = ProfilePoint.profileAction("ProfAction_ProfileExportImportHandler_modifyUIAccess");) {
			// For each profile the uiComponent entries are split two ways: attribute entries build
			// filterMap for processAttributes, and action entries edit uiComponentMap for
			// processActions.
			Iterator<WTGroup> iter = elementMap.keySet().iterator();
			while (iter.hasNext()) {
				WTGroup profile = iter.next();
				IxbElement profileAccess = elementMap.get(profile);

				HashMap<String, List<String>> uiComponentMap = new HashMap<>();

				// Replaces the empty map above with the list from getProfileComponentList, fetched
				// again for each profile so edits made for one profile do not carry into the next;
				// components the file never names keep the categories that list gave them.
				uiComponentMap = ProfileHelper.getFacade().getProfileComponentList();

				// attribute filters keyed by persisted attribute name
				HashMap<String, String> filterMap = new HashMap<>();

				// A null value means the profile element had no profileAccess child, and nothing
				// is changed for that profile.
				if (profileAccess != null) {

					// collect attributes for delete
					List<String> deletedAttributes = new ArrayList<>();

					// The transaction is set to null only after commit, so the finally block rolls
					// back exactly when an exception left it open; each profile has its own
					// transaction, so profiles handled earlier stay committed if a later one
					// fails.
					wt.pom.Transaction trx = null;
					try {
						trx = new wt.pom.Transaction();
						trx.start();

						Enumeration<IxbElement> toEnum = profileAccess.getElements("uiComponent");

						while (toEnum.hasMoreElements()) {

							IxbElement elem = toEnum.nextElement();
							String status = elem.getAttribute("value");
							String category = elem.getAttribute("category");

							String compName = elem.getAttribute("name");

							if (isAttribute(compName)) {
								// toPersistedForm returns null when the logical name cannot be
								// resolved on this system; such entries change nothing and are not
								// added to deletedAttributes.
								String persistableCompname = toPersistedForm(compName);
								if (null == persistableCompname)
									continue; // unable to do anything with this attribute - it doesn't exist on the target

								// add this attribute to the deleted list for cleanup
								deletedAttributes.add(persistableCompname);
								if (logger.isDebugEnabled()) {
									logger.debug("persistableCompname: " + persistableCompname);
									logger.debug("displayStatus: " + status);
								}

								// Order matters because the checks use contains: a status holding
								// "ATTR_HIDDEN_VALUE" also contains "ATTR_HIDDEN", so testing the
								// longer token first maps it to HIDE_VALUE rather than
								// HIDE_ATTRIBUTE. A status matching none of the four tokens adds
								// nothing to filterMap, though the attribute is already in
								// deletedAttributes.
								if (status.contains("ENABLED")) {
									filterMap.put(persistableCompname, "ENABLED_ATTRIBUTE");
								} else if (status.contains("ATTR_HIDDEN_VALUE")) {
									filterMap.put(persistableCompname, "HIDE_VALUE");
								} else if (status.contains("ATTR_HIDDEN")) {
									filterMap.put(persistableCompname, "HIDE_ATTRIBUTE");
								} else if (status.contains("ATTR_READ_ONLY")) {
									// this happens when this comp is set to read-only attribute
									filterMap.put(persistableCompname, "READ_ONLY");
								}
							} else {
								// Action components are used under the name written in the file,
								// with no conversion.
								String persistableCompname = compName;

								if (logger.isDebugEnabled()) {
									logger.debug("persistableCompname: " + persistableCompname);
									logger.debug("displayStatus: " + status);
								}

								// An "ENABLED" status adds the entry's category to that
								// component's list and any other status removes it, so for every
								// action the file names, its categories follow the file.
								if (status.contains("ENABLED")) {
									// add the mock checked boxes
									fillMockChecked(uiComponentMap, persistableCompname, category);
								} else { // disabled so remove it from the list
									removeMockChecked(uiComponentMap, persistableCompname, category);
								}
							}

						} // end while
						// processActions receives the whole map, including components the file
						// never mentioned.
						if (null != uiComponentMap && !uiComponentMap.isEmpty()) {
							ProfileHelper.getFacade().processActions(profile, uiComponentMap);
						}

						// printMap writes only when NMImportProperties.VERBOSE is set.
						if (null != filterMap && !filterMap.isEmpty()) {
							printMap(filterMap);
							ProfileHelper.getFacade().processAttributes(profile, filterMap);
						}
						if (replace) {
							// deletedAttributes holds the persisted name of every attribute entry
							// in the file that resolved here, whatever its status; it is passed on
							// only when replace is true, which updateObjects sets and
							// importObjectsAttributesAfterStore does not.
							ProfileHelper.getFacade().processDeletedAttributes(profile, deletedAttributes);
						}

						trx.commit();
						trx = null;
					} finally {
						if (trx != null) {
							trx.rollback();
						}
					}
				} // end element != null
			} // end iter.hasNext()
		}
	} // end modifyUIAccess()

	/**
	 * checks to see if the passed in component is an attribute
	 * 
	 * @param uicompname
	 * @return
	 */
	protected static boolean isAttribute(String uicompname) throws WTException {
		// Case-sensitive prefix test: "ATTRIBUTE:IBA|Weight" is an attribute, a plain action name
		// is not, and a null name throws NullPointerException.
		if (uicompname.startsWith(ATTRIBUTE_STRING)) {
			return true;
		}
		return false;
	}

	/**
	 * gets the logical form of a persisted attribute, prefixed with 'ATTRIBUTE:IBA|'
	 * 
	 * @param uicompname
	 * @return the logical form, or null if the attribute can't be resolved
	 */
	protected static String toLogicalForm(String uicompname) {
		AttributeTypeIdentifier ati = null;
		try {
			// Any exception from the lookup is swallowed and leaves ati null, so exportRoleAccess
			// skips the entry instead of aborting the export.
			ati = TypeIdentifierUtility.getAttributeTypeIdentifierFromPersistedAttribute(uicompname);
		} catch (Exception e) {
			// do nothing - we know if it's null that there was a exception thrown
		}

		if (ati == null) { // the attribute can't be resolved here
			return null;
		} else {
			String aname = ati.getAttributeName();
			// Only the attribute name is kept: a persisted name resolving to attribute Weight
			// yields "ATTRIBUTE:IBA|Weight", which toPersistedForm resolves again on the importing
			// system.
			return "ATTRIBUTE:IBA|" + aname;
		}
	}

	/**
	 * adds category to list that is to be set to mock a check box in the ui
	 * 
	 */
	protected void fillMockChecked(HashMap<String, List<String>> uiComponentMap, String persistableCompname, String category) {

		// Appends the category, creating the list when the component is new; it does not check
		// whether the category is already present, and the put after get stores the same list
		// object back.
		if (uiComponentMap.containsKey(persistableCompname)) {
			List<String> list = uiComponentMap.get(persistableCompname);
			list.add(category);
			uiComponentMap.put(persistableCompname, list);
		} else {
			List<String> list = new ArrayList<>();
			list.add(category);
			uiComponentMap.put(persistableCompname, list);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("checked at end of fillMockChecked: ");
			printMap(uiComponentMap);

		}
	}

	/**
	 * removes the category from checked
	 * 
	 * @param uiComponentMap
	 * @param persistableCompname
	 * @param category
	 */
	protected void removeMockChecked(HashMap<String, List<String>> uiComponentMap, String persistableCompname, String category) {
		// Unknown components and unlisted categories are ignored; List.remove(Object) drops only
		// the first occurrence, so a category added twice would leave one copy behind.
		if (uiComponentMap.containsKey(persistableCompname)) {
			List<String> list = uiComponentMap.get(persistableCompname);
			if (list.contains(category)) {
				if (logger.isDebugEnabled()) {
					logger.debug("removing category [" + category + "] from checked for uicomp [" + persistableCompname + "]");
				}
				list.remove(category);
			}
		}
	}

	/**
	 * fixes up the IBA string to go from logical to persisted USED BY THE IMPORTERS
	 * 
	 * the resultant string is still prefixed with "ATTRIBUTE:"
	 * 
	 * @param attribute
	 * @return the given value in persisted form
	 */
	protected static String toPersistedForm(String attribute) {
		// The prefix is optional. Example: "ATTRIBUTE:IBA|Weight" becomes "IBA|Weight", is
		// resolved against the IBAHolder context, and the result is "ATTRIBUTE:" plus the
		// persisted name; any exception gives null, while a resolved but null name gives the
		// string "ATTRIBUTE:null", which checkConflictsForAttributes reports.
		if (attribute.startsWith(ATTRIBUTE_STRING))
			attribute = attribute.substring(ATTRIBUTE_STRING.length());

		AttributeTypeIdentifier ati;
		try {
			ati = (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get(attribute, "wt.iba.value.IBAHolder");

			String name = TypeIdentifierUtility.getPersistedAttributeFromAttributeTypeIdentifier(ati);
			return ATTRIBUTE_STRING + name;
		} catch (Exception e) {

			// this can happen when it got this from a target that doesn't have it.
			return null;
		}
	}

	/**
	 * Imports the users and subgroups to the profile
	 * 
	 * @param importer
	 * @param profileprincipals
	 * @throws WTException
	 */
	private void importProfileMembers(Importer importer, Map<WTGroup, IxbElement> profileprincipals) throws WTException {
		try (ProfilePoint point = ProfilePoint.profileAction("ProfAction_ProfileExportImportHandler_importProfileMembers");) {
			if (NMImportProperties.VERBOSE) {
				System.out.println("=> importProfileMember");
			}

			try {
				// For each profile its WTPrincipalReference elements are resolved in one batch and
				// the principals found are added; existing members are never removed here, unlike
				// in mergeMembers.
				Enumeration<WTGroup> mappingEnum = Collections.enumeration(profileprincipals.keySet());
				while (mappingEnum.hasMoreElements()) {
					WTGroup profile = mappingEnum.nextElement();
					IxbElement profileMemberElements = profileprincipals.get(profile);

					ProjectIXUtils.checkTag(profileMemberElements, "profileMember");

					// import members
					Enumeration<IxbElement> refEnum = profileMemberElements.getElements("WTPrincipalReference");
					if (NMImportProperties.VERBOSE) {
						System.out.println("   WTPrincipalReference, has elements = " + refEnum.hasMoreElements());
					}

					// The container reference placed in MethodContext scopes the principal lookup
					// to the profile's own container; each profile overwrites the previous one,
					// and the finally block below removes both BAC keys once, after the loop.
					if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
						// For BAC import, principals that don't exist on the current site are not created
						importer.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
						WTContainerRef containerRef = profile.getContainerReference();
						MethodContext.getContext().put(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE, containerRef);
					}
					List<ElementObjectPair> pairs = new ArrayList<>();
					while (refEnum.hasMoreElements()) {
						IxbElement wtPrRefElem = refEnum.nextElement();
						// Each pair starts with a null object; importAttributeBatch fills in the
						// resolved reference and leaves null where no principal was found.
						pairs.add(new ElementObjectPair(wtPrRefElem, null));
					}

					IxbHndHelper.importAttributeBatch(ExpImpForWTPrincipalReferenceAttr.class, pairs, importer);

					List<WTPrincipal> principals = new ArrayList<WTPrincipal>();
					for (ElementObjectPair pair : pairs) {
						WTPrincipalReference wtPrincipalRef = (WTPrincipalReference) pair.object;
						// principal was not found on this site
						if (wtPrincipalRef == null) {
							if (NMImportProperties.VERBOSE) {
								System.out.println("   principal does not exist!");
							}

							continue;
						} else {
							WTPrincipal principal = wtPrincipalRef.getPrincipal();
							if (NMImportProperties.VERBOSE) {
								System.out.println("   adding principal: " + principal.getName());
							}

							principals.add(principal);
						}
					}

					// All principals found for this profile are added in one call; the array is
					// empty when none resolved.
					profile.addMembers(principals.toArray(new WTPrincipal[0]));

				}
			} finally {
				// Cleanup runs even when an import step throws, so later work in the same method
				// context does not inherit the container reference or the no-create flag.
				MethodContext.getContext().remove(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE);
				if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
					importer.removeKeyFromContext("PRINCIPAL_REF_CREATE_IF_NEEDED");
				}
			}
		}
	} // importProfileMember()

	@Override
	public int getImportPriority() throws WTException {

		return 42;
	} // getImportPriority()

	/**
	 * Checks conflicts for creation of a profile group
	 */
	@Override
	public void checkConflicts(List<IxbElement> elements, Importer importer) throws WTException {
		// BAC imports run their own checks and return without calling super.checkConflicts.
		if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
			checkConflictsForBAC(elements, importer);
			return;
		}

		Iterator<IxbElement> elementIter = elements.iterator();
		while (elementIter.hasNext()) {
			IxbElement element = elementIter.next();

			boolean fromUI = Boolean.TRUE == MethodContext.getContext().get(LOAD_FROM_UI) ? true : false;
			if (fromUI) {
				// Only UI loads are checked; each incoming name is looked up with findByContainer
				// true, so the lookup is not limited to groups owned by the target container.
				WTContainer container = importer.getTargetContainerRef().getReferencedContainer();

				String pgroupname = element.getElement("profileID").getValue("name");
				WTGroup profileGroup = getProfileGroup(pgroupname, container, true);
				boolean inConflict = false;
				// For an organization target, only a same-named profile that itself lives in an
				// organization container is a conflict; for any other target, any profile the
				// lookup returns is one.
				if (container instanceof OrgContainer) {
					if (profileGroup != null && profileGroup.getContainer() instanceof OrgContainer) {
						inConflict = true;
					}
				} else {
					if (profileGroup != null) {
						inConflict = true;
					}
				}
				// The name goes into PROFILE_IN_CONFLICT or PROFILE_NAME; createObject reads
				// PROFILE_IN_CONFLICT to decide whether to throw, so this must run before
				// createObject.
				if (inConflict) {
					addProfileToMethodContext(pgroupname, true);
				} else {
					addProfileToMethodContext(pgroupname, false);
				}
			}

		}
		super.checkConflicts(elements, importer);
	}

	/**
	 * Check conflict for container
	 * 
	 * @param containerSet
	 * @param element
	 * @param importer
	 * @param currentObjectID
	 * @param principal
	 * @param containerPath
	 * @return
	 * @throws WTException
	 */
	private WTContainer checkConflictForContainer(WTHashSet containerSet, IxbElement element, Importer importer,
			String currentObjectID, WTPrincipal principal, String containerPath) throws WTException {

		WTContainer container = null;
		WTContainerRef ref = null;

		// The path is resolved with access enforcement off, so a container the user cannot read is
		// still found and reported as NO_READ_ACCESS_TO_CONTAINER rather than as a missing
		// organization.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			ref = WTContainerHelper.service.getByPath(containerPath);
			if (ref != null) {
				container = ref.getReferencedContainer();
			}
		} catch (ContainerPathException e) {
			logger.error(e.getLocalizedMessage());
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
		if (ref == null) {
			IXBConflictType type = IXBConflictType.ORGANIZATION_DOES_NOT_EXIST;
			IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
					"ORGANIZATION_DOES_NOT_EXIST", new Object[] { containerPath }, "objectContainerPath", containerPath,
					currentObjectID, true);
			importer.generalConflictSet.addConflict(type, conflict, element, importer, null);
		}

		// containerSet is shared across the whole batch, so the read check, its conflict and the
		// not-authorized log entry happen at most once per container.
		if (container != null && !containerSet.contains(container)) {
			if (!AccessControlHelper.manager.hasAccess(container, AccessPermission.READ)) {
				IXBConflictType type = IXBConflictType.NO_READ_ACCESS_TO_CONTAINER;
				IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
						"NO_READ_ACCESS_TO_CONTAINER", new Object[0], null, null, currentObjectID, true);
				importer.generalConflictSet.addConflict(type, conflict, element, importer, null);
				AccessControlServerHelper.manager.logNotAuthorized(container, principal, AccessPermission.READ);
			}

			containerSet.add(container);
		}
		// Null when the path did not resolve; the caller then skips the domain lookup and passes a
		// null container reference to checkConflictsForPrincipals.
		return container;
	}

	/**
	 * Checks conflicts for creation of a Profile Group
	 * 
	 * @param elements
	 * @param importer
	 * @throws WTException
	 */
	private void checkConflictsForBAC(List<IxbElement> elements, Importer importer) throws WTException {
		String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
		// needsImporter true makes independent and selective sub-contexts look the remaining
		// elements up by name and path, while other sub-contexts pair them with null and treat
		// them as new.
		Map<String, List<ElementObjectPair>> known = findAmongExistingObjectsInternalForBAC(elements, importer, true);
		// ALLFOUNDOBJECTS lists each incoming element once, paired with its existing group or
		// null; FOUNDBYID is a subset of it, used below to decide when to compare modify stamps.
		List<ElementObjectPair> allkYear = known.get(ALLFOUNDOBJECTS);
		List<ElementObjectPair> foundById = known.get(FOUNDBYID);

		WTHashSet containerSet = new WTHashSet();

		WTPrincipal loginUser = SessionHelper.getPrincipal();

		String persistableTypeName = WTGroup.class.getName();

		Map<String, WTContainer> domainObjectMap = new HashMap<>();
		// For each element: the container is validated, then an existing group must be modifiable
		// (and, when matched by ID, unchanged since export), or a new group must be creatable in
		// the container's principal domain; member and attribute checks follow in both cases.
		for (ElementObjectPair known2 : (List<ElementObjectPair>) allkYear) {

			IxbElement profileElement = known2.element;
			WTGroup profile = (WTGroup) known2.object;

			String name = profileElement.getElement("profileID").getValue("name");

			String containerPath = profileElement.getElement("objectContainerPath").getValue();

			WTContainer container = checkConflictForContainer(containerSet, profileElement, importer, currentObjectID,
					loginUser, containerPath);

			AdminDomainRef domainRef = null;
			if (container != null) {
				// The principal domain is what a new group would receive, so the create-access
				// test below is made against it.
				domainRef = DirectoryHelperSvr.getPrincipalDomainRef(container);
			}

			if (profile != null) {
				if (!AccessControlHelper.manager.hasAccess(profile, AccessPermission.MODIFY)) {
					IXBConflictType type = IXBConflictType.NO_MODIFY_ACCESS_FOR_OBJECT;
					IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
							"NO_MODIFY_ACCESS_FOR_OBJECT", new Object[] { name }, "ObjectID/localId", currentObjectID,
							currentObjectID, true);
					importer.generalConflictSet.addConflict(type, conflict, profileElement, importer, null);
					AccessControlServerHelper.manager.logNotAuthorized(profile, loginUser, AccessPermission.MODIFY);
				}

				// ALLFOUNDOBJECTS holds the same pair objects as FOUNDBYID, so contains finds the
				// ID-matched ones; groups matched by name get no stamp check.
				if (foundById.contains(known2)) {
					checkConflictForModifyStamp(profileElement, profile, importer, name, currentObjectID);
				}
			} else {
				// With no resolved container there is no domain and no create check; the missing
				// container was already reported by checkConflictForContainer.
				if (domainRef != null) {
					// This transient group carrying the target domain exists only so hasAccess can
					// be asked for CREATE; it is never stored.
					profile = WTGroup.newWTGroup(name);
					profile.setDomainRef(domainRef);

					// the conflict is reported against "objectContainerPath" rather than the domain

					boolean hasAccess = AccessControlHelper.manager.hasAccess(profile, AccessPermission.CREATE);
					if (!hasAccess) {
						IXBConflictType type = IXBConflictType.NO_CREATE_ACCESS_FOR_OBJECT;
						IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"NO_CREATE_ACCESS_FOR_OBJECT", new Object[] { persistableTypeName }, "objectContainerPath",
								containerPath, currentObjectID, true);
						importer.generalConflictSet.addConflict(type, conflict, profileElement, importer, null);
						AccessControlServerHelper.manager.logNotAuthorized(profile, loginUser, AccessPermission.CREATE);
					}
				}
			}

			// A null container passes a null reference, so principals are resolved without a
			// container in MethodContext.
			checkConflictsForPrincipals(profileElement, container == null ? null : WTContainerRef.newWTContainerRef(container),
					importer, currentObjectID);

			checkConflictsForAttributes(profileElement, importer);
		}

		IXApplicationContext appContext = importer.getContextData().getIXApplicationContext();

		// appContext cannot be null here because this method runs only for BAC imports; only the
		// synchronized sub-context adds the same-name checks.
		if (IXApplicationContext.SYNCHRONIZED.equals(appContext.getSubContext())) {
			checkBACConflictsForSynchronizedSystems(allkYear, importer);
		}

	}

	/**
	 * @param profileElement
	 * @param profile
	 * @param importer
	 * @throws WTException
	 */
	private void checkConflictForModifyStamp(IxbElement profileElement, WTGroup profile, Importer importer, String name,
			String currentObjectID) throws WTException {

		Timestamp persistedModifyStamp = Timestamp.valueOf(profileElement.getElement("BACInfo/modifyStamp").getValue());

		// A conflict means the target group changed after the source copy was taken: an exported
		// stamp of 10:00:00.0 against a target stamp of 10:05:00.0 gives after() true, while equal
		// stamps, as left by updateModifystamp after a BAC import, give false.
		if (profile.getPersistInfo().getModifyStamp().after(persistedModifyStamp)) {

			IXBConflictType type = IXBConflictType.OBJECT_ON_TARGET_HAS_BEEN_UPDATED;
			IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
					"PROFILE_ON_TARGET_HAS_BEEN_UPDATED", new Object[] { name }, "name", name, currentObjectID, true);
			importer.generalConflictSet.addConflict(type, conflict, profileElement, importer, null);
		}
	}

	/**
	 * Check conflicts in principals
	 * 
	 * @param profileElement
	 * @param container
	 * @param importer
	 * @param currentObjectID
	 * @throws WTException
	 */
	private void checkConflictsForPrincipals(IxbElement profileElement, WTContainerRef container, Importer importer,
			String currentObjectID) throws WTException {
		WTPrincipalReference principal = null;

		Enumeration<IxbElement> principalEnum = null;
		// No profileMember element means nothing to check; the loop below also does nothing when
		// the element has no references.
		IxbElement element = profileElement.getElement("profileMember");

		if (element == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(getObjectDisplayID(profileElement) + " has no principals");
			}
			return;
		}
		principalEnum = element.getElements("WTPrincipalReference");

		if (!principalEnum.hasMoreElements()) {
			if (logger.isDebugEnabled()) {
				logger.debug(getObjectDisplayID(profileElement) + " has no principals");
			}
		}

		while (principalEnum.hasMoreElements()) {

			IxbElement principalElement = principalEnum.nextElement();

			if (principalElement == null) {
				if (logger.isDebugEnabled()) {
					logger.debug(getObjectDisplayID(profileElement) + " has no principals");
				}
				return;
			}
			// Each reference is resolved with enforcement off, principal creation disabled and the
			// container reference set, so a principal that exists but is hidden is still found;
			// visibility is checked separately below, after enforcement is restored.
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {

				importer.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
				if (container != null) {
					MethodContext.getContext().put(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE, container);
				}
				principal = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class,
						principal, principalElement, importer);
				if (principal != null) {
					principal.inflate();
				}
			} finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
				MethodContext.getContext().remove(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE);
				importer.removeKeyFromContext("PRINCIPAL_REF_CREATE_IF_NEEDED");
			}

			// A principal the user cannot read is logged as not authorized and then treated like a
			// missing one, so both cases raise the same PARTICIPANT_NOT_FOUND conflict.
			if (principal != null && !AccessControlHelper.manager.hasAccess(principal, AccessPermission.READ)) {

				AccessControlServerHelper.manager.logNotAuthorized(principal.getPrincipal(), SessionHelper.getPrincipal(),
						AccessPermission.READ);
				principal = null;
			}
			if (principal == null) {

				String[] args = BACIXBHelper.getPrincipalNotFoundMsg(principalElement, getObjectDisplayID(profileElement));

				IXBConflictType type = IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND;
				String objectId = getObjectDisplayID(profileElement, importer);
				// The current object ID is switched to this profile's display ID while the
				// conflict is added, then reset to an empty string.
				importer.setCurrentObjId(profileElement);
				importer.generalConflictSet.setCurrentObjectID(objectId);
				IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
						"PARTICIPANT_NOT_FOUND", args, principalElement.getParent().getTag(), null, objectId, true);
				importer.generalConflictSet.addConflict(type, conflict, profileElement, importer, null);
				importer.generalConflictSet.setCurrentObjectID("");
			}

		}
	}

	/**
	 * @param profileElement
	 * @return
	 */
	public String getObjectDisplayID(IxbElement profileElement) throws WTException {
		// Root tag "ExportedProfileInfo" and name "Designers" give "ExportedProfileInfo -
		// Designers"; used in debug logs and principal-not-found messages.
		String tag = profileElement.getTag();
		String name = profileElement.getValue("profileID/name");
		return tag + " - " + name;
	}

	/**
	 * @param profileElement
	 * @param importer
	 * @throws WTException
	 */
	private void checkConflictsForAttributes(IxbElement profileElement, Importer importer) throws WTException {
		try (ProfilePoint point = ProfilePoint.profileAction("ProfAction_ProfileExportImportHandler_checkConflictsForAttributes");) {

			String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
			IxbElement element = profileElement.getElement("profileAccess");
			// profiles without access entries are exported without profileAccess
			if (element == null) {
				return;
			}

			// Only attribute entries are checked; action entries pass without a conflict.
			Enumeration<IxbElement> toEnum = element.getElements("uiComponent");

			while (toEnum.hasMoreElements()) {
				IxbElement elem = toEnum.nextElement();
				String compName = elem.getAttribute("name");

				if (isAttribute(compName)) {

					// The two failure results of toPersistedForm differ here: null, from a lookup
					// that threw, is not reported and modifyUIAccess later skips it, while
					// "ATTRIBUTE:null" becomes an ATTRIBUTE_DOES_NOT_EXIST conflict.
					String persistableCompname = toPersistedForm(compName);
					// the attribute has no persisted name on the target
					if (persistableCompname != null && persistableCompname.equals(ATTRIBUTE_STRING + null)) {
						IXBConflictType type = IXBConflictType.ATTRIBUTE_DOES_NOT_EXIST;
						IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"ATTRIBUTE_DOES_NOT_EXIST", new Object[] { compName }, "uiComponent", compName,
								currentObjectID, true);
						importer.generalConflictSet.addConflict(type, conflict, profileElement, importer, null);

					}
				}
			}
		}
	}

	/**
	 * Checks conflicts for BAC systems.
	 * 
	 * @param makePersistant
	 * @param importer
	 * @throws WTException
	 */
	private void checkBACConflictsForSynchronizedSystems(List<ElementObjectPair> makePersistant, Importer importer)
			throws WTException {
		String currentObjectID = importer.generalConflictSet.getCurrentObjectID();

		// Only elements with no existing group are checked; a same-named group owned by the
		// resolved container (findByContainer false) means creating one would duplicate a name in
		// that context.
		for (Object found : makePersistant) {

			ElementObjectPair profilePair = (ElementObjectPair) found;
			IxbElement profileElement = profilePair.element;
			WTGroup profile = (WTGroup) profilePair.object;

			String name = profileElement.getElement("profileID").getValue("name");

			String containerPath = profileElement.getElement("objectContainerPath").getValue();

			boolean enforce = false;
			// Enforcement is off so a group the user cannot see still counts as a clash; the saved
			// setting is restored in finally.
			enforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {

				WTContainerRef containerRef = (WTContainerRef) WTContainerHelper.service.getByPath(containerPath);
				if (containerRef != null) {

					WTContainer container = (WTContainer) containerRef.getReferencedContainer();

					if (profile == null) {

						WTGroup group = getProfileGroup(name, container, false);

						if (group != null) {
							IXBConflictType type = IXBConflictType.PROFILE_NAME_EXISTS_IN_SAME_CONTEXT;
							IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
									"PROFILE_NAME_EXISTS_IN_SAME_CONTEXT", new Object[] { name, containerPath },
									"objectContainerPath", containerPath, currentObjectID, true);
							importer.generalConflictSet.addConflict(type, conflict, profileElement, importer, null);
						}

					}
				}
			} catch (ContainerPathException e) {
				// A bad path is logged and the element skipped; checkConflictForContainer has
				// already reported it.
				logger.error("Ignoring " + e.getLocalizedMessage() + " in checkBACConflictsForSynchronizedSystems");
			} finally {
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}

		}
	}

	/**
	 * Method to get PricipalRefElement, type of WTPrincipal and Object of WTGroup
	 * 
	 * @param allkYear
	 * @param importer
	 * @param persistedObjects
	 * @return
	 * @throws WTException
	 */
	private List<ElementObjectPair> getPricipalRefElementObject(List<ElementObjectPair> allkYear,
			Importer importer, List<ElementObjectPair> persistedObjects) throws WTException {

		List<ElementObjectPair> WTPrincipalReferenceList = new ArrayList<ElementObjectPair>();
		// For each principal reference under each profile's profileMember, one pair (reference,
		// null) goes to the returned list and one (profile element, profile) to persistedObjects,
		// so entry i of both lists refers to the same reference; every profile element must have a
		// profileMember child, which exportAttributes always writes.
		for (Object found : allkYear) {

			ElementObjectPair profilePair = (ElementObjectPair) found;
			IxbElement profileElement = profilePair.element;
			WTGroup profile = (WTGroup) profilePair.object;

			IxbElement element = profileElement.getElement("profileMember");
			Enumeration<IxbElement> principalEnum = element.getElements("WTPrincipalReference");

			while (principalEnum.hasMoreElements()) {

				IxbElement principalRef = principalEnum.nextElement();

				WTPrincipalReferenceList.add(new ElementObjectPair(principalRef, null));

				persistedObjects.add(new ElementObjectPair(profileElement, profile));
			}
		}

		return WTPrincipalReferenceList;
	}

	/**
	 * finds a list of object based on the elements passed onto the ixbdoc.
	 * 
	 * @param elements
	 * @param importer
	 * @return
	 */
	@Override
	protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer)
			throws WTException {

		IXApplicationContext appData = importer.getContextData().getIXApplicationContext();
		// BAC returns ALLFOUNDOBJECTS; otherwise each element is paired with null, so every
		// non-BAC element goes through createObject and storeObjects, where
		// createOrGetProfileGroup deals with groups that already exist.
		if (IXApplicationContext.BAC.equals(appData)) {
			Map<String, List<ElementObjectPair>> allFoundObjects = findAmongExistingObjectsInternalForBAC(elements, importer,
					false);
			return allFoundObjects.get(ALLFOUNDOBJECTS);
		}

		List<ElementObjectPair> toReturn = new ArrayList<ElementObjectPair>();
		for (int i = 0; i < elements.size(); i++) {
			IxbElement element = elements.get(i);

			toReturn.add(new ElementObjectPair(element, null));
		}
		return toReturn;
	}

	/**
	 * This method finds the existing Profiles for BAC Systems. Cases:
	 * 
	 * 1. Search by Object ID 2. Search by Business Identity
	 * 
	 */
	private Map<String, List<ElementObjectPair>> findAmongExistingObjectsInternalForBAC(List<IxbElement> elements,
			Importer importer, boolean needsImporter) throws WTException {
		Map<String, List<ElementObjectPair>> foundObjects = new HashMap<String, List<ElementObjectPair>>();
		List<IxbElement> profileElementsFilteredById = new ArrayList<IxbElement>();
		List<ElementObjectPair> allFoundObjects = new ArrayList<ElementObjectPair>();
		List<ElementObjectPair> persistedObjects = new ArrayList<ElementObjectPair>();
		List<ElementObjectPair> allPersistedObjectsAfterMapping = new ArrayList<ElementObjectPair>();

		List<ElementObjectPair> persistedObjectsAfterMapping = new ArrayList<ElementObjectPair>();
		// All lookups run with enforcement off so groups the user cannot see are still matched;
		// checkConflictsForBAC reports access problems separately.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// Returns the pairs stored as FOUNDBYID and fills profileElementsFilteredById with the
			// elements handed on to the name and path lookup below.
			List<ElementObjectPair> makePersistant = IxbHndHelper.findAdminObjects(elements, importer,
					profileElementsFilteredById);

			// Disabled groups are unlinked in place, so those elements count as new groups in
			// every later step.
			makePersistant = ignoreDisabledProfiles(makePersistant);
			foundObjects.put(FOUNDBYID, makePersistant);

			// in independent and selective mode the remaining profiles are looked up by business identity
			IXApplicationContext appData = importer.getContextData().getIXApplicationContext();

			// With needsImporter set, only the independent and selective sub-contexts look
			// elements up by name and path, and other sub-contexts, synchronized included, pair
			// them with null; without it, the lookup always runs.
			if (needsImporter) {
				if (appData != null && IXApplicationContext.BAC.equals(appData)) {
					Object profileMappedToLocalId = null;
					IXApplicationContext ixapAppContext = appData.getSubContext();
					if (ixapAppContext != null && (ixapAppContext.equals(IXApplicationContext.INDEPENDENT_SYSTEM)
							|| ixapAppContext.equals(IXApplicationContext.SELECTIVEMODE))) {
						persistedObjectsAfterMapping = findObjectByBusinessIdentity(profileElementsFilteredById, importer);
						allPersistedObjectsAfterMapping.addAll(persistedObjectsAfterMapping);
					} else {
						for (int i = 0; i < profileElementsFilteredById.size(); i++) {
							IxbElement element = profileElementsFilteredById.get(i);
							allPersistedObjectsAfterMapping.add(new ElementObjectPair(element, null));
						}
					}
				} else {
					persistedObjects = findObjectByBusinessIdentity(profileElementsFilteredById, importer);
					allPersistedObjectsAfterMapping.addAll(persistedObjects);
				}
			} else {
				persistedObjects = findObjectByBusinessIdentity(profileElementsFilteredById, importer);
				allPersistedObjectsAfterMapping.addAll(persistedObjects);
			}

			foundObjects.put(FOUNDBYBUSINESSID, allPersistedObjectsAfterMapping);

			// The map keeps a reference to allFoundObjects, so the entries added below are visible
			// to callers; name-matched pairs come first, then the FOUNDBYID pairs.
			foundObjects.put(ALLFOUNDOBJECTS, allFoundObjects);

			allFoundObjects.addAll(allPersistedObjectsAfterMapping);
			allFoundObjects.addAll(makePersistant);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		return foundObjects;
	}

	/**
	 * Sets the object of each pair whose group is disabled to null and returns the same list, so
	 * no new list is built.
	 */
	private List<ElementObjectPair> ignoreDisabledProfiles(List<ElementObjectPair> makePersistant) {
		for (ElementObjectPair foundObject : makePersistant) {

			WTGroup profile = (WTGroup) foundObject.object;
			if (profile != null) {
				if (profile.isDisabled()) {
					foundObject.object = null;
				}
			}
		}
		return makePersistant;
	}

	/**
	 * Takes the passed in profileElements and gets the matching Profiles from the
	 * target system
	 * 
	 * @param profileElements
	 * @param importer
	 * @return WTGroup
	 * @throws WTException
	 */
	private List<ElementObjectPair> findObjectByBusinessIdentity(List<IxbElement> profileElements, Importer importer)
			throws WTException {
		WTContainerRef prContainerRef;
		List<ElementObjectPair> foundObjects = new ArrayList<ElementObjectPair>();

		IXApplicationContext appData = importer.getContextData().getIXApplicationContext();
		// The target container is the default; in BAC mode each element's objectContainerPath
		// replaces it when the path resolves.
		WTContainer container = importer.getTargetContainerRef().getReferencedContainer();

		for (int i = 0; i < profileElements.size(); i++) {

			IxbElement element = profileElements.get(i);
			// Non-BAC elements always get a null object, meaning no existing group.
			if (!IXApplicationContext.BAC.equals(appData)) {
				foundObjects.add(new ElementObjectPair(element, null));
			} else {
				String name = "";
				name = element.getElement("profileID").getValue("name");
				prContainerRef = null;
				if (IXApplicationContext.BAC.equals(appData)) {
					String containerPath = element.getElement("objectContainerPath").getValue();
					try {
						prContainerRef = (WTContainerRef) WTContainerHelper.service.getByPath(containerPath);
					} catch (ContainerPathException e) {
						logger.error("Ignoring " + e.getLocalizedMessage() + "in findObjectByBusinessIdentity");
					}
					if (prContainerRef != null) {
						container = (WTContainer) prContainerRef.getObject();
					}
				}

				WTGroup ExistingObject = null;
				if (container != null) {

					// findByContainer false: only a group owned by that container matches, and a
					// same-named group elsewhere gives null.
					ExistingObject = getProfileGroup(name, container, false);
					LOGGER.info("*****BAC***** Object found by business identity. - " + element.getValue("ObjectID/localId"));

				}

				foundObjects.add(new ElementObjectPair(element, ExistingObject));

			}
		}
		return foundObjects;
	}

	/**
	 * adds the profile name to the method context, this is used for notifications
	 * 
	 * @param profileName
	 * @param inConflict
	 */
	protected void addProfileToMethodContext(String profileName, boolean inConflict) {
		// The lists are created on first use and stored back, so names gather across all elements
		// handled in the same method context; createObject reads PROFILE_IN_CONFLICT.
		List<String> profileNames = (List<String>) MethodContext.getContext().get(PROFILE_NAME);
		List<String> profilesInConflict = (List<String>) MethodContext.getContext().get(PROFILE_IN_CONFLICT);

		if (inConflict) {
			if (null == profilesInConflict) {
				profilesInConflict = new ArrayList<String>();
			}
			profilesInConflict.add(profileName);
			MethodContext.getContext().put(PROFILE_IN_CONFLICT, profilesInConflict);
		} else {
			if (null == profileNames) {
				profileNames = new ArrayList<String>();
			}
			profileNames.add(profileName);
			MethodContext.getContext().put(PROFILE_NAME, profileNames);
		}

	}

	private void printMap(HashMap immutableMap) {
		if (NMImportProperties.VERBOSE) {
			// Prints each key and value on one line of standard output.
			Iterator it = immutableMap.keySet().iterator();
			while (it.hasNext()) {
				Object next = it.next();
				Object val = immutableMap.get(next);
				System.out.print("[" + next + "] [" + val + "] ");
			}
			System.out.println("");
		}
	}

	@Override
	public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> allKnownObjects,
			Importer importer) throws WTException {

		try (ProfilePoint point = ProfilePoint
				.profileAction("ProfAction_ProfileExportImportHandler_importObjectsAttributesAfterStore");) {

			// A null list is treated as empty, and the method then returns it unchanged.
			int size = (allKnownObjects == null) ? 0 : allKnownObjects.size();
			Map<WTGroup, IxbElement> map = new HashMap<>();
			Map<WTGroup, IxbElement> uiCompMap = new HashMap<>();

			IxbElement rootElement;
			WTGroup profile;

			IXApplicationContext appContext = importer.getContextData().getIXApplicationContext();

			for (int i = 0; i < size; i++) {

				ElementObjectPair epair = allKnownObjects.get(i);
				rootElement = epair.element;
				profile = (WTGroup) epair.object;

				IxbElement idElement = rootElement.getElement("profileID");

				String enabledStr = idElement.getAttribute("enabled");
				// Boolean.valueOf is true only for "true" in any case, so enabled="false", any
				// other text or a missing attribute all disable the stored group; a true value
				// leaves it as stored.
				boolean enabled = Boolean.valueOf(enabledStr);
				if (enabled == false) {
					WTContainerHelper.service.disableProfileGroup(profile);
				}
				// Both maps are keyed by group, so if one group appears twice the later element
				// wins; a missing profileAccess is stored as null and modifyUIAccess skips it.
				uiCompMap.put(profile, rootElement.getElement("profileAccess"));
				map.put(profile, rootElement.getElement("profileMember"));
			}

			// set members of the profiles
			if (map.size() > 0) {
				// Adds members only; none are removed for newly stored groups.
				importProfileMembers(importer, map);
			}
			// set uiAccess
			if (uiCompMap.size() > 0) {
				// replace false: attributes already on the profile but absent from the file are
				// left alone.
				boolean overwriteFilters = false;
				modifyUIAccess(importer, overwriteFilters, uiCompMap);
			}

			if (IXApplicationContext.BAC.equals(appContext)) {
				// Copies the source modify stamps after members and access are applied, so no
				// later step in this method changes the groups again.
				updateModifystamp(allKnownObjects, importer);
			}
			return allKnownObjects;
		}
	}

	/**
	 * @param allKnownObjects
	 * @param importer
	 * @throws WTException
	 */
	private void updateModifystamp(List<ElementObjectPair> allKnownObjects, Importer importer) throws WTException {
		// Every pair must carry a group and a BACInfo/modifyStamp element, both of which BAC
		// exports write.
		int size = (allKnownObjects == null) ? 0 : allKnownObjects.size();

		Map<WTGroup, Timestamp> map = new HashMap<>();
		ElementObjectPair elementObjPair;
		IxbElement rootElement;
		WTGroup profile;
		WTSet profileSet = new WTHashSet();

		for (int i = 0; i < size; i++) {
			elementObjPair = allKnownObjects.get(i);
			rootElement = elementObjPair.element;
			profile = (WTGroup) elementObjPair.object;
			// The source stamp is set on the object and recorded in map, and
			// PersistenceServerHelper.modify writes it in its own transaction; a later import of
			// an export taken from the same source state then finds equal stamps and no
			// OBJECT_ON_TARGET_HAS_BEEN_UPDATED conflict.
			Timestamp persistedModifyStamp = Timestamp.valueOf(rootElement.getElement("BACInfo/modifyStamp").getValue());
			profile.getPersistInfo().setModifyStamp(persistedModifyStamp);
			map.put(profile, persistedModifyStamp);
			profileSet.add(profile);
		}

		wt.pom.Transaction tran = null;
		try {
			tran = new wt.pom.Transaction();
			tran.start();
			PersistenceServerHelper.modify(profileSet, map);
			tran.commit();
			tran = null;
		} finally {
			if (tran != null) {
				tran.rollback();
			}
		}

	}

	/**
	 * Updates the existing profiles from the imported elements
	 */
	@Override
	public WTList updateObjects(List<ElementObjectPair> allKnownObjects, Importer importer) throws WTException {
		try (ProfilePoint point = ProfilePoint
				.profileAction("ProfAction_ProfileExportImportHandler_applyAttributesOnProfile");) {
			WTList persistedProfileList = new WTArrayList();

			// updateObjects() only applies to BAC imports
			IXApplicationContext appContext = importer.getContextData().getIXApplicationContext();

			// Non-BAC imports return an empty list and change nothing.
			if (!IXApplicationContext.BAC.equals(appContext)) {
				return persistedProfileList; // For normal import mode

			}

			int size = (allKnownObjects == null) ? 0 : allKnownObjects.size();
			Map<WTGroup, IxbElement> map = new HashMap<>();
			Map<WTGroup, IxbElement> uiCompMap = new HashMap<>();
			ElementObjectPair elementObjPair;
			IxbElement rootElement;
			WTGroup profile;

			for (int i = 0; i < size; i++) {
				elementObjPair = allKnownObjects.get(i);
				rootElement = elementObjPair.element;
				// The returned list holds each incoming group in input order, whether or not later
				// steps change it.
				persistedProfileList.add(elementObjPair.object);
				profile = (WTGroup) elementObjPair.object;

				IxbElement idElement = rootElement.getElement("profileID");
				String enabledStr = idElement.getAttribute("enabled");
				boolean enabled = Boolean.valueOf(enabledStr);
				String name = idElement.getValue("name");
				String description = idElement.getValue("description");

				// Name and description from the file overwrite the target's; a veto on either is
				// rethrown as WTException.
				try {
					profile.setName(name);
					profile.setDescription(description);
					WTContainerHelper.service.updateProfileGroup(profile);
				} catch (WTPropertyVetoException wpve) {
					throw new WTException(wpve);
				}
				// Unlike importObjectsAttributesAfterStore, an enabled value of true explicitly
				// re-enables a disabled group.
				if (enabled == false) {
					WTContainerHelper.service.disableProfileGroup(profile);
				} else {
					WTContainerHelper.service.enableProfileGroup(profile);
				}

				uiCompMap.put(profile, rootElement.getElement("profileAccess"));
				map.put(profile, rootElement.getElement("profileMember"));

			}

			// set members of the profiles

			if (map.size() > 0) {
				// mergeMembers makes the membership match the file, removing members as well as
				// adding them.
				mergeMembers(importer, map);
			}
			// set uiAccess
			if (uiCompMap.size() > 0) {
				// replace true passes the resolved attribute list to processDeletedAttributes.
				boolean overwriteFilters = true;
				modifyUIAccess(importer, overwriteFilters, uiCompMap);
			}

			if (IXApplicationContext.BAC.equals(appContext)) {
				updateModifystamp(allKnownObjects, importer);
			}

			return persistedProfileList;
		}
	}

	/**
	 * merges both import and existing members
	 * 
	 * @param importer
	 * @param map
	 * @throws WTException
	 */
	private void mergeMembers(Importer importer, Map<WTGroup, IxbElement> map) throws WTException {

		try (ProfilePoint point = ProfilePoint.profileAction("ProfAction_ProfileExportImportHandler_mergeMembers");) {
			Iterator<WTGroup> mappingEnum = map.keySet().iterator();

			for (; mappingEnum.hasNext();) {
				WTGroup profile = mappingEnum.next();
				IxbElement profileMemberElements = map.get(profile);

				// Expects a profileMember element; exportAttributes always writes one.
				Enumeration<IxbElement> refEnum = profileMemberElements.getElements("WTPrincipalReference");
				if (NMImportProperties.VERBOSE) {
					System.out.println("   WTPrincipalReference, has elements = " + refEnum.hasMoreElements());
				}

				if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
					// For BAC import, principals that don't exist on the current site are not created
					importer.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
					WTContainerRef containerRef = profile.getContainerReference();
					MethodContext.getContext().put(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE, containerRef);
				}
				List<ElementObjectPair> pairs = new ArrayList<>();
				while (refEnum.hasMoreElements()) {
					IxbElement wtPrRefElem = refEnum.nextElement();
					pairs.add(new ElementObjectPair(wtPrRefElem, null));
				}

				IxbHndHelper.importAttributeBatch(ExpImpForWTPrincipalReferenceAttr.class, pairs, importer);

				// Current members are read after the batch resolves the file's references.
				Enumeration<WTPrincipal> fm = OrganizationServicesHelper.manager.members(profile, false);

				HashSet<WTPrincipal> fromMembers = new HashSet<WTPrincipal>();

				while (fm.hasMoreElements()) {
					fromMembers.add((WTPrincipal) fm.nextElement());
				}

				HashSet<WTPrincipal> fromFile = new HashSet<WTPrincipal>();

				for (int i = 0; i < pairs.size(); i++) {
					ElementObjectPair pair = pairs.get(i);
					if (pair.object == null) {
						// If the user does not exist in the target
						// Then it is ignored
						System.out.println("Skipping principal");
						continue;
					}
					WTPrincipalReference ref = (WTPrincipalReference) pair.object;
					fromFile.add(ref.getPrincipal());
				}

				// Set differences: current minus file are removed, file minus current are added.
				// Example: current {A, B}, file {B, C}: A is removed, C added, B untouched.
				// References that did not resolve are left out of fromFile.
				HashSet<WTPrincipal> modifySet = new HashSet<WTPrincipal>();

				modifySet.addAll(fromMembers);
				modifySet.removeAll(fromFile);

				if (logger.isTraceEnabled()) {
					logger.trace("Removed members" + modifySet);
				}

				if (modifySet.size() > 0) {
					OrganizationServicesHelper.manager.removeMembers(profile, modifySet.toArray(new WTPrincipal[0]));
					// Cleared so the same set can collect the additions.
					modifySet.clear();
				}

				modifySet.addAll(fromFile);
				modifySet.removeAll(fromMembers);

				if (logger.isTraceEnabled()) {
					logger.trace("New members" + modifySet);
				}

				if (modifySet.size() > 0) {
					profile.addMembers(modifySet.toArray(new WTPrincipal[0]));
				}

				// The BAC keys are removed after each profile, inside the loop, and are set again
				// for the next one.
				if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
					MethodContext.getContext().remove(OrganizationServicesHelper.IXB_CONTAINER_REFERENCE);
					importer.removeKeyFromContext("PRINCIPAL_REF_CREATE_IF_NEEDED");
				}
			}
		}

	}

	/**
	 * Creates Object of WTGroup
	 */
	@Override
	public Object createObject(IxbElement elem, Importer importer) throws WTException {
		IxbElement profileID = elem.getElement("profileID");
		String name = profileID.getValue("name");
		String desc = profileID.getValue("description");

		// Builds an unsaved group; storeObjects persists it.
		WTGroup profile = WTGroup.newWTGroup(name);
		WTContainer container = null;
		if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {

			String containerPath = elem.getElement("objectContainerPath").getValue();

			// In BAC mode the container comes from objectContainerPath, and stays null when the
			// path gives no reference.
			WTContainerRef containerRef = (WTContainerRef) WTContainerHelper.service.getByPath(containerPath);

			if (containerRef != null) {
				container = (WTContainer) containerRef.getObject();
			}
		} else {
			container = importer.getTargetContainerRef().getReferencedContainer();
		}

		try {
			profile.setDescription(desc);
			profile.setContainer(container);
		} catch (WTPropertyVetoException e) {
			// A veto is only logged; the group is returned without that value.
			logger.error(e.getMessage());
		}

		// BAC returns before the UI and upgrade checks, which checkConflictsForBAC replaces.
		if (IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
			return profile;
		}

		ProjectIXUtils.checkTag(elem, "ExportedProfileInfo");
		// For UI Import indicates the importing object is from ui
		boolean fromUI = Boolean.TRUE == MethodContext.getContext().get(LOAD_FROM_UI) ? true : false;
		// For UI Import, in case of duplicates found , should we merge or create new profile
		boolean merge = Boolean.TRUE == MethodContext.getContext().get(MERGE_PROFILE) ? true : false;
		// For UI Import, get list of profiles in conflict
		List<String> profilesInConflict = (List<String>) MethodContext.getContext().get(PROFILE_IN_CONFLICT);
		if (logger.isTraceEnabled()) {
			if (null != profilesInConflict) {
				logger.trace("profilesInConflict: " + profilesInConflict.toString());
			}
		}
		// The import stops when any name was recorded in conflict during this load, not only this
		// element's name, but only for UI loads without MERGE_PROFILE.
		if (null != profilesInConflict && !profilesInConflict.isEmpty()) {
			if (fromUI) {
				if (!merge) {
					throw new ProfileAlreadyExistsException();
				}
			}
		}

		// When upgrade is "true" the profile must already exist (the lookup is not limited to the
		// owning container), or this element's import throws PROFILE_NOT_EXISTS_SKIP_UPGRADE; a
		// found profile is only logged, and the unsaved group is still returned.
		String updateStr = profileID.getAttribute("upgrade");
		boolean upd = Boolean.valueOf(updateStr);
		if (logger.isDebugEnabled()) {
			logger.debug("upgrade value: " + upd);
		}

		WTGroup profileFound = getProfileGroup(name, container, true);

		if (upd && profileFound == null) {
			// group doesn't exist for an update!
			System.out.println("Profile " + name + " does not exist in the system.  Skipping for upgrade");
			Object[] obs = { name };
			throw new WTException(RESOURCE, NMIxResources.PROFILE_NOT_EXISTS_SKIP_UPGRADE, obs);

		} else if (profileFound != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("profileFound: true");
			}
		}

		return profile;
	}

	/**
	 * Stores the object.
	 */
	@Override
	public List<ElementObjectPair> storeObjects(List<ElementObjectPair> objectList, Importer importer)
			throws WTException {
		try (ProfilePoint point = ProfilePoint
				.profileAction("ProfAction_ProfileExporterImporterHandler_storeObjects");) {
			LOGGER.info("ProfileExporterImporterHandler.storeObjects() start");
			int size = (objectList == null) ? 0 : objectList.size();
			for (int i = 0; i < size; i++) {
				ElementObjectPair pair = objectList.get(i);

				WTGroup profile = (WTGroup) pair.object;

				String name = profile.getName();
				// createOrGetProfileGroup works from the name, description and container set by
				// createObject; outside BAC a null result throws FOUND_IDENTICAL_PROFILE, while in
				// BAC a null is stored in the pair as is.
				WTGroup persistedProfileGroup = WTContainerHelper.service
						.createOrGetProfileGroup(name, profile.getDescription(), profile.getContainer());

				IXApplicationContext appData = importer.getContextData().getIXApplicationContext();
				if (!IXApplicationContext.BAC.equals(appData)) {

					if (persistedProfileGroup == null) {

						Object[] obs = { name };
						throw new WTException(RESOURCE, NMIxResources.FOUND_IDENTICAL_PROFILE, obs);
					}
				}
				// The pair now holds the persisted group, so importObjectsAttributesAfterStore
				// works on stored groups rather than the transient ones from createObject.
				pair.object = persistedProfileGroup;
				objectList.set(i, pair);

			}
		}
		return objectList;
	}

	/**
	 * Obtains the profile group
	 * 
	 * @param name
	 * @param container
	 * @param findByContainer
	 * @return
	 * @throws WTException
	 */
	private WTGroup getProfileGroup(String name, WTContainer container, boolean findByContainer) throws WTException {
		// The service lookup can return a group owned by another container: with findByContainer
		// true that group is returned, and with false it becomes null.
		WTGroup profileGroup = WTContainerHelper.service.getProfileGroup(name, container);
		// unless findByContainer is set, only a profile owned by the given container counts
		if (!findByContainer && profileGroup != null) {
			if (!profileGroup.getContainer().equals(container)) {
				profileGroup = null;
			}
		}
		return profileGroup;
	}

	@Override
	public void prepareForCheckConflicts(List<IxbElement> nodes, Importer importer) throws WTException {

		// BAC skips the superclass preparation; checkConflictsForBAC finds existing objects
		// itself.
		if (!IXApplicationContext.BAC.equals(importer.getContextData().getIXApplicationContext())) {
			super.prepareForCheckConflicts(nodes, importer);
		}
	}

	/**
	 * CoreService calls finalizeImport at the end of import to allow some handlers
	 * to perform some clean up before the transaction is committed. For BAC the
	 * role access cache is reset.
	 */
	@Override
	public void finalizeImport(Importer importer) throws WTException {
		super.finalizeImport(importer);
		if (BACIXBHelper.isBAC(importer)) {
			ProfileHelper.getFacade().resetRoleAccessCache();
		}
	}

}
