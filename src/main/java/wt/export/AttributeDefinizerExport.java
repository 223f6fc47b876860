package wt.export;

import com.ptc.core.meta.server.impl.LogicalIdentifierMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.AttributeHierarchyParent;
import wt.iba.definition.AttributeOrganizer;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.FloatDefinition;
import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.RatioDefinition;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.URLDefinition;
import wt.iba.definition.UnitDefinition;
import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.util.WTException;

/**
 * Turns one attribute organizer or attribute definition into a CSV export row, using static state
 * shared across calls: the id-to-name table, the last definition type and the shared ExportUtility
 * output buffer.
 */
public class AttributeDefinizerExport implements Exportable, Externalizable {
	private static final String RESOURCE = "wt.export.exportResource";
	private static final String CLASSNAME = AttributeDefinizerExport.class.getName();
	private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
	private static final String versionID = "$Header: $";
	static final long serialVersionUID = 1L;
	/**
	 * Written by writeExternal as the only stream content; on read, this value or
	 * OLD_FORMAT_VERSION_UID is accepted and any other value is rejected.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
	protected static final long OLD_FORMAT_VERSION_UID = -180864358972204423L;
	private static final boolean VERBOSE = WSFDebug.WSF_LOADER;
	private static ExportUtility util = new ExportUtility();
	/**
	 * Maps hierarchy node ids to attribute names, built up across successive calls to
	 * convertHierarchyIdToDefPath, so a child's path resolves only if its ancestors were converted
	 * earlier under the same definition type.
	 */
	private static Hashtable numericToString = null;
	/**
	 * Static, so the type from the previous export call is still present when the next call checks
	 * whether the type changed.
	 */
	private static int thisDefinitionType = 0;
	private static int prevDefinitionType = 0;
	private static int FLOATDEFINITION = 1;
	private static int INTEGERDEFINITION = 2;
	private static int STRINGDEFINITION = 3;
	private static int URLDEFINITION = 4;
	private static int REFERENCEDEFINITION = 5;
	private static int TIMESTAMPDEFINITION = 6;
	private static int UNITDEFINITION = 7;
	private static int BOOLEANDEFINITION = 8;
	private static int RATIODEFINITION = 9;
	private static final String LF_WHITE_SPACE_REGEX = "[\\n]";
	private static final String CR_WHITE_SPACE = "\r";

	public AttributeDefinizerExport() {
	}

