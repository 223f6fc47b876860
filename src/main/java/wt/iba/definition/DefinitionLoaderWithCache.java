/*
 * Creates, updates and renames attribute organizers and attribute definitions from load rows, and
 * keeps two per-load hashtables that map a path string to an already resolved organizer or
 * definition view. setupAHCache registers both tables under LoadServerHelper cache keys, and
 * removeAHCache drops them; while they are absent, getFromAHCache returns null and addToAHCache
 * returns false, so every lookup goes to the definition service. createAttrDefinizer checks the
 * row and resolves the parent through getAttributeDefinizerView, which walks from a root found by
 * findOrgRoot down through findAttributeChild. It then creates or updates an organizer, a unit
 * definition or another typed definition. Most of its exits pass through clearCacheAndReturn,
 * which flushes the shared IBA definition cache whenever the result is false.
 */
package wt.iba.definition;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.IBAException;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerNodeView;
import wt.iba.definition.litedefinition.AbstractAttributeDefinizerView;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefNodeView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionCache;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.definition.service.IBADefinitionService;
import wt.iba.definition.service.IBADomainHelper;
import wt.lite.WSFDebug;
import wt.load.Installer;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.units.service.UnitsHelper;
import wt.units.service.UnitsService;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Loads IBA definizers (Organizers and Definitions) through action handlers.
 * It defines the action handlers that can be executed.
 */
public class DefinitionLoaderWithCache {
	public static Installer installService = new Installer();
	/**
	 * Definition service used for every server lookup, create and update in this class.
	 */
	private static final IBADefinitionService ibaDefServiceHelper = IBADefinitionHelper.service;
	private static final UnitsService unitServiceHelper = UnitsHelper.service;
	/**
	 * Shared definition cache; clearCacheAndReturn flushes it only when an action reports failure.
	 */
	private static final IBADefinitionCache IBA_DEFINITION_CACHE = IBADefinitionCache.getIBADefinitionCache();
	/**
	 * LoadServerHelper cache key of the path-to-definition table; ORGANIZER_CACHE below is the key
	 * of the path-to-organizer table.
	 */
	public static final String DEFINITION_CACHE = "DefinitionLoaderWithCache";
	public static final String ORGANIZER_CACHE = "OrganizerLoaderWithCache";
	private static final Logger LOGGER = LogR.getLogger(DefinitionLoaderWithCache.class.getName());
	/**
	 * Item kinds chosen in createAttrDefinizer: a data type starting with "ORG" gives an
	 * organizer, and anything else gives a definition.
	 */
	private static final String IBA_ORGANIZER = "Organizer";
	private static final String IBA_DEFINITION = "Definition";

	// Various Data Types
	private static final String FLOAT_DATATYPE = "FLOAT";
	/**
	 * These prefixes, with FLOAT above, are matched with startsWith against the data type, so
	 * "INTEGER" matches INT and "STRING" matches STR. None of the prefixes is a prefix of another,
	 * so the order of the if-chains below does not change which branch is taken.
	 */
	private static final String INTEGER_DATATYPE = "INT";
	private static final String RATIO_DATATYPE = "RATIO";
	private static final String STRING_DATATYPE = "STR";
	private static final String TIME_DATATYPE = "TIME";
	private static final String BOOL_DATATYPE = "BOOL";
	private static final String URL_DATATYPE = "URL";
	private static final String REFERENCE_DATATYPE = "REF";
	private static final String UNIT_DATATYPE = "UNIT";

	static {
		// With the loader debug flag set, the logger is raised to TRACE, which turns on the trace
		// messages in the cache methods and in createAttributeOrganizer.
		if (WSFDebug.WSF_LOADER) {
			LOGGER.setLevel(Level.TRACE);
		}
	}

	/**
	 * Clears and sets up the definition and organizer caches. Returns false if we
	 * can't initialise the Action Handler Cache.
	 */
	public static boolean setupAHCache(Hashtable values, Hashtable defaults, Vector extras) {
		// Clear the cache
		try {
			// Any tables left from an earlier load are removed first, so the new load starts with
			// empty tables and no stale views.
			LoadServerHelper.removeCacheValue(DEFINITION_CACHE);
			LoadServerHelper.removeCacheValue(ORGANIZER_CACHE);

			// The Data Structure for any definitions - Attribute Organizer and
			// Definition
			Hashtable aadvCache = new Hashtable();
			// Both tables are keyed by path string. addToAHCache puts AttributeOrgNodeView entries
			// in the organizer table and AttributeDefNodeView entries in the definition table.
			Hashtable anvcHash = new Hashtable();
			LoadServerHelper.setCacheValue(DEFINITION_CACHE, aadvCache);
			LoadServerHelper.setCacheValue(ORGANIZER_CACHE, anvcHash);
		} catch (WTException ex) {
			// A WTException from removing or setting a cache value stops the setup with false.
			LOGGER.error("(setupAHCache): Exception Clear/Set Cache!", ex);
			return false;
		}

		return true;
	}

	/**
	 * Removes the Definition Cache.
	 */
	public static boolean removeAHCache(Hashtable values, Hashtable defaults, Vector extras) {
		// Clear the cache
		try {
			// Once both keys are removed, lookups fall back to the service until setupAHCache runs
			// again.
			LoadServerHelper.removeCacheValue(DEFINITION_CACHE);
			LoadServerHelper.removeCacheValue(ORGANIZER_CACHE);
		} catch (WTException ex) {
			LOGGER.error("(removeAHCache): Exception Clear Cache!", ex);
			return false;
		}

		return true;
	}

