package wt.esi;

import com.ptc.core.meta.common.TypeIdentifier;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.doc.LoadDoc;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.iba.value.service.LoadValue;
import wt.introspection.ReflectionHelper;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.part.PartDocHelper;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionMgr;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtilityServiceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public class LoadERPMaterial {

	private static final String TYPE_HELPER_PATH = "com.ptc.core.foundation.type.server.impl.TypeHelper";
	private static final String TYPE_HELPER_TI_METHOD_NAME = "getTypeIdentifier";
	private static final String TYPE_HELPER_OBJ_METHOD_NAME = "setType";
	private static final String SOFTTYPE_WCTYPE_PREFIX = "WCTYPE|";

	private static final TypeIdentifier ERPMATERIAL_TI;
	private static final TypeIdentifier ERP_MATERIAL_LINK_TI;

	private static final Logger logger = LogR.getLogger(LoadERPPartSpecificPlantData.class.getName());
	private static final String ERPMATERIAL_PREVIOUS_USER = "ERPMATERIAL_PREVIOUS_USER:";

	private static final String ERPDOCLINK_CACHE_KEY = "ERPDOCLINK_CACHE_KEY:";
	private static final String ROLE_B = "roleBObjectRef.key.branchId";
	private static final String CURRENT_CONTENT_CACHE_KEY = "CURRENT_CONTENT_CACHE_KEY:";

	/**
	 * These values select the branch in createERPMaterialDocLink. Each value must stay distinct,
	 * and the switch cases must use these constants.
	 */
	private static final int REFERENCE_LINK = 0;
	private static final int DESCRIBES_LINK = 1;

	/**
	 * This map is public and static, so it is shared by every load that runs in the same server
	 * JVM.
	 */
	public static Map<String, ERPMaterialSet> erpMaterialSetCache = new HashMap<>();

	static {
		try {
			// Both type identifiers are resolved once, by reflection, when the class loads. Any
			// failure is rethrown as ExceptionInInitializerError, so the class cannot be used at
			// all in that case.
			ERPMATERIAL_TI = (TypeIdentifier) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_TI_METHOD_NAME, new Class[]{String.class}, new Object[]{ERPMaterial.class.getName()});
			ERP_MATERIAL_LINK_TI = (TypeIdentifier) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_TI_METHOD_NAME, new Class[]{String.class}, new Object[]{ERPMaterialLink.class.getName()});
		} catch (Throwable t) {
			System.err.println("Error initializing " + ERPMaterial.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Performs the initialization and operations necessary to load an
	 * ERPMaterial object. This method is called at the beginning of a load
	 * operation.
	 *
	 * @param attributes
	 * 
	 * @param context
	 * 
	 * @param results
	 * 
	 * @return boolean result of load of ERPMaterial object.
	 */
	public static boolean beginERPMaterial(Hashtable attributes, Hashtable context, Vector results) {
		// The material must be found and cached under CURRENT_CONTENT_CACHE_KEY before the IBA
		// holder is set, because the holder is read back from that cache entry.
		boolean beginSuccess = createERPMaterialObject(attributes, context, results);

		if (!beginSuccess) {
			return beginSuccess;
		}
		try {
			// This opens an IBA container for attribute rows that follow. The matching
			// endERPMaterial closes it through updateERPMaterialObject.
			LoadValue.establishCurrentIBAHolder((ERPMaterial) getCachedObject(CURRENT_CONTENT_CACHE_KEY));
			LoadValue.beginIBAContainer();
		} catch (WTException ex) {
			LoadServerHelper.printMessage("beginERPMaterial failed");
			ex.printStackTrace();
			restoreUser();
			return false;
		}
		return beginSuccess;
	}

	/**
	 * Performs the tasks necessary to finish loading an ERPMaterial object.
	 * This method is called at the end of a load operation.
	 *
	 * @param attributes
	 * 
	 * @param context
	 * 
	 * @param results
	 * 
	 * @return boolean result of load of ERPMaterial object.
	 */
	public static boolean endERPMaterial(Hashtable attributes, Hashtable context, Vector results) {
		return updateERPMaterialObject(attributes, context, results);
	}

	public static boolean createERPMaterial(Hashtable attributes, Hashtable context, Vector results) {
		boolean created = createERPMaterialObject(attributes, context, results);
		if (created) {
			restoreUser();
		}
		return created;
	}

	private static void restoreUser() {
		try {
			resetUser(ERPMATERIAL_PREVIOUS_USER);
		} catch (WTException wte) {
			LoadServerHelper.printMessage("\nReset user failed: " + wte.getLocalizedMessage());
		}
	}

	protected static boolean createERPMaterialObject(Hashtable attributes, Hashtable context, Vector results) {
		try {
			checkTypedef(ERPMATERIAL_TI, ERPMaterial.class.getName(), attributes);
		} catch (WTException ex) {
			LoadServerHelper.printMessage("Typedef check failed");
			ex.printStackTrace();
			return false;
		}
		try { // ERPMaterial object to be used in this job
			// The current principal is recorded before switching. resetUser can then restore it
			// when updateERPMaterialObject reaches its finally block.
			setUser(attributes, context, ERPMATERIAL_PREVIOUS_USER);
			// This overwrites whatever object the previous begin/create step left under the shared
			// content key.
			cacheObject(constructERPMaterial(attributes, context), CURRENT_CONTENT_CACHE_KEY);
			return true;
		} catch (WTException wte) {
			LoadServerHelper.printMessage("\nCreate ERPMaterial Failed : " + wte.getLocalizedMessage());
			wte.printStackTrace();
		} catch (Exception e) {
			LoadServerHelper.printMessage("\nCreate ERPMaterial Failed : " + e.getMessage());
			e.printStackTrace();
		}
		restoreUser();
		return false;
	}

	protected static boolean updateERPMaterialObject(Hashtable attributes, Hashtable context, Vector results) {
		try {
			// Soft attributes gathered since beginERPMaterial are applied to the cached object.
			// The result is cached again so later steps see the updated instance.
			ERPMaterial core = (ERPMaterial) LoadValue.applySoftAttributes((ERPMaterial) getCachedObject(CURRENT_CONTENT_CACHE_KEY));
            core =  (ERPMaterial) cacheObject(core, CURRENT_CONTENT_CACHE_KEY);
			//Persist erpMaterial.
			PersistenceHelper.manager.save(core);
			results.addElement(core);
		} catch (WTException wte) {
			LoadServerHelper.printMessage("\nUpdate ERPMaterial Failed: " + wte.getLocalizedMessage());
			wte.printStackTrace();
			return false;
		} catch (Exception e) {
			LoadServerHelper.printMessage("\nUpdate ERPMaterial Failed: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			// This runs on success and on failure alike. The IBA container is closed and the
			// principal switched by setUser is restored either way.
			try {
				LoadValue.endIBAContainer();
				resetUser(ERPMATERIAL_PREVIOUS_USER);
			} catch (WTException wte) {
				LoadServerHelper.printMessage("\nUpdate ERPMaterial Failed: " + wte.getMessage());
			}
		}
		return true;
	}

	/**
	 * Finds the existing ERPMaterial object for the input part number and
	 * revision label and applies the input typedef, if any.
	 * 
	 * @param attributes
	 * @param context
	 * @return
	 * @throws WTException
	 */
	protected static ERPMaterial constructERPMaterial(Hashtable attributes, Hashtable context) throws WTException {
		// Both values are required. A blank value becomes null through getValue.
		String wtpartNumber = getValue("partNumber", attributes, context, true);
		String revisionLabel = getValue("revisionLabel", attributes, context, true);
		WTPartMaster wtpartMaster = (WTPartMaster) getPartMaster(wtpartNumber);
		if (wtpartMaster == null) {
			throw new WTException("Part does not exist with part number: " + wtpartNumber);
		}

		ERPMaterialSet erpMaterialSet = ERPMaterialHelper.service.findERPMaterialSet(wtpartMaster);
		if (erpMaterialSet == null) {
			throw new WTException("ERPMaterialSet object does not exist for part number : " + wtpartNumber);
		}
		long erpMaterialSetId = erpMaterialSet.getPersistInfo().getObjectIdentifier().getId();
		// The lookup is by material set id and revision label, so the material set must be
		// resolved first.
		ERPMaterial erpMaterial = ERPMaterialHelper.service.findERPMaterial(erpMaterialSetId, revisionLabel); // todo find
																												// latest
		if (erpMaterial == null) {
			throw new WTException("ERPMaterial object does not exist for part number : " + wtpartNumber + " with revision label :" + revisionLabel);
		}

		try {
			// read the value that Windchill is expecting
			String typedefValue = (String) attributes.get("typedef");
			// An empty or missing typedef leaves the found object's type unchanged.
			if ((typedefValue != null) && (typedefValue.length() > 0)) { // if this field has a value
				// first see if this is a Wildfire TypeDefinitionReference emulation
				String internalTypeName = trimSoftTypeName(typedefValue);
				TypeDefinitionReference typeDefinitionReference = TypedUtilityServiceHelper.service.getTypeDefinitionReference(internalTypeName);
				// if this is a Wildfire Type Definition Reference emulation
				if (typeDefinitionReference != null) {
					// The type reference is set before the save so that the persisted row carries
					// it.
					erpMaterial.setTypeDefinitionReference(typeDefinitionReference); // this must happen before saving
					PersistenceHelper.manager.save(erpMaterial);
				}
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			throw new WTException(re);
		} catch (WTPropertyVetoException wtpve) {
			wtpve.printStackTrace();
			throw new WTException(wtpve);
		}
		return erpMaterial;
	}

	public static boolean beginERPMaterialLink(Hashtable attributes, Hashtable context, Vector results) {
		boolean beginSuccess = createERPMaterialLinkObject(attributes, context, results);

		if (!beginSuccess) {
			return beginSuccess;
		}
		try {
			LoadValue.establishCurrentIBAHolder((ERPMaterialLink) getCachedObject(CURRENT_CONTENT_CACHE_KEY));
			LoadValue.beginIBAContainer();
		} catch (WTException ex) {
			LoadServerHelper.printMessage("beginERPMaterialLink failed");
			ex.printStackTrace();
			return false;
		}
		return beginSuccess;
	}

	public static boolean endERPMaterialLink(Hashtable attributes, Hashtable context, Vector results) {
		return updateERPMaterialLinkObject(attributes, context, results);
	}

	public static boolean createERPMaterialLink(Hashtable attributes, Hashtable context, Vector results) {
		// Both steps are joined with a short-circuiting && so that the update step only runs when
		// the create step succeeded. The update step also calls endIBAContainer, even though no
		// container was begun here.
		return (createERPMaterialLinkObject(attributes, context, results) && updateERPMaterialLinkObject(attributes, context, results));
	}

	protected static boolean createERPMaterialLinkObject(Hashtable attributes, Hashtable context, Vector results) {
		try {
			checkTypedef(ERP_MATERIAL_LINK_TI, ERPMaterialLink.class.getName(), attributes);
		} catch (WTException ex) {
			LoadServerHelper.printMessage("Typedef check failed");
			ex.printStackTrace();
			return false;
		}
		try { // ERPMaterialLink object to be used in this job
			cacheObject(constructERPMaterialLink(attributes, context), CURRENT_CONTENT_CACHE_KEY);
			return true;
		} catch (WTException wte) {
			LoadServerHelper.printMessage("\nCreate ERPMaterialLink Failed: " + wte.getLocalizedMessage());
			wte.printStackTrace();
		} catch (Exception e) {
			LoadServerHelper.printMessage("\nCreate ERPMaterialLink Failed: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	protected static boolean updateERPMaterialLinkObject(Hashtable attributes, Hashtable context, Vector results) {
		try {
			ERPMaterialLink erpMaterialLink = (ERPMaterialLink) getCachedObject(CURRENT_CONTENT_CACHE_KEY);
			erpMaterialLink = (ERPMaterialLink) LoadValue.applySoftAttributes(erpMaterialLink);
            erpMaterialLink =  (ERPMaterialLink) cacheObject(erpMaterialLink, CURRENT_CONTENT_CACHE_KEY);
		} catch (WTException wte) {
			LoadServerHelper.printMessage("\nUpdate ERPMaterialLink Failed: " + wte.getLocalizedMessage());
			wte.printStackTrace();
			return false;
		} catch (Exception e) {
			LoadServerHelper.printMessage("\nUpdate ERPMaterialLink Failed: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			LoadValue.endIBAContainer();
		}
		return true;
	}

	protected static ERPMaterialLink constructERPMaterialLink(Hashtable attributes, Hashtable context) throws WTException {
		// Here partNumber is optional. A null value then fails inside getPartMaster, which wraps
		// the resulting exception in a WTException.
		String wtpartNumber = getValue("partNumber", attributes, context, false);
		WTPartMaster wtpartMaster = (WTPartMaster) getPartMaster(wtpartNumber);
		if (wtpartMaster == null) {
			throw new WTException("Part does not exist with part number: " + wtpartNumber);
		}

		// Only the first link found for the part master is used.
		ERPMaterialLink erpMaterialLink = findERPMaterialLink(wtpartMaster);
		if (erpMaterialLink == null) {
			throw new WTException("ERPMaterialSet object does not exist for part number : " + wtpartNumber);
		}

		try {
			// read the value that Windchill is expecting
			String typedefValue = (String) attributes.get("typedef");
			if ((typedefValue != null) && (typedefValue.length() > 0)) { // if this field has a value
				// first see if this is a Wildfire TypeDefinitionReference emulation
				String internalTypeName = trimSoftTypeName(typedefValue);
				TypeDefinitionReference typeDefinitionReference = TypedUtilityServiceHelper.service.getTypeDefinitionReference(internalTypeName);
				// if this is a Wildfire Type Definition Reference emulation
				if (typeDefinitionReference != null) {
					erpMaterialLink.setTypeDefinitionReference(typeDefinitionReference); // this must happen before saving
					PersistenceHelper.manager.save(erpMaterialLink);
				}
			}
		} catch (RemoteException re) {
			re.printStackTrace();
			throw new WTException(re);
		} catch (WTPropertyVetoException wtpve) {
			wtpve.printStackTrace();
			throw new WTException(wtpve);
		}
		return erpMaterialLink;
	}

	public static boolean createERPMaterialDocumentDescribeLink(Hashtable attributes, Hashtable context, Vector results) {
		// The final argument is false, and createERPMaterialDocLink does not read it.
		return createERPMaterialDocLink(attributes, context, results, DESCRIBES_LINK, false);
	}

	public static boolean createERPMaterialDocumentReferenceLink(Hashtable attributes, Hashtable context, Vector results) {
		return createERPMaterialDocLink(attributes, context, results, REFERENCE_LINK, false);
	}

	/**
	 * Creates a describe or reference link from the ERPMaterial to the document
	 * and caches it.
	 * 
	 * @param attributes
	 * @param context
	 * @param type
	 * @param oldVersion
	 * @return
	 */
	protected static boolean createERPMaterialDocLink(Hashtable attributes, Hashtable context, Vector results, int type, boolean oldVersion) {
		try {
			// Verify that there is an EPR Material Set for this part
			String wtpartNumber = getValue("partNumber", attributes, context, false);
			String erpMaterialRevisionLabel = getValue("erpMaterialRevisionLabel", attributes, context, false);
			WTPartMaster wtpartMaster = (WTPartMaster) getPartMaster(wtpartNumber);
			if (wtpartMaster == null) {
				throw new WTException("Part does not exist with part number: " + wtpartNumber);
			}

			ERPMaterialSet erpMaterialSet = ERPMaterialHelper.service.findERPMaterialSet(wtpartMaster);
			if (erpMaterialSet == null) {
				throw new WTException("ERPMaterialSet not found for part number: " + wtpartNumber);
			}
			long erpMaterialSetId = erpMaterialSet.getPersistInfo().getObjectIdentifier().getId();
			ERPMaterial erpMaterial = ERPMaterialHelper.service.findERPMaterial(erpMaterialSetId, erpMaterialRevisionLabel); // todo find latest
			if (erpMaterial == null) {
				throw new WTException("ERPMaterial not found for part number: " + wtpartNumber);
			}

			String number = getValue("childNumber", attributes, context, false);
			String version = getValue("childVersion", attributes, context, false);
			String iteration = getValue("childIteration", attributes, context, false);

			// The document is looked up by number, version and iteration taken from the child*
			// attributes.
			WTDocument doc = LoadDoc.getDocument(number, version, iteration);

			if (doc == null) {
				throw new WTException("Document not found");
			}
			// now instantiate the link
			Persistable link = null;
			switch (type) {
				case REFERENCE_LINK:
					// The reference-link duplicate check compares the document master id. The
					// describe-link check compares the document branch id instead.
					if (!isDuplicateDocRefLinkRecord(erpMaterial, doc, ERPMaterialDocumentReferenceLink.class)) {
						// A reference link is allowed for any document when the WcPDM method is
						// active. Otherwise the document must be a reference document.
						if (PartDocHelper.isWcPDMMethod() || PartDocHelper.isReferenceDocument(doc)) {
							link = ERPMaterialDocumentReferenceLink.newERPMaterialDocumentReferenceLink(erpMaterial, (WTDocumentMaster) doc
									.getMaster());
						} else {
							throw new WTException("Not a reference document: number[" + doc.getNumber() + ", name[" + doc.getName() + "]");
						}
					} else {
						logger.error("ERPMaterial-Document reference link from ERPMaterial[" + erpMaterialRevisionLabel + "] to [" + doc.getNumber()
								+ " - " + doc.getName() + " ] already exists.");
						// An existing link is logged and the method still reports success, so a
						// load file can be rerun without failing on rows that already exist.
						return true;
					}
					break;
				case DESCRIBES_LINK:
					if (!isDuplicateDocDescLinkRecord(erpMaterial, doc, ERPMaterialDocumentDescribeLink.class)) {
						link = ERPMaterialDocumentDescribeLink.newERPMaterialDocumentDescribeLink(erpMaterial, doc);
					} else {
						logger.error("ERPMaterial-Document describe link from ERPMaterial[" + erpMaterialRevisionLabel + "] to [" + doc.getNumber()
								+ " - " + doc.getName() + " ] already exists.");
						return true;
					}
			}
		 // The type is applied before the insert, because setType may return a rebuilt object and
		 // that object is the one inserted.
		 link = setType(attributes,context,link);
		 PersistenceServerHelper.manager.insert(link);
		 // The link is cached so that the begin/end describe and reference methods can use it as
		 // their IBA holder.
		 cacheERPDocLinkObject(link); // keep in memory
		  
			return true;
		} catch (WTException wte) {
			LoadServerHelper.printMessage("\ncreateERPMaterialDocLink: " + wte.getLocalizedMessage());
			wte.printStackTrace();
		} catch (Exception e) {
			LoadServerHelper.printMessage("\ncreateERPMaterialDocLink: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public static boolean beginERPMaterialDocumentDescribeLink(Hashtable attributes, Hashtable context, Vector results) {
		boolean beginSuccess = createERPMaterialDocumentDescribeLink(attributes, context, results);

		if (!beginSuccess) {
			return beginSuccess;
		}
		try {
			// The holder is the link that createERPMaterialDocLink has just cached under
			// ERPDOCLINK_CACHE_KEY.
			LoadValue.establishCurrentIBAHolder((ERPMaterialDocumentDescribeLink) getCachedERPDocLinks());
			LoadValue.beginIBAContainer();
		} catch (WTException ex) {
			LoadServerHelper.printMessage("beginERPMaterialDocumentDescribeLink failed");
			ex.printStackTrace();
			return false;
		}
		return beginSuccess;

	}

	public static boolean endERPMaterialDocumentDescribeLink(Hashtable attributes, Hashtable context, Vector results) {
		try {
			// Soft attributes are applied to the cached link. The result is neither cached again
			// nor saved here.
			ERPMaterialDocumentDescribeLink erpMaterialDocumentDescribeLink = (ERPMaterialDocumentDescribeLink) LoadValue.applySoftAttributes((ERPMaterialDocumentDescribeLink) getCachedERPDocLinks());
		} catch (WTException wte) {
			System.out.println("endERPMaterialDocumentDescribeLink: Exception: " + wte);
			wte.printStackTrace();
			return false;
		} finally {
			LoadValue.endIBAContainer();
		}
		return true;
	}

	public static boolean beginERPMaterialDocumentReferenceLink(Hashtable attributes, Hashtable context, Vector results) {
		boolean beginSuccess = createERPMaterialDocumentReferenceLink(attributes, context, results);
		if (!beginSuccess) {
			return beginSuccess;
		}
		try {
			LoadValue.establishCurrentIBAHolder((ERPMaterialDocumentReferenceLink) getCachedERPDocLinks());
			LoadValue.beginIBAContainer();
		} catch (WTException ex) {
			LoadServerHelper.printMessage("beginERPMaterialDocumentReferenceLink failed");
			ex.printStackTrace();
			return false;
		}
		return beginSuccess;
	}

	public static boolean endERPMaterialDocumentReferenceLink(Hashtable attributes, Hashtable context, Vector results) {
		try {
			ERPMaterialDocumentReferenceLink docReferenceLink = (ERPMaterialDocumentReferenceLink) LoadValue.applySoftAttributes((ERPMaterialDocumentReferenceLink) getCachedERPDocLinks());
		} catch (WTException wte) {
			System.out.println("endERPMaterialDocumentReferenceLink: Exception: " + wte);
			wte.printStackTrace();
			return false;
		} finally {
			LoadValue.endIBAContainer();
		}
		return true;
	}

	protected static Persistable getCachedERPDocLinks() throws WTException {
		return (Persistable) LoadServerHelper.getCacheValue(ERPDOCLINK_CACHE_KEY);
	}

	protected static Persistable cacheERPDocLinkObject(Persistable object) throws WTException {
		// A null value clears the cache entry instead of storing null.
		if (object == null) {
			LoadServerHelper.removeCacheValue(ERPDOCLINK_CACHE_KEY);
		} else {
			LoadServerHelper.setCacheValue(ERPDOCLINK_CACHE_KEY, object);
		}
		return object;
	}

	/**
	 * Method to query the WTPartMaster object from db; if exactly one part has been found then returns the master object, otherwise null
	 * 
	 * @param masterNumber
	 *            part number
	 * @return master object
	 */
	public static WTPartMaster getPartMaster(String masterNumber) throws WTException {
		WTPartMaster master = null;
		try {
			QuerySpec queryspec = new QuerySpec(WTPartMaster.class);
			// The number is matched in upper case. A master is returned only when exactly one row
			// matches; zero matches or more than one give null.
			SearchCondition sc = new SearchCondition(WTPartMaster.class, "number", "=", masterNumber.toUpperCase());
			queryspec.appendWhere(sc, null);
			QueryResult queryresult = PersistenceHelper.manager.find((StatementSpec) queryspec);
			if (queryresult.size() == 1) {
				master = (WTPartMaster) queryresult.nextElement();
			}
		} catch (Exception exception) {
			// Any failure here, including a null number, is rethrown as a WTException.
			throw new WTException(exception);
		}
		return master;
	}

	/**
	 * Given a part master, it returns the associated ERPMaterialLink object or null.
	 * 
	 * @param partMaster
	 * @return
	 * @throws WTException
	 */
	public static ERPMaterialLink findERPMaterialLink(Mastered partMaster) throws WTException {
		QuerySpec qs = new QuerySpec(ERPMaterialLink.class);
		// The query matches links whose role A is the given part master.
		SearchCondition sc = new SearchCondition(ERPMaterialLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier((Persistable) partMaster).getId());
		qs.appendWhere(sc, new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		ERPMaterialLink link = null;
		if (qr.hasMoreElements()) {
			link = (ERPMaterialLink) qr.nextElement();
		}
		return link;
	}

	/**
	 * check if the document was linked earlier to ERPMaterial using ERPMaterialDocumentDescribeLink
	 * 
	 * @param doc
	 *            WTDocument object
	 * @param linkType
	 *            link type class parameter
	 * @return true if records exist otherwise false
	 * @throws WTException
	 */
	private static boolean isDuplicateDocDescLinkRecord(ERPMaterial erpMaterial, WTDocument doc, Class linkType) throws WTException {
		boolean recordExists = false;

		QuerySpec qs = new QuerySpec();

		qs.appendClassList(linkType, true);
		// The describe-link check matches the material by object id and the document by branch id.
		// A link to any iteration on the same branch therefore counts as a duplicate.
		SearchCondition sc = new SearchCondition(ERPMaterialDocumentDescribeLink.class, "roleAObjectRef.key.id", "=", erpMaterial.getPersistInfo().getObjectIdentifier().getId());
		qs.appendWhere(sc, new int[] { 0 });
		qs.appendAnd();
		SearchCondition sc2 = new SearchCondition(ERPMaterialDocumentDescribeLink.class, "roleBObjectRef.key.branchId", "=", doc
				.getBranchIdentifier());
		qs.appendWhere(sc2, new int[] { 0 });

		// check if records exist
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		if (qr.hasMoreElements()) {
			recordExists = true;
		}

		return recordExists;

	}

	/**
	 * check if the document was linked earlier to ERPMaterial using ERPMaterialDocumentReferenceLink
	 * 
	 * @param doc
	 *            WTDocument object
	 * @param linkType
	 *            link type class parameter
	 * @return true if records exist otherwise false
	 * @throws WTException
	 */
	private static boolean isDuplicateDocRefLinkRecord(ERPMaterial erpMaterial, WTDocument doc, Class linkType) throws WTException {
		boolean recordExists = false;

		QuerySpec qs = new QuerySpec();

		qs.appendClassList(linkType, true);
		SearchCondition sc = new SearchCondition(linkType, "roleAObjectRef.key.id", "=", erpMaterial.getPersistInfo().getObjectIdentifier().getId());
		qs.appendWhere(sc, new int[] { 0 });
		qs.appendAnd();
		// The reference-link check matches against the document master, so any iteration of the
		// document counts as a duplicate.
		SearchCondition sc2 = new SearchCondition(linkType, "roleBObjectRef.key.id", "=", doc.getMaster().getPersistInfo().getObjectIdentifier().getId());
		qs.appendWhere(sc2, new int[] { 0 });

		// check if records exist
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		if (qr.hasMoreElements()) {
			recordExists = true;
		}

		return recordExists;

	}

	/**
	 * Performs retrieval of an object from memory using a specified key.
	 * 
	 * @param key
	 * 
	 * @return Object in memory.
	 * 
	 * @throws WTException
	 */
	public static Object getCachedObject(String key) throws wt.util.WTException {
		return (Object) LoadServerHelper.getCacheValue(key);
	}

	/**
	 * Persists object in memory using a specified key.
	 * 
	 * @param object
	 * @param key
	 * 
	 * @return Object that was persisted in memory.
	 * 
	 * @throws WTException
	 */
	public static Object cacheObject(Object object, String key) throws wt.util.WTException {
		// A null object removes the key, so a later getCachedObject for that key returns whatever
		// the cache gives for a missing entry.
		if (object == null) {
			LoadServerHelper.removeCacheValue(key);
		} else {
			LoadServerHelper.setCacheValue(key, object);
		}
		return object;
	}

	/**
	 * Normalizes the typedef value in the attributes to a full external type name under the given parent type
	 * and gives an error if it does not descend from the parent type.
	 * 
	 * @param parentTi
	 *            TypeIdentifier of parent
	 * @param name
	 *            class name accepted as the old style typedef prefix
	 * @param attributes
	 *            Hashtable passed in to the load method
	 * @throws wt.util.WTException
	 */
	public static void checkTypedef(TypeIdentifier parentTi, String name, Hashtable attributes) throws wt.util.WTException {
		checkTypedef("typedef", (String) attributes.get("typedef"), parentTi, name, attributes);
	}

	public static void checkTypedef(String typedefParamName, String typedefParamValue, TypeIdentifier parentTi, String name, Hashtable attributes) throws wt.util.WTException {
		// A blank typedef is replaced by the parent type's external form, so later steps always
		// find a value in the attributes.
		if ((typedefParamValue == null) || (typedefParamValue.trim().equals(""))) {
			// if Windchill typedef is blank
			// we still want to place the value in there for Windchill's sake
			attributes.put(typedefParamName, parentTi.toExternalForm());
			return;
		}
		// if somebody has set the typedef to have the old style name
		if (typedefParamValue.startsWith(name)) {
			// just interpret this as the default type path and name of this object
			typedefParamValue = SOFTTYPE_WCTYPE_PREFIX + typedefParamValue;
		} else {
			if (typedefParamValue.startsWith(SOFTTYPE_WCTYPE_PREFIX)) {
				// already in external form: make sure it resolves to a subtype of the parent
				TypeIdentifier ti = null;
				try {
					// A value already in external form must resolve to a type identifier and must
					// descend from the parent type; otherwise a WTException is thrown.
					ti = (TypeIdentifier) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_TI_METHOD_NAME, new Class[] { String.class }, new Object[] { typedefParamValue });
				} catch (Exception e) {
					throw new wt.util.WTException("Could not find TypeIdentifier for typedef: " + typedefParamValue);
				}

				// dont allow any bogus values
				if (!ti.isDescendedFrom(parentTi)) {
					throw new wt.util.WTException("Typedef does not descend from required parent. Child: " + ti + " Parent: " + parentTi);
				}
			} else {
				// A bare name is treated as a child of the parent. For example, "Sub" becomes the
				// parent's external form followed by "|Sub".
				typedefParamValue = parentTi.toExternalForm() + '|' + typedefParamValue;
			}
		}
		// place the value into the Hashtable
		attributes.put(typedefParamName, typedefParamValue);
	}

	/**
	 * caches the current user and temporarily changes to the user in the input attributes if supplied
	 * 
	 * @param attributes
	 *            Hashtable input in the load method
	 * @param context
	 *            Hashtable input in the load method
	 * @param key
	 *            cache key
	 * @throws WTException
	 */
	public static void setUser(Hashtable attributes, Hashtable context, String key) throws WTException {
		// The previous principal name is always cached, even when no user attribute is given. This
		// keeps resetUser symmetric with this method.
		LoadServerHelper.setCacheValue(key, SessionMgr.getPrincipal().getName());

		String user = getValue("user", attributes, context, false);
		// The principal is changed only when a non-blank user value is supplied.
		if (user != null) {
			LoadServerHelper.changePrincipal(user);
		}
	}

	/**
	 * handles all boring cases that arise from getting a value
	 * 
	 * @param key
	 *            name of the value to get
	 * @param attributes
	 *            Hashtable input into the load method
	 * @param context
	 *            Hashtable input into the load method
	 * @param required
	 *            make sure there is an entry before returning
	 * @return String value of the attribute changed to NULL if it is blank
	 * @throws WTException
	 */
	public static String getValue(String key, Hashtable attributes, Hashtable context, boolean required) throws WTException {
		// we are telling the getValue method whether it is alright for the input not to be there
		String value = LoadServerHelper.getValue(key, attributes, context, (required ? 0 : 1));
		if (value != null) {
			value = value.trim();
			// Whitespace-only input is turned into null, so callers only need to check for null.
			if (value.equals("")) {
				value = null;
			}
		}
		return value;
	}

	/**
	 * changes back to the user that was cached under the given key
	 * 
	 * @param key
	 *            cache key
	 * @throws WTException
	 */
	public static void resetUser(String key) throws WTException {
		String oldUser = (String) LoadServerHelper.getCacheValue(key);
		// Without a cached name the principal is left as it is.
		if (oldUser != null) {
			LoadServerHelper.changePrincipal(oldUser);
		}
	}

	/**
	 * method to set the object type from the typedef attribute
	 * 
	 * @param attributes
	 *            Hashtable input of the load method
	 * @param context
	 *            Hashtable input of the load method
	 * @param obj
	 *            Instance of the object whose type is important
	 * @return the typed object
	 * @throws WTException
	 */
	public static Persistable setType(Hashtable attributes, Hashtable context, Persistable obj) throws WTException {
		// get Windchill's pre-validated typedef attribute
		String typedefString = getValue("typedef", attributes, context, false);
		// The typedef read here has already been normalized by checkTypedef. A blank value returns
		// the object unchanged.
		if ((typedefString != null) && (typedefString.trim().length() > 0)) {
			// validate our TypeIdentifier string
			TypeIdentifier softTypeIdentifier = (TypeIdentifier) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_TI_METHOD_NAME, new Class[] { String.class }, new Object[] { typedefString });
			// rebuild our object
			obj = (Persistable) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_OBJ_METHOD_NAME, new Class[] { Persistable.class, TypeIdentifier.class }, new Object[] { obj, softTypeIdentifier });
		}
		return obj;
	}

	/**
	 * method to set the object type from the given type name
	 * 
	 * @param type
	 *            String value to use as the TypeIdentifier
	 * @param attributes
	 *            Hashtable input of the load method
	 * @param context
	 *            Hashtable input of the load method
	 * @param obj
	 *            Instance of the object whose type is important
	 * @return the typed object
	 * @throws WTException
	 */
	public static Persistable setType(String type, Hashtable attributes, Hashtable context, Persistable obj) throws WTException {
		// A null or blank type returns the object unchanged.
		if ((type != null) && (type.trim().length() > 0)) {
			// validate our TypeIdentifier string
			TypeIdentifier softTypeIdentifier = (TypeIdentifier) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_TI_METHOD_NAME, new Class[] { String.class }, new Object[] { type });
			// rebuild our object
			obj = (Persistable) ReflectionHelper.dynamicInvoke(TYPE_HELPER_PATH, TYPE_HELPER_OBJ_METHOD_NAME, new Class[] { Persistable.class, TypeIdentifier.class }, new Object[] { obj, softTypeIdentifier });
		}
		return obj;
	}

	/**
	 * Examines a typedef value and determines if it is a Wildfire emulation typedef
	 * 
	 * @param fieldValue
	 *            name of typedef value to have external chars trimmed off
	 * @return the name after the second delimiter, otherwise the unchanged value
	 */
	private static String trimSoftTypeName(String fieldValue) {
		// see if the value coming in from the CSV is the type definition reference by name
		int delimiterAt = fieldValue.indexOf("|");
		if (delimiterAt != -1) {
			// Everything after the first '|' is kept only for the check below. A value with a
			// single '|' falls through and is returned whole.
			String retVal = fieldValue.substring(delimiterAt + 1, fieldValue.length());
			if ((retVal != null) && (retVal.length() > 0)) {
				// a typedef name may be of the form:
				// $activity_definition_simpleActivityDefinition:Wildfire_Test_Activity|$activity_definition_simpleActivityDefinition:Wildfire_Test_Activity9
				// in that case we want to return only the second name
				delimiterAt = retVal.indexOf("|");
				if (delimiterAt != -1) {
					return retVal.substring(delimiterAt + 1, retVal.length());
				}
			}
		}
		return fieldValue;
	}
}