	/**
	 * Writes no field data, since the class holds no instance state.
	 */
	public void writeExternal(ObjectOutput objectoutput) throws IOException {
		objectoutput.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(ObjectInput objectinput) throws IOException, ClassNotFoundException {
		readVersion(this, objectinput, objectinput.readLong(), false, false);
	}

	/**
	 * Returns true when the stream carries the current version, and then reads nothing more; any
	 * other version is passed to readOldVersion.
	 */
	protected boolean readVersion(AttributeDefinizerExport attributedefinizerexport, ObjectInput objectinput,
			long version, boolean root, boolean usePoolImprovements) throws IOException, ClassNotFoundException {
		boolean thisOne = true;
		if (version == EXTERNALIZATION_VERSION_UID) {
		} else {
			thisOne = readOldVersion(objectinput, version, root, usePoolImprovements);
		}
		return thisOne;
	}

	/**
	 * Accepts the old format id without reading further and throws InvalidClassException for any
	 * other id.
	 */
	private boolean readOldVersion(ObjectInput objectinput, long version, boolean root, boolean usePoolImprovements)
			throws IOException, ClassNotFoundException {
		boolean thisOne = true;
		if (version == OLD_FORMAT_VERSION_UID) {
		} else {
			throw new InvalidClassException(CLASSNAME,
					"Local class not compatible: stream classdesc externalizationVersionUID=" + version
							+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		return thisOne;
	}

	public Vector getExportVector(Object inObj) throws ExporterException {

		WSFDebug.trace("In AttributeDefinizerExport.getExportVector", VERBOSE);

		// Any other input type yields null rather than an exception, so callers must check for a
		// null vector.
		if (!(inObj instanceof AttributeOrganizer) && !(inObj instanceof AttributeDefinition)) {
			System.out.println("Wrong Object! It should be the AbstractAttributeDefinizerView Type!");
			return null;
		}

		// The row key is the first CSV column; without it no row is built.
		String attributeDefinizerKey = Export.getCachedString(Export.CSV_MAP_KEYS);

		if (attributeDefinizerKey == null) {
			System.out.println("ERROR: Cannot find the AttributeDefinizer Mapkey from .CSV file!");
			return null;
		}

		String dataType = null;
		String name = null;
		String hierarchyDisplayName = null;
		String display_name = null;
		String description = null;
		String logicalIdentifier = null;
		String organizerPaths = null, definitionPaths = null, qomName = null, displayUnitsString = null;

		// An organizer's own name is not part of its path: the walk starts at its parent, so a
		// top-level organizer gets a null path.
		if (inObj instanceof AttributeOrganizer) {
			dataType = "org";
			name = ((AttributeOrganizer) inObj).getName();
			hierarchyDisplayName = ((AttributeOrganizer) inObj).getHierarchyDisplayName();
			description = ((AttributeOrganizer) inObj).getDescription();
			organizerPaths = getOrganizerPaths(((AttributeOrganizer) inObj).getParent(), null);
		} else {
			name = ((AttributeDefinition) inObj).getName();
			hierarchyDisplayName = ((AttributeDefinition) inObj).getHierarchyDisplayName();
			description = ((AttributeDefinition) inObj).getDescription();
			// If the logical identifier lookup fails, the error is only logged at debug level and
			// the column is left null.
			try {
				ObjectReference ref = ObjectReference.newObjectReference(((AbstractAttributeDefinition) inObj)
						.getPersistInfo().getObjectIdentifier());

				logicalIdentifier = LogicalIdentifierMap.getLogicalIdentifier(ref);
			} catch (WTException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Attribute: " + name + ", Dispaly name: " + hierarchyDisplayName
							+ " cannot get logical identifier from its instance: " + inObj, e);
				}
			}
			// When no branch matches, dataType stays null and thisDefinitionType keeps the value
			// from the previous call.
			if (inObj instanceof FloatDefinition) {
				dataType = "float";
				thisDefinitionType = FLOATDEFINITION;
			} else if (inObj instanceof IntegerDefinition) {
				dataType = "integer";
				thisDefinitionType = INTEGERDEFINITION;
			} else if (inObj instanceof RatioDefinition) {
				dataType = "ratio";
				thisDefinitionType = RATIODEFINITION;
			} else if (inObj instanceof StringDefinition) {
				dataType = "string";
				thisDefinitionType = STRINGDEFINITION;
			} else if (inObj instanceof TimestampDefinition) {
				dataType = "time";
				thisDefinitionType = TIMESTAMPDEFINITION;
			} else if (inObj instanceof BooleanDefinition) {
				dataType = "boolean";
				thisDefinitionType = BOOLEANDEFINITION;
			} else if (inObj instanceof URLDefinition) {
				dataType = "URL";
				thisDefinitionType = URLDEFINITION;
			} else if (inObj instanceof ReferenceDefinition) {
				dataType = "reference";
				qomName = ((ReferenceDefinition) inObj).getReferencedClassname();
				thisDefinitionType = REFERENCEDEFINITION;
			} else if (inObj instanceof UnitDefinition) {
				dataType = "unit";
				thisDefinitionType = UNITDEFINITION;
				qomName = ((UnitDefinition) inObj).getQuantityOfMeasure().getName();
				displayUnitsString = getDisplayUnitsForExport((UnitDefinition) inObj);
			}

			// When the type changes, the id table is dropped; for example, after a run of float
			// definitions, the first integer definition starts with an empty table.
			if (thisDefinitionType != prevDefinitionType) {
				numericToString = null;
				prevDefinitionType = thisDefinitionType;
			}

			// When the hierarchy id cannot be resolved to a parent path, definitionPaths is null
			// and the organizer path is used instead, so only one of the two columns is filled.
			definitionPaths = convertHierarchyIdToDefPath(name, ((AbstractAttributeDefinition) inObj).getHierarchyID());

			if (definitionPaths == null) {
				organizerPaths = getOrganizerPaths(inObj, null);
			} else {
				organizerPaths = null;
			}
			display_name = ((AttributeDefinition) inObj).getDisplayName();
		}

		// util and its output vector are static, so the buffer must be reset before each row is
		// built, or rows from earlier calls would remain.
		util.resetOutputVector();
		util.addToOutputVector("CSV file");

		// Columns are appended in a fixed order that the importer's CSV mapping must match: key,
		// name, hierarchy display name, organizer path, definition path, display name,
		// description, data type, QoM name, display units, logical identifier.
		util.resetElement();
		util.appendToElement(attributeDefinizerKey);
		util.appendToElement(name);
		util.appendToElement(hierarchyDisplayName);
		util.appendToElement(organizerPaths);
		util.appendToElement(definitionPaths);
		util.appendToElement(display_name);
		if (description != null) {
			// Each line feed becomes a carriage return; for example, "a\nb" becomes "a\rb", and
			// "\r\n" becomes "\r\r".
			description = description.replaceAll(LF_WHITE_SPACE_REGEX, CR_WHITE_SPACE);
		}
		util.appendToElement(description);
		util.appendToElement(dataType);
		util.appendToElement(qomName);
		util.appendToElement(displayUnitsString);
		util.appendToElement(logicalIdentifier);

		util.addToOutputVector(null);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("attributeDefinizerKey:" + attributeDefinizerKey);
			LOGGER.debug("name:" + name);
			LOGGER.debug("hierarchyDisplayName:" + hierarchyDisplayName);
			LOGGER.debug("organizerPaths:" + organizerPaths);
			LOGGER.debug("definitionPaths:" + definitionPaths);
			LOGGER.debug("display_name:" + display_name);
			LOGGER.debug("description:" + description);
			LOGGER.debug("data_type:" + dataType);
			LOGGER.debug("qomName:" + qomName);
			LOGGER.debug("displayUnitsString:" + displayUnitsString);
			LOGGER.debug("logicalIdentifier:" + logicalIdentifier);
		}

		return ExportUtility.getOutputVector();
	}