	/**
	 * Rename AttributeDefDefaultView
	 */
	public static boolean renameAttrDefinizer(Hashtable values, Hashtable defaults, Vector extras) {
		// Stays true on the normal paths; only the catch block below sets it to false.
		boolean error = true;
		// The current name and the new name are required (flag 0); mandated is optional (flag 1).
		String oldAttrDefName = LoadServerHelper.getValue("name", values, defaults, 0);
		String newAttrDefName = LoadServerHelper.getValue("value", values, defaults, 0);
		String mandatedStr = LoadServerHelper.getValue("mandated", values, defaults, 1);
		if (oldAttrDefName == null || newAttrDefName == null) {
			LOGGER.error("(renameAttrDefinizer): Missing required data!");
			return false;
		}

		// Boolean.valueOf gives false for null or any text other than "true", so by default a
		// missing source or a taken target is logged at debug level only and the row still
		// succeeds.
		boolean mandated = Boolean.valueOf(mandatedStr).booleanValue();
		// First get the probable existing object.
		// IMPORTANT: call the server to get the updated definitions.
		try {
			// The view is fetched by path from the service and not from the loader tables.
			AttributeDefDefaultView aadv = ibaDefServiceHelper.getAttributeDefDefaultViewByPath(oldAttrDefName);
			if (aadv != null) {
				// Make sure there isn't a definition exist by the same name.
				if (ibaDefServiceHelper.getAttributeDefDefaultViewByPath(newAttrDefName) == null) {
					aadv.setName(newAttrDefName);
					ibaDefServiceHelper.updateAttributeDefinition(
							IBADomainHelper.getDomainFromFullyQualifiedAttributeName(newAttrDefName), aadv);
				} else {
					return logMsgAndReturn(mandated, "(renameAttrDefinizer): Attribute '" + newAttrDefName
							+ "' already exist. Thus update can't be performed.");
				}
			} else {
				return logMsgAndReturn(mandated, "(renameAttrDefinizer): Attribute '" + oldAttrDefName
						+ "' doesn't exist. Thus update can't be performed.");
			}
			return true;
		} catch (Exception ppex) {
			LOGGER.error("(renameAttrDefinizer): Exception during update!", ppex);
			// Any exception, including one thrown by the update, makes the row fail.
			error = false;
		}

		return error;
	}

	/**
	 * Creates or updates an attribute organizer or definition.
	 * 
	 * Values read: name, organizerPaths, definitionPaths, display_name,
	 * description, data_type, hierarchyDisplayName, logicalIdentifier and, for
	 * some data types, QoMName and nameValuePairs.
	 */
	public static boolean createAttrDefinizer(Hashtable values, Hashtable defaults, Vector extras) {
		// Error code.
		boolean error = true;

		// Only name and data_type are required. The rest are optional and may be null, and each
		// null changes which branch runs below.
		String name = LoadServerHelper.getValue("name", values, defaults, 0);
		String orgPaths = LoadServerHelper.getValue("organizerPaths", values, defaults, 1);
		String defPaths = LoadServerHelper.getValue("definitionPaths", values, defaults, 1);
		String display_name = LoadServerHelper.getValue("display_name", values, defaults, 1);
		String description = LoadServerHelper.getValue("description", values, defaults, 1);
		String dataType = LoadServerHelper.getValue("data_type", values, defaults, 0);
		String hierarchyName = LoadServerHelper.getValue("hierarchyDisplayName", values, defaults, 1);
		String logicalIdentifier = LoadServerHelper.getValue("logicalIdentifier", values, defaults, 1);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("(createAttrDefinizer): ");
			LOGGER.debug("name='" + name + "'");
			LOGGER.debug("organizerPaths='" + orgPaths + "'");
			LOGGER.debug("definitionPaths='" + defPaths + "'");
			LOGGER.debug("display_name='" + display_name + "'");
			LOGGER.debug("description='" + description + "'");
			LOGGER.debug("data_type='" + dataType + "'");
			LOGGER.debug("hierarchyDisplayName='" + hierarchyName + "'");
			LOGGER.debug("logicalIdentifier='" + logicalIdentifier + "'");
		}

		// A missing required value also flushes the shared definition cache, because the false
		// result goes through clearCacheAndReturn.
		if (name == null || dataType == null) {
			LOGGER.error("(createAttrDefinizer): Missing required data - Name or Data Type!");
			return clearCacheAndReturn(false);
		}

		String refQoMName = null;
		// Upper-casing lets "org", "Float" or "ref" match the prefixes.
		String upperCaseDataType = dataType.toUpperCase();

		String errorMessageToProvideBetterDebugging = " name='" + name + "', dataType='" + upperCaseDataType + "' ";

		String itemType = IBA_DEFINITION;
		// Organizers may not have definitionPaths. For example, data_type "ORG" with any
		// definitionPaths fails at once.
		if (upperCaseDataType.startsWith("ORG")) {
			itemType = IBA_ORGANIZER;
			if (defPaths != null) {
				LOGGER.error("(createAttrDefinizer): NEW Organizer " + errorMessageToProvideBetterDebugging
						+ " cannot have Definition!");
				return clearCacheAndReturn(false);
			}
		} else if (upperCaseDataType.startsWith(REFERENCE_DATATYPE)) {
			// Only reference definitions read the optional QoMName here. It is handed to
			// ReferenceDefView and may stay null.
			refQoMName = LoadServerHelper.getValue("QoMName", values, defaults, 1);
		}

		AbstractAttributeDefinizerView aadv = null;
		AbstractAttributeDefinizerView parent = null;

		// Root organizer without parent paths: create it unless it already
		// exists.
		if ((orgPaths == null) && (defPaths == null) && itemType.equals(IBA_ORGANIZER)) {
			aadv = getAttributeDefinizerView(name, true);
			if (aadv != null) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("(createAttrDefinizer): Root Attribute Organizer "
							+ errorMessageToProvideBetterDebugging + " already exists. Skipping ...");
				return true;
			}

			if (LOGGER.isDebugEnabled())
				LOGGER.debug("(createAttrDefinizer): Creating an Organizer " + errorMessageToProvideBetterDebugging);
		} else {
			// Not the case of Default Root
			// First Rule is that an Organizer or Definition must have a parent.
			if ((orgPaths == null) && (defPaths == null)) {
				LOGGER.error("(createAttrDefinizer): The Parent path(Org and Def) are both null but data type is not Organizer: "
						+ errorMessageToProvideBetterDebugging);
				return clearCacheAndReturn(false);
			} else if ((orgPaths == null) && (defPaths != null)) {
				LOGGER.error("(createAttrDefinizer): It's no longer supported to create a new node "
						+ errorMessageToProvideBetterDebugging + " under an attribute definition '" + defPaths
						+ "'! Thus ignore...");
				return clearCacheAndReturn(true);
			} else if ((orgPaths != null) && (defPaths == null)) {
				// The item path joins the parent path and the name with the platform separator.
				// For example, "Root/Camera" and "FNumber" give "Root/Camera/FNumber" where the
				// separator is "/". The lookup splits on both slashes, but the cache key keeps
				// whichever separator was used. The lookup is restricted to organizers only when
				// the item itself is an organizer.
				aadv = getAttributeDefinizerView(orgPaths + File.separator + name, itemType.equals(IBA_ORGANIZER));
				if ((aadv != null) && LOGGER.isDebugEnabled()) {
					LOGGER.debug("(createAttrDefinizer): Attribute Organizer/Definition "
							+ errorMessageToProvideBetterDebugging + " already exists. Will update if needed. ");
				}

				// The parent is always looked up with organizerOnly true, so a definition anywhere
				// along its path gives null and fails the row below.
				parent = getAttributeDefinizerView(orgPaths, true);
			} else if ((orgPaths != null) && (defPaths != null)) {
				LOGGER.error("(createAttrDefinizer): It's no longer supported to create a new node "
						+ errorMessageToProvideBetterDebugging + " under an attribute definition '" + defPaths
						+ "'! Thus ignore...");
				return clearCacheAndReturn(true);
			}

			if (parent == null) {
				LOGGER.error("(createAttrDefinizer): Can't find the parent of this AbstractAttributeDefinizerView "
						+ errorMessageToProvideBetterDebugging + " with orgPaths='" + orgPaths + "', defPaths='"
						+ defPaths + "'!");
				return clearCacheAndReturn(false);
			} else if (!(parent instanceof wt.iba.definition.litedefinition.AttributeOrgNodeView)) {
				LOGGER.error("(createAttrDefinizer): It's no longer supported to create a new node "
						+ errorMessageToProvideBetterDebugging + " under an attribute definition '" + defPaths
						+ "'! Thus ignore...");
				return clearCacheAndReturn(true);
			}
		}

		// Now the functionality to update or create a new node
		// Create or update an Organizer
		if (itemType.equals(IBA_ORGANIZER)) {
			// Update an Organizer
			if (aadv != null) {
				// An existing organizer is updated as the view was found, and the method returns
				// from inside this block. The create step below runs only when no organizer
				// exists.
				LOGGER.debug("Organizer already exists. Updating...");
				if (aadv instanceof AttributeOrgDefaultView) {
					try {
						ibaDefServiceHelper.updateAttributeOrganizer((AttributeOrgDefaultView) aadv);
						return clearCacheAndReturn(true);
					} catch (RemoteException | WTException ppex) {
						LOGGER.error("(createAttrDefinizer): Exception while trying to update default: " + aadv, ppex);
						return clearCacheAndReturn(false);
					}
				} else if (aadv instanceof AttributeOrgNodeView) {
					try {
						ibaDefServiceHelper.updateAttributeOrganizer((AttributeOrgNodeView) aadv);
						return clearCacheAndReturn(true);
					} catch (RemoteException | WTException ppex) {
						LOGGER.error("(createAttrDefinizer): Exception while trying to update node: " + aadv, ppex);
						return clearCacheAndReturn(false);
					}
				} else {
					LOGGER.error("(createAttrDefinizer): invalid organizer node: " + aadv);
					return clearCacheAndReturn(false);
				}
			}

			// Create an Organizer
			try {
				// For a root organizer, parent is null here. Otherwise it is the organizer node
				// resolved above.
				AttributeOrgDefaultView newAodv = new AttributeOrgDefaultView(name, hierarchyName, description, parent);
				// The create result is kept in error and returned through clearCacheAndReturn at
				// the end of the method.
				error = createAttributeOrganizer(newAodv);
			} catch (IBAException ppex) {
				LOGGER.error("(createAttrDefinizer): Exception while trying to create node: \n"
						+ errorMessageToProvideBetterDebugging, ppex);
				return clearCacheAndReturn(false);
			}
		} else if (itemType.equals(IBA_DEFINITION)) {
			// Past the checks above, parent is never null here, because only organizers may lack a
			// parent.
			AttributeDefDefaultView existingDefinitionView = null;
			// Definition

			// Look up an existing definition with the same name.
			try {
				// IMPORTANT: call the server to get the updated definitions.
				existingDefinitionView = ibaDefServiceHelper.getAttributeDefDefaultViewByPath(name);

				// If there is a similarly named definition under a different
				// parent then skip it. Attribute Definition names must be unique.
				if ((existingDefinitionView != null)
						&& (!existingDefinitionView.getParentObjectID().equals(parent.getObjectID()))) {
					LOGGER.error("(createAttrDefinizer): Attribute Definition " + errorMessageToProvideBetterDebugging
							+ " already exists under a different organizer. Skipping...");
					return clearCacheAndReturn(true);
				}
			} catch (RemoteException | WTException ppex) {
				LOGGER.error("(createAttrDefinizer): Exception trying to retrieve IBA definition "
						+ errorMessageToProvideBetterDebugging, ppex);
				return clearCacheAndReturn(false);
			}

			if (existingDefinitionView != null) {
				// This really will verify that we can't update the data type of
				// the Attribute Definition.
				String error2Msg = null;
				// The data type of an existing definition cannot change. The existing view's class
				// must agree with the requested prefix, otherwise error2Msg records the stored
				// type. For example, an existing StringDefView with data_type "INT" sets error2Msg
				// to "STR" and the row fails. A view of any other class fails with its class name.
				if (existingDefinitionView instanceof FloatDefView) {
					if (!upperCaseDataType.startsWith(FLOAT_DATATYPE)) {
						error2Msg = FLOAT_DATATYPE;
					}
				} else if (existingDefinitionView instanceof IntegerDefView) {
					if (!upperCaseDataType.startsWith(INTEGER_DATATYPE)) {
						error2Msg = INTEGER_DATATYPE;
					}
				} else if (existingDefinitionView instanceof RatioDefView) {
					if (!upperCaseDataType.startsWith(RATIO_DATATYPE)) {
						error2Msg = RATIO_DATATYPE;
					}
				} else if (existingDefinitionView instanceof StringDefView) {
					if (!upperCaseDataType.startsWith(STRING_DATATYPE)) {
						error2Msg = STRING_DATATYPE;
					}
				} else if (existingDefinitionView instanceof TimestampDefView) {
					if (!upperCaseDataType.startsWith(TIME_DATATYPE)) {
						error2Msg = TIME_DATATYPE;
					}
				} else if (existingDefinitionView instanceof BooleanDefView) {
					if (!upperCaseDataType.startsWith(BOOL_DATATYPE)) {
						error2Msg = BOOL_DATATYPE;
					}
				} else if (existingDefinitionView instanceof URLDefView) {
					if (!upperCaseDataType.startsWith(URL_DATATYPE)) {
						error2Msg = URL_DATATYPE;
					}
				} else if (existingDefinitionView instanceof ReferenceDefView) {
					if (!upperCaseDataType.startsWith(REFERENCE_DATATYPE)) {
						error2Msg = REFERENCE_DATATYPE;
					}
				} else if (existingDefinitionView instanceof UnitDefView) {
					if (!upperCaseDataType.startsWith(UNIT_DATATYPE)) {
						error2Msg = UNIT_DATATYPE;
					}
				} else {
					error2Msg = existingDefinitionView.getClass().getName();
				}

				if (error2Msg != null) {
					LOGGER.error("(createAttrDefinizer): An IBA definition with the name '" + name
							+ "' and datatype '" + error2Msg
							+ "' already exists. \n Not supported to update attribute definition to different datatype. "
							+ errorMessageToProvideBetterDebugging);
					return clearCacheAndReturn(false);
				}

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("(createAttrDefinizer): Attribute Definition " + errorMessageToProvideBetterDebugging
							+ " already exists and will be updated.");
			}

			// When the prefix is UNIT, the check above guarantees that existingDefinitionView is
			// either null or a UnitDefView, because every other view class requires a different
			// prefix. That is why the cast in the call below holds.
			if (upperCaseDataType.startsWith(UNIT_DATATYPE)) {
				// The case of Unit Attribute Definition.
				String nvPairs = LoadServerHelper.getValue("nameValuePairs", values, defaults, 1);
				// This is required all the time.
				String qomName = LoadServerHelper.getValue("QoMName", values, defaults, 0);
				if (qomName == null) {
					LOGGER.error("(createAttrDefinizer): Required Quantity of Measure Name for "
							+ errorMessageToProvideBetterDebugging + " is missing!");
					return clearCacheAndReturn(false);
				}

				QuantityOfMeasureDefaultView qomView = null;
				try {
					// Any exception during the QoM lookup fails the row. A null view means the
					// quantity of measure has not been loaded yet.
					qomView = unitServiceHelper.getQuantityOfMeasureDefaultView(qomName);
				} catch (Exception ex) {
					LOGGER.error("(createAttrDefinizer): Exception while trying to retrieve QOM '" + qomName + "' for "
							+ errorMessageToProvideBetterDebugging, ex);
					return clearCacheAndReturn(false);
				}

				if (qomView == null) {
					LOGGER.error("(createAttrDefinizer): The Quantity of Measurement '" + qomName + "' for "
							+ errorMessageToProvideBetterDebugging + " has not been defined yet!");
					return clearCacheAndReturn(false);
				}

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("(createAttrDefinizer): Creating " + errorMessageToProvideBetterDebugging + "\t"
							+ description + "\t" + qomView.getName());

				error = createUnittedAttributeDefinition(nvPairs, name, hierarchyName, display_name, description,
						logicalIdentifier, qomView, parent, (UnitDefView) existingDefinitionView);
			} else {
				// Create either of the DefDefaultViews
				error = createAttributeDefinitionUnderOrganizer(name, hierarchyName, display_name, description,
						logicalIdentifier, upperCaseDataType, refQoMName, parent, existingDefinitionView);
			}

		} else {
			LOGGER.error(
					"The Definizer " + errorMessageToProvideBetterDebugging + " is neither 'Definition' nor 'Organizer'!");
			return clearCacheAndReturn(false);
		}

		// Only a false result flushes the shared definition cache. Success leaves it as it is.
		return clearCacheAndReturn(error);
	}

	/**
	 * Finds an AttributeDefinizerNodeView under a given parent with the given name
	 * 
	 * @param parent    AttributeDefinizerNodeView
	 * @param childName Name of the child to find.
	 */
	public static AbstractAttributeDefinizerNodeView findAttributeChild(AbstractAttributeDefinizerNodeView parent,
			String childName) {
		// Takes parent.getName() for the debug message, so parent must not be null when debug
		// logging is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(
					"(findAttributeChild): Searching for the child '" + childName + "' of the parent node '" + parent.getName() + "'...");
		}
		AbstractAttributeDefinizerNodeView aan = null;
		AbstractAttributeDefinizerNodeView[] children = null;
		try {
			// Fetches only the direct children of parent from the service. Nothing is read from
			// the loader tables here.
			children = ibaDefServiceHelper.getAttributeChildren(parent);
		} catch (Exception ppex) {
			// A service failure is logged and treated as "not found" by returning null, so callers
			// cannot tell an error from an absent child.
			LOGGER.error(ppex.getLocalizedMessage(), ppex);
			return aan;
		}

		if (children != null) {
			// Returns the first child whose name equals childName exactly, case included. It
			// returns null when no child matches or the children array is null.
			for (int i = 0; i < children.length; i++) {
				if (!childName.equals(children[i].getName())) {
					continue;
				} else {
					aan = children[i];
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(
								"(findAttributeChild): Found child: " + childName);
					}

					break;
				}
			}
		}
		return aan;
	}

	/**
	 * Attribute Organizer Roots do not have a parent. Searches the roots for one
	 * with the given name.
	 * 
	 * @param rootName Name of the Root Organizer.
	 */
	public static AttributeOrgNodeView findOrgRoot(String rootName) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("(findOrgRoot): Searching for the root organizer '"
					+ rootName + "'...");
		}

		AttributeOrgNodeView nodeRoot = null;
		AttributeOrgNodeView[] nodeRootArr = null;
		try {
			// Searches only the top-level organizers returned by the service. As in
			// findAttributeChild, the first exact, case-sensitive match wins, and a failure gives
			// null.
			nodeRootArr = ibaDefServiceHelper
					.getAttributeOrganizerRoots();
		} catch (Exception ppex) {
			LOGGER.error(ppex.getLocalizedMessage(), ppex);
			return nodeRoot;
		}

		if (nodeRootArr != null) {
			for (int i = 0; i < nodeRootArr.length; i++) {
				if (!rootName.equals(nodeRootArr[i].getName())) {
					continue;
				} else {
					nodeRoot = nodeRootArr[i];
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("(findOrgRoot): Found Root: " + rootName);
					}
					break;
				}
			}
		}
		return nodeRoot;
	}

	/**
	 * Create a Unit Attribute Definition and Update with Quantity Of Measurement.
	 */
	private static boolean createUnittedAttributeDefinition(String unitOverrides, String defName,
			String hierarchyDisplayName, String newDisplayName, String newDescription, String newLogicalIdentifier,
			QuantityOfMeasureDefaultView qomView, AbstractAttributeDefinizerView parent, UnitDefView unitDefView) {
		// An empty domain from the name means no domain, and the domain-less service overloads are
		// used. A non-empty domain picks the domain overloads here and in the commit.
		String domainName = null;
		if (!IBADomainHelper.getDomainFromFullyQualifiedAttributeName(defName).equals(""))
			domainName = IBADomainHelper.getDomainFromFullyQualifiedAttributeName(defName);

		try {
			// Without an existing view, a new definition is created at once with the quantity of
			// measure. With one, only its description is replaced here.
			if (unitDefView == null) {
				UnitDefView validationUDV = new UnitDefView(defName, hierarchyDisplayName, newDescription, parent,
						qomView);
				if (domainName != null)
					unitDefView = (UnitDefView) ibaDefServiceHelper.createAttributeDefinition(domainName, validationUDV);
				else
					unitDefView = (UnitDefView) ibaDefServiceHelper.createAttributeDefinition(validationUDV);
			} else {
				// Update the description of the existing definition.
				unitDefView.setDescription(newDescription);
			}

			// A null logical identifier becomes "", so a row without one clears any identifier
			// already stored.
			if (newLogicalIdentifier == null)
				newLogicalIdentifier = "";
			unitDefView.setLogicalIdentifier(newLogicalIdentifier);

		} catch (Exception e) {
			LOGGER.error("(createUnittedAttributeDefinition): Exception while creating Unit Attribute Definition: \n name='"
					+ defName + "', parent='" + parent.getName() + "'!", e);
			return false;
		}

		List systemnames;
		try {
			// A failure to list measurement systems stops the method before any display units are
			// set. A new definition has already been created by this point.
			systemnames = Arrays.asList(UnitsHelper.service.getMeasurementSystemNames());
		} catch (WTException | RemoteException e1) {
			LOGGER.error("Exception getting measurement system names", e1);
			return false;
		}

		// set any overrides
		Vector overriddenSystems = new Vector();
		if (unitOverrides != null) {
			StringTokenizer st = new StringTokenizer(unitOverrides, "|");
			while (st.hasMoreTokens()) {
				// format = SYSTEM~display_unit[|...]*
				// parse each token and create entry
				String system = null;
				String display = null;

				String tok = (String) st.nextElement();
				StringTokenizer st2 = new StringTokenizer(tok, "~");
				if (st2.hasMoreTokens()) {
					system = (String) st2.nextElement();
				}
				if (st2.hasMoreTokens()) {
					display = (String) st2.nextElement();
				}

				// A token with no "~" yields only a system and is skipped without a log entry. For
				// "SI~mm|US~in" two overrides are applied.
				if (system != null && display != null) {
					// sanity check; an unknown system is logged but still applied
					if (!systemnames.contains(system)) {
						LOGGER.error("Trying to handle display unit override " + tok
										+ ", but the measurement system with name '" + system
										+ "' does not exist on this system. Measurement system names: " + systemnames);
					}
					unitDefView.setDisplayUnitString(system, display);
					overriddenSystems.add(system);

				}
			}
		}
		// Set display unit string for all the systems of measure that are not
		// over-ridden, to blank
		Iterator i = systemnames.iterator();
		// For example, with systems SI and US and the overrides "SI~mm", SI shows "mm" and US is
		// set to "".
		while (i.hasNext()) {
			String oneSystem = (String) i.next();
			// Only systems named exactly in a parsed override keep their display unit; all
			// others are blanked.
			if (!overriddenSystems.contains(oneSystem)) {
				unitDefView.setDisplayUnitString(oneSystem, "");
			}

		}

		// set display name?
		if (newDisplayName != null) {
			try {
				unitDefView.setDisplayName(newDisplayName);
			} catch (WTPropertyVetoException e) {
				LOGGER.error("(createUnittedAttributeDefinition): Exception while trying to set displayName for unit definition: \n name='" + defName + "', parent='"
								+ parent.getName() + "'!", e);
				return false;
			}
		}

		// The description, logical identifier and blanked display units are always set above, so
		// the definition is always committed.
		return commitUnittedAttributeDefinition(domainName, unitDefView);

	}

	/**
	 * Commit the Unit Attribute Definition.
	 */
	private static boolean commitUnittedAttributeDefinition(String domainName, UnitDefView unitDefView) {
		try {
			// Writes every change made to the view in a single update. Any exception makes the
			// method return false.
			unitDefView = (UnitDefView) ibaDefServiceHelper.updateAttributeDefinition(domainName, unitDefView);
		} catch (Exception e) {
			LOGGER.error("(commitUnittedAttributeDefinition): Exception while committing Unit Attribute Definition: \n domain='" + domainName
							+ "', udf='" + unitDefView.getName() + "'!", e);
			return false;
		}

		return true;
	}

	/**
	 * Creates or updates an attribute definition under an organizer.
	 */
	private static boolean createAttributeDefinitionUnderOrganizer(String defName, String hierarchyDisplayName,
			String newDisplayName, String newDescription, String newLogicalIdentifier, String dataType,
			String refQoMName, AbstractAttributeDefinizerView parent, AttributeDefDefaultView defView) {
		try {
			String domainName = null;
			// As in the unit case, an empty domain from the name selects the domain-less create
			// overload.
			if (!IBADomainHelper.getDomainFromFullyQualifiedAttributeName(defName).equals(""))
				domainName = IBADomainHelper.getDomainFromFullyQualifiedAttributeName(defName);

			if (defView == null) {
				AttributeDefDefaultView addv;
				// The view class is picked by data-type prefix. UNIT has no branch because unit
				// types go to createUnittedAttributeDefinition, so UNIT or an unknown prefix such
				// as "DOUBLE" ends here with false.
				if (dataType.startsWith(FLOAT_DATATYPE)) {
					addv = new FloatDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(INTEGER_DATATYPE)) {
					addv = new IntegerDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(RATIO_DATATYPE)) {
					addv = new RatioDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(STRING_DATATYPE)) {
					addv = new StringDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(TIME_DATATYPE)) {
					addv = new TimestampDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(BOOL_DATATYPE)) {
					addv = new BooleanDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(URL_DATATYPE)) {
					addv = new URLDefView(defName, hierarchyDisplayName, newDescription, parent);
				} else if (dataType.startsWith(REFERENCE_DATATYPE)) {
					// Reference definitions also carry the optional QoM name read in
					// createAttrDefinizer, which may be null.
					addv = new ReferenceDefView(defName, hierarchyDisplayName, newDescription, parent, refQoMName);
				} else {
					LOGGER.error("(createAttributeDefinitionUnderOrganizer): Wrong data type! The new node's data type: " + dataType
							+ " does not match any one of Nine!");
					return false;
				}

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("(createAttributeDefinitionUnderOrganizer): Create Attribute Definition addv='" + addv.getName()
							+ "'...");

				if (domainName != null)
					defView = ibaDefServiceHelper.createAttributeDefinition(domainName, addv);
				else
					defView = ibaDefServiceHelper.createAttributeDefinition(addv);
			} else {
				// Update the description of the existing definition.
				defView.setDescription(newDescription);
			}

			// The display name is set only when given. A null logical identifier becomes "", which
			// clears an existing one.
			if (newDisplayName != null)
				defView.setDisplayName(newDisplayName);

			if (newLogicalIdentifier == null)
				newLogicalIdentifier = "";
			defView.setLogicalIdentifier(newLogicalIdentifier);
			// The update runs for new and existing views alike, so the display name and logical
			// identifier of a new definition are stored by this second call.
			ibaDefServiceHelper.updateAttributeDefinition(domainName, defView);
		} catch (Exception ppex) {
			LOGGER.error("(createAttributeDefinitionUnderOrganizer): Exception while creating attribute definition: \n name='" + defName + "', parent='"
							+ parent.getName() + "'!", ppex);
			return false;
		}

		return true;
	}

	/**
	 * Creates AttributeOrganizer.
	 */
	private static boolean createAttributeOrganizer(AttributeOrgDefaultView newOD) {
		// Callers in this class always pass a freshly built view; the null check only guards other
		// callers.
		if (newOD == null) {
			LOGGER.error(
					"(createAttributeOrganizer):Cannot create a null Attribute Organizer Default View!");
			return false;
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(
					"(createAttributeOrganizer): Creating Attribute Organizer '" + newOD.getName() + "'...");
		}

		String domainName = null;
		// The domain is derived from the organizer name, and an empty result selects the create
		// overload without a domain.
		if (!IBADomainHelper.getDomainFromFullyQualifiedAttributeName(newOD.getName()).equals(""))
			domainName = IBADomainHelper.getDomainFromFullyQualifiedAttributeName(newOD.getName());

		try {
			if (domainName != null)
				ibaDefServiceHelper.createAttributeOrganizer(domainName, newOD);
			else
				ibaDefServiceHelper.createAttributeOrganizer(newOD);

		} catch (Exception ppex) {
			// Exceptions from the service are logged and turned into false, which
			// createAttrDefinizer passes on.
			LOGGER.error("(createAttributeOrganizer): Exception while creating attribute organizer:\n '" + newOD.getName()
							+ "' of domain '" + domainName + "'!", ppex);
			return false;
		}
		return true;
	}

	/**
	 * Get AbstractAttributeDefinizerView by path. (like, Organizers/Camera1/FNumber)
	 * 
	 * @param path          Path separated by '/' or '\'
	 * @param organizerOnly Fail if a definition is found along the path
	 * 
	 * @return the node at the end of the path, or null
	 */
	static AbstractAttributeDefinizerView getAttributeDefinizerView(String path, boolean organizerOnly) {

		// Check in the cache first.
		AbstractAttributeDefinizerView tmpADV = getFromAHCache(path, organizerOnly);
		// The cache key is the exact path string, so "A/B" and "A\\B" are separate entries even
		// though both resolve to the same node.
		if (tmpADV != null)
			return tmpADV;

		// Tokenize the String to find each AAD Node along the path.
		StringTokenizer tokens = new StringTokenizer(path, "/\\");

		// Get the Root Name.
		String rootName = null;

		if (tokens.hasMoreTokens())
			rootName = (String) tokens.nextElement();
		else
			rootName = null;

		// A path that is empty or made only of separators has no root token and gives null without
		// any service call.
		if (rootName == null || rootName.isEmpty()) {
			LOGGER.error(
					"(getAttributeDefinizerView):Cannot find Organizer Root Name for pathID='" + path + "'.");
			return null;
		}

		AttributeOrgNodeView nodeView = findOrgRoot(rootName);

		// Null results are never cached, so a node created later in the same load is found on the
		// next lookup.
		if (nodeView == null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("(getAttributeDefinizerView):Cannot find Root Organizer AttributeOrgNodeView:\t" + rootName);

			// Don't cache the incomplete details.
			return null;
		}

		// Now take out each name from the TOKEN and find children
		// one level at a time.
		AbstractAttributeDefinizerNodeView tmpNV = (AbstractAttributeDefinizerNodeView) nodeView;
		AbstractAttributeDefinizerNodeView childNV = null;
		// Walks one level per token, starting from the root. The first name that is missing ends
		// the walk with null.
		while (tokens.hasMoreTokens()) {
			String name = (String) tokens.nextElement();
			childNV = findAttributeChild(tmpNV, name);
			if (childNV == null) {
				// Don't cache the incomplete details.
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("(getAttributeDefinizerView):Cannot find AbstractAttributeDefinizerNodeView!" + name);

				return null;
			}

			// With organizerOnly set, a definition anywhere along the path, including the last
			// node, makes the lookup fail.
			if (organizerOnly && childNV instanceof AttributeDefNodeView) {
				// A definition was found while looking up an organizer.
				LOGGER.error("(getAttributeDefinizerView):Found AttributeDefNodeView instead of AttributeOrgNodeView:" + childNV.getName());
				return null;
			}

			tmpNV = childNV;
			childNV = null;
		}

		// Add this to the cache.
		addToAHCache(tmpNV, path);

		return tmpNV;
	}

	/**
	 * Get AttributeDefNodeView by path.
	 */
	public static AttributeDefNodeView getAttributeDefNodeViewByPath(String path, String dataType) {
		// Remove unwanted characters
		String cleanPath = removeInvalidCharactersFromPath(path);

		// Check in the cache first.
		AbstractAttributeDefinizerView tmpADV = getFromAHCache(cleanPath, false);
		// The cast holds because addToAHCache stores only AttributeDefNodeView entries in the
		// definition table.
		if (tmpADV != null)
			return (AttributeDefNodeView) tmpADV;

		AttributeDefNodeView node = null;

		// Find the appropriate Definition class.
		Class definitionClass;
		// The data type is not upper-cased here, so callers must pass an upper-case prefix;
		// "float" is rejected as invalid.
		if (dataType.startsWith(FLOAT_DATATYPE)) {
			definitionClass = FloatDefinition.class;
		} else if (dataType.startsWith(INTEGER_DATATYPE)) {
			definitionClass = IntegerDefinition.class;
		} else if (dataType.startsWith(RATIO_DATATYPE)) {
			definitionClass = RatioDefinition.class;
		} else if (dataType.startsWith(STRING_DATATYPE)) {
			definitionClass = StringDefinition.class;
		} else if (dataType.startsWith(TIME_DATATYPE)) {
			definitionClass = TimestampDefinition.class;
		} else if (dataType.startsWith(BOOL_DATATYPE)) {
			definitionClass = BooleanDefinition.class;
		} else if (dataType.startsWith(URL_DATATYPE)) {
			definitionClass = URLDefinition.class;
		} else if (dataType.startsWith(REFERENCE_DATATYPE)) {
			definitionClass = ReferenceDefinition.class;
		} else if (dataType.startsWith(UNIT_DATATYPE)) {
			definitionClass = UnitDefinition.class;
		} else {
			LOGGER.error(
					"(getAttributeDefNodeViewByPath): Invalid data type '" + dataType + "' for !");
			return node;
		}

		// Update the return and AH cache if the attribute is found.
		AttributeHierarchyChild attrDef = null;
		try {
			QuerySpec querySpec = new QuerySpec(definitionClass);
			// Matches the definition's name column exactly against the whole cleaned path.
			SearchCondition searchCondition = new SearchCondition(definitionClass, "name", "=", cleanPath);
			querySpec.appendWhere(searchCondition, new int[] { 0, 1 });
			// Orders the matches by object id, so the same row is chosen each time several
			// definitions share the name.
			querySpec.appendOrderBy(definitionClass, "thePersistInfo.theObjectIdentifier.id", false);

			QueryResult qResult = PersistenceHelper.manager.find(querySpec);
			// No match gives null, and nothing is cached.
			if (qResult.size() == 0)
				return null;

			// Only the first row is used. The node built from it is cached under the cleaned path.
			attrDef = (AttributeHierarchyChild) qResult.nextElement();
			node = IBADefinitionObjectsFactory.newAttributeDefNodeView(attrDef);

			addToAHCache(node, cleanPath);
		} catch (WTException ppex) {
			// After a query failure the method returns the node as it stands, which is null unless
			// the failure came from caching.
			LOGGER.error("(getAttributeDefNodeViewByPath): Cannot find '" + dataType + "' Node View By Path '" + path + "'!",
					ppex);
		}

		return node;
	}

	/**
	 * Looks up an AbstractAttributeDefinizerView in the organizer or definition
	 * cache.
	 */
	public static AbstractAttributeDefinizerView getFromAHCache(String key, boolean organizerOnly) {
		Hashtable anvc = null;
		Hashtable adv = null;

		// Only the table chosen by organizerOnly is read. A missing table means setupAHCache has
		// not run or removeAHCache has run.
		if (organizerOnly)
			anvc = (Hashtable) LoadServerHelper.getCacheValue(ORGANIZER_CACHE);
		else
			adv = (Hashtable) LoadServerHelper.getCacheValue(DEFINITION_CACHE);

		if (adv == null && anvc == null) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("getFromAHCache): Cache is not setup to be used!");
			return null;
		}

		if (organizerOnly)
			return (AbstractAttributeDefinizerView) anvc.get(key);

		return (AbstractAttributeDefinizerView) adv.get(key);
	}

	/**
	 * Adds an AbstractAttributeDefinizerView to the organizer or definition cache.
	 */
	public static boolean addToAHCache(AbstractAttributeDefinizerView aadv, String path) {
		if (path == null || aadv == null) {
			LOGGER.error("ERROR: Path or aadv is null!");
			return false;
		}

		Hashtable adv = null;
		// The table is chosen by the view's class. Any other kind of view is refused with false.
		if (aadv instanceof AttributeOrgNodeView) {
			adv = (Hashtable) LoadServerHelper.getCacheValue(ORGANIZER_CACHE);
		} else if (aadv instanceof AttributeDefNodeView) {
			adv = (Hashtable) LoadServerHelper.getCacheValue(DEFINITION_CACHE);
		} else {
			LOGGER.error("(addToAHCache): Don't know the object instance!");
			return false;
		}

		if (adv == null) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("addToAHCache): Cache is not setup to be used!");
			return false;
		}

		// An existing entry under the same path is replaced.
		adv.put(path, aadv);
		return true;
	}

	/**
	 * Returns the local version of an AttributeOrgNodeView for a server object.
	 * 
	 * @param org Organizer.
	 */
	public static AttributeOrgNodeView getAttributeOrgNodeView(AttributeOrganizer org) {
		AttributeOrgNodeView ret = null;
		try {
			// Each failure is logged at error level (with the stack trace only at trace level) and
			// gives null.
			ret = IBADefinitionObjectsFactory.newAttributeOrgNodeView(org);
		} catch (IBADefinitionException ibadex) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(ibadex.getLocalizedMessage(), ibadex);

			LOGGER.error("Exception getting AttributeOrgNodeView!");
			ret = null;
		} catch (WTException ppex) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(ppex.getLocalizedMessage(), ppex);

			LOGGER.error("Exception getting AttributeOrgNodeView!");
			ret = null;
		}

		return ret;
	}

	/**
	 * Returns the local version of an AttributeDefNodeView for a server object.
	 * 
	 * @param def Definition.
	 */
	public static AttributeDefNodeView getAttributeDefNodeView(AttributeDefinition def) {
		AttributeDefNodeView ret = null;
		try {
			ret = IBADefinitionObjectsFactory.newAttributeDefNodeView(def);
		} catch (IBADefinitionException ibadex) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(ibadex.getLocalizedMessage(), ibadex);

			LOGGER.error("Exception getting AttributeDefNodeView!");
			ret = null;
		} catch (WTException ppex) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(ppex.getLocalizedMessage(), ppex);

			LOGGER.error("Exception getting AttributeDefNodeView!");
			ret = null;
		}

		return ret;
	}

	/**
	 * Returns the AttributeOrganizer for a default view.
	 * 
	 * @param aodv AttributeOrgDefaultView
	 */
	public static AttributeOrganizer getAttributeOrganizer(AttributeOrgDefaultView aodv) {
		AttributeOrganizer ret = null;
		try {
			// Any WTException from the factory is logged and gives null. getAttributeDefinition
			// below works the same way.
			ret = IBADefinitionObjectsFactory.newAttributeOrganizer(aodv);
		} catch (WTException ppex) {
			LOGGER.error(ppex.getLocalizedMessage(), ppex);
			return null;
		}

		return ret;
	}

	/**
	 * Returns the AttributeDefinition for a default view.
	 * 
	 * @param addv AttributeDefDefaultView
	 */
	public static AttributeDefinition getAttributeDefinition(AttributeDefDefaultView addv) {
		AttributeDefinition ret = null;
		try {
			ret = IBADefinitionObjectsFactory.newAttributeDefinition(addv);
		} catch (WTException ppex) {
			LOGGER.error(ppex.getLocalizedMessage(), ppex);
			return null;
		}

		return ret;
	}

	/**
	 * Returns the local WTProperties value for the given key.
	 */
	public static String getObjectLocatorKey(String key) {
		String ret = null;
		try {
			// Returns null when the key is absent or when anything at all is thrown while the
			// properties are read.
			ret = WTProperties.getLocalProperties().getProperty(key);
		} catch (Throwable tex) {
			LOGGER.error(tex.getLocalizedMessage(), tex);
		}

		return ret;
	}

	/**
	 * Keeps letters, digits, '/', '\\' and '_', and drops everything else. For example, "Org
	 * 1/Attr-2" becomes "Org1/Attr2". A null path is returned as null, and a path with no kept
	 * character becomes "".
	 */
	private static String removeInvalidCharactersFromPath(String path) {
		// Keeps only letters, digits, slashes and underscores.
		if (path == null)
			return path;

		StringBuffer intermediate = null;
		char[] cArr = path.toCharArray();
		for (int ii = 0; ii < cArr.length; ii++) {
			if (Character.isLetterOrDigit(cArr[ii]) || (cArr[ii] == '\\') || (cArr[ii] == '/') || (cArr[ii] == '_')) {
				if (intermediate == null)
					intermediate = new StringBuffer();
				intermediate.append(cArr[ii]);
			}
		}

		if (intermediate == null)
			return "";

		return intermediate.toString();
	}

	/**
	 * Passes ret through unchanged. On false, only the shared definition cache is flushed; the
	 * loader's own path tables stay as they are.
	 */
	private static boolean clearCacheAndReturn(boolean ret) {
		if (!ret) {
			IBA_DEFINITION_CACHE.flush();
		}

		return ret;
	}

	// Logs the message; fails only when mandated.
	private static boolean logMsgAndReturn(boolean mandated, String msg) {
		if (mandated) {
			LOGGER.error(msg);
			return false;
		}

		// A message that does not fail the row is logged only at debug level and returns true.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(msg);
		return true;
	}
}