	/**
	 * Joins each key with its display unit string as "key~unit" and separates the pairs with "|";
	 * for example, two entries give "A~m|B~ft". The order follows Hashtable enumeration, which is
	 * unspecified. A null or empty table gives null.
	 */
	public static String getDisplayUnitsForExport(UnitDefinition ud) {
		Hashtable table = ud.getDisplayUnitsTable();
		String displayUnitsString = null;
		if (table != null) {
			boolean firstTime = true;
			Enumeration enumeration = table.keys();
			String key;
			DefaultUnitDisplayInfo duInfo;
			String displayUnitStr;
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				duInfo = (DefaultUnitDisplayInfo) table.get(key);
				// Uses the display unit string, not the unit string.
				displayUnitStr = duInfo.getDisplayUnitString();
				if (firstTime) {
					firstTime = false;
					displayUnitsString = key + "~" + displayUnitStr;
				} else {
					displayUnitsString += "|" + key + "~" + displayUnitStr;
				}
			}
		}
		return displayUnitsString;
	}

	/**
	 * Walks up through the parents and puts each organizer name in front of the path. For
	 * organizers Root > Parts > Size this returns "Root/Parts/Size". A definition adds nothing
	 * itself and moves on to its parent, and the walk ends when getParent returns null.
	 */
	public static String getOrganizerPaths(Object inObj, String path) {
		if (inObj == null) {
			return null;
		}

		String thisName = null;
		if (inObj instanceof AttributeOrganizer) {
			if (path == null) {
				thisName = ((AttributeOrganizer) inObj).getName();
			} else {
				thisName = ((AttributeOrganizer) inObj).getName() + "/" + path;
			}

			AttributeHierarchyParent parent = ((AttributeOrganizer) inObj).getParent();

			if (parent != null) {
				return (getOrganizerPaths(parent, thisName));
			}

			return (thisName);

		}

		return (getOrganizerPaths(((AttributeDefinition) inObj).getParent(), path));

	}

	/**
	 * Puts the name of each definition in front of the path while walking up, and returns the path
	 * it has collected at the first organizer. For definition "len" under definition "size" under
	 * an organizer, this returns "size/len". If no organizer is reached, the result is null.
	 */
	public static String getDefinitionPaths(Object inObj, String path) {
		if (inObj == null) {
			return null;
		}
		String thisName = null;

		if (inObj instanceof AttributeOrganizer) {
			return path;
		}

		if (path == null) {
			thisName = ((AttributeDefinition) inObj).getName();
		} else {
			thisName = ((AttributeDefinition) inObj).getName() + "/" + path;
		}

		return (getDefinitionPaths(((AttributeDefinition) inObj).getParent(), thisName));
	}

	// Maps the last id of the hierarchy path to the given name and returns the
	// name path of the parent nodes.
	public static String convertHierarchyIdToDefPath(String Name, String hierarchyId) {
		// Created lazily because getExportVector sets the table to null whenever the definition
		// type changes.
		if (numericToString == null) {
			numericToString = new Hashtable();
		}

		if (hierarchyId == null) {
			System.out.println("********ERROR: the HierarchyId path is null!");
			return null;
		}
		// The last token is the id of this definition's own node.
		StringTokenizer hierarchyIdString = new StringTokenizer(hierarchyId, "/");

		String nodeId = null;
		while (hierarchyIdString.hasMoreTokens()) {
			nodeId = (String) hierarchyIdString.nextElement();
		}
		// nodeId stays null when hierarchyId is empty or holds only slashes.
		if (nodeId == null) {
			System.out.println("********ERROR: the HierarchyId path is null!");
			return null;
		}
		// Registering this id lets later definitions whose hierarchy ids contain it resolve this
		// name. A repeated id overwrites the earlier name.
		numericToString.put(nodeId, Name);

		StringTokenizer hierarchyIdString2 = new StringTokenizer(hierarchyId, "/");

		String parentNodeName = null;
		String currentNodeName = null;
		String path = null;
		String parentPath = null;
		// Resolves every id in order; one unknown id aborts with null. parentPath trails one step
		// behind path. For "10/20/30" with 10->Size and 20->Length, path ends as "Size/Length/Max"
		// and "Size/Length" is returned. A single-token id returns null.
		while (hierarchyIdString2.hasMoreTokens()) {
			currentNodeName = (String) hierarchyIdString2.nextElement();

			parentNodeName = (String) numericToString.get(currentNodeName);

			if (parentNodeName == null) {
				System.out.println("Cannot find parentNodeName from " + currentNodeName);
				return null;
			}

			parentPath = path;
			if (path == null) {
				path = parentNodeName;
			} else {
				path += "/" + parentNodeName;
			}
		}

		return parentPath;

	}
}
