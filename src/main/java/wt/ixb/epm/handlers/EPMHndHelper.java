/*
 * Supports import handlers for CAD documents and their links. It holds the XML attribute path
 * names that handlers read from import elements. Its static routines find links or documents an
 * earlier import already created, build name-keyed maps of family-table definitions and columns,
 * find the top generic of a family table, look up or create a workspace and document config spec
 * for a container, build attribute values from a type name and a string, and record UFID mappings.
 * Each findAlreadyImported method calls isActionSupported before any query, so unsupported actions
 * fail early. The only shared state is the VERBOSE flag, read once at class load, and the logger.
 */
package wt.ixb.epm.handlers;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.build.BuildSource;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMAuthoringAppVersion;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.build.EPMDerivedRepHistory;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.modelitems.ModelItem;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.facade.ixb.IxbElement;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.epm.EPMHndHelperConstants;
import wt.ixb.mapping.IxbUfidHelper;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.ExistObjConflict;
import wt.ixb.publicforhandlers.ixbResource;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartStandardConfigSpec;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxConfigSpec;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;

/**
* This class regroups several methods to help EPM handlers
*/
public class EPMHndHelper implements EPMHndHelperConstants
{

	/**
	 * Starts as false and is set once by the static initializer below; nothing in this class reads
	 * it except isVerbose, so printout logs whether or not it is set.
	 */
	private static boolean VERBOSE = false;
	/**
	 * printout writes each message twice: to LogHelper.devLog with an "EPMHndHelper." prefix, and
	 * to this logger at debug level without the prefix.
	 */
	private static final EPMLogger logger = EPMLogger.getLogger(EPMHndHelper.class);
	/** Resource bundle for localized messages */
	private static final String RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

	/**
	 * Runs once when the class loads. The property lookup passes false as its default, so a
	 * missing wt.ixb.handlers.debug entry leaves VERBOSE false rather than failing.
	 */
	static
	{
		// Any failure, such as unreadable local properties, is printed to standard error and
		// rethrown as ExceptionInInitializerError. The class then fails to load instead of running
		// with an unknown flag, and later uses of the class get NoClassDefFoundError.
		try
		{
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.ixb.handlers.debug", false);
		}
		catch(Throwable t)
		{
			System.err.println("EPMHndHelper : Error reading wt.ixb.handlers.debug properties");
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}




	/**
	 * Element and attribute paths that handlers look up on an IxbElement. A slash separates nested
	 * element names: "epmBoxExtents/Ax" is the Ax child of epmBoxExtents, in the same way
	 * storeObjectBirthUfid reads "ObjectID/ufid".
	 */
	public static final String XML_ATTR_CADNAME = "CADName";
	public static final String XML_ATTR_OWNER_APP = "ownerApplication";

	public static final String XML_ATTR_AUTHORING_APP = "authoringApplication";
	public static final String XML_ATTR_AUTH_APP_VERSION_NO = "authoringApplicationVersion/versionNumber";
	public static final String XML_ATTR_AUTH_APP_VERSION_NAME = "authoringApplicationVersion/versionName";

	public static final String XML_ATTR_EPM_DOCTYPE = "epmDocType";
	public static final String XML_ATTR_EPM_DOC_SUBTYPE = "epmDocSubType";

	public static final String XML_ATTR_EXTENTS_VALID = "extentsValid";
	/**
	 * Six coordinates under one epmBoxExtents element, an A triple and a B triple of X, Y and Z
	 * values; extentsValid is a separate attribute above.
	 */
	public static final String XML_ATTR_BOXEXTENTS_AX = "epmBoxExtents/Ax";
	public static final String XML_ATTR_BOXEXTENTS_AY = "epmBoxExtents/Ay";
	public static final String XML_ATTR_BOXEXTENTS_AZ = "epmBoxExtents/Az";
	public static final String XML_ATTR_BOXEXTENTS_BX = "epmBoxExtents/Bx";
	public static final String XML_ATTR_BOXEXTENTS_BY = "epmBoxExtents/By";
	public static final String XML_ATTR_BOXEXTENTS_BZ = "epmBoxExtents/Bz";
	public static final String XML_ATTR_ISMISSINGDEPENDENTS = "isMissingDependents";
	public static final String XML_ATTR_MASTER_IBA = "masterIba";
	public static final String XML_ATTR_DEFAULT_UNIT = "defaultUnit";
	public static final String XML_ATTR_COLLAPSIBLE = "collapsible";
	public static final String XML_ATTR_GENERIC_TYPE = "genericType";
	public static final String XML_ATTR_DB_KEY_SIZE = "dbKeySize";
	public static final String XML_ATTR_IS_VERIFIED = "isVerified";
	public static final String XML_ATTR_REVISION_NUMBER = "revisionNumber";
	public static final String XML_ATTR_FAMILY_TABLE_STATUS = "familyTableStatus";
	public static final String XML_ATTR_DERIVED = "derived";
	public static final String XML_ATTR_ROOT_MODEL_ITEM = "rootItemUfid";
	public static final String XML_ATTR_LENGTHSCALE = "lengthScale";
	public static final String XML_ATTR_TEMPLATED_TEMPLATE = "TemplatedTemplate";
	public static final String XML_ATTR_ENABLED_TEPMLATE = "EnabledTemplate";

	public static final String XML_ATTR_GLOBAL_ID = "GlobalId";

	public static final String XML_ATTR_CAD_REF_CONTROL = "epmCADReferenceControl";
	public static final String XML_ATTR_CAD_REF_CONTROL_GEOM_RESTR = "epmCADReferenceControl/geomRestr";
	public static final String XML_ATTR_CAD_REF_CONTROL_GEOM_RESTR_RECURSIVE = "epmCADReferenceControl/isGeomRestrRecursive";
	public static final String XML_ATTR_CAD_REF_CONTROL_GEOM_SCOPE = "epmCADReferenceControl/scope";
	public static final String XML_ATTR_CAD_REF_CONTROL_GEOM_VIOL_RESTRICTION = "epmCADReferenceControl/violRestriction";



	public static final String XML_ATTR_DEP_TYPE = "depType";
	public static final String XML_ATTR_AS_STORED_CHILD_NAME = "asStoredChildName";
	public static final String XML_ATTR_REQUIRED = "isRequired";
	public static final String XML_ATTR_UNIQUE_LINK_ID = "uniqueLinkID";
	public static final String XML_ATTR_UNIQUE_ND_ID = "uniqueNDId";
	public static final String XML_ATTR_PLACED = "isPlaced";
	public static final String XML_ATTR_QUANTITY = "quantity";
	public static final String XML_ATTR_SUPPRESSED = "isSuppressed";
	public static final String XML_ATTR_IDENTIFIER = "identifier";
	public static final String XML_ATTR_QUANTITY_AMOUNT = "quantityAmount";
	public static final String XML_ATTR_QUANTITY_UNIT = "quantityUnit";
	public static final String XML_ATTR_COMP_NUMBER = "compNumber";
	public static final String XML_ATTR_COMP_REV_NUMBER = "compRevNumber";
	public static final String XML_ATTR_COMP_LAYER_IDX = "compLayerIdx";
	public static final String XML_ATTR_SUBSTITUTE = "isSubstitute";
	public static final String XML_ATTR_ANNOTATED = "isAnnotated";
	public static final String XML_ATTR_FIXED = "isFixed";
	public static final String XML_ATTR_SOURCEIDENTIFIER = "sourceIdentifier";
	public static final String XML_ATTR_REFERENCE_LINK_TYPE = "referenceType";
	public static final String XML_ATTR_HAS_TRANSFORM = "hasTransform";
	/**
	 * Sixteen paths under transform/matrix4d, one for each pair of digits from 0 to 3, giving the
	 * entries of a four by four matrix; hasTransform is a separate attribute.
	 */
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M00 = "transform/matrix4d/m00";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M01 = "transform/matrix4d/m01";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M02 = "transform/matrix4d/m02";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M03 = "transform/matrix4d/m03";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M10 = "transform/matrix4d/m10";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M11 = "transform/matrix4d/m11";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M12 = "transform/matrix4d/m12";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M13 = "transform/matrix4d/m13";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M20 = "transform/matrix4d/m20";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M21 = "transform/matrix4d/m21";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M22 = "transform/matrix4d/m22";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M23 = "transform/matrix4d/m23";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M30 = "transform/matrix4d/m30";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M31 = "transform/matrix4d/m31";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M32 = "transform/matrix4d/m32";
	public static final String XML_ATTR_TRANSFORM_MATRIX4D_M33 = "transform/matrix4d/m33";
	public static final String XML_ATTR_UNIQUE_ID_ON_LINK = "uniqueID";
	public static final String XML_ATTR_DIRECT_ON_LINK = "direct";


	public static final String XML_ATTR_AS_STORED_NAME_ON_LINK = "asStoredName";

	/**
	 * A build source reference can be given by localId, by ufid or as a whole ObjectReference with
	 * a container path. The versionDetails group carries the endpoint version and a separate
	 * reference to the master.
	 */
	public static final String XML_ATTR_BUILD_SOURCE_LOCID = "buildSource/ObjectReference/localId";
	public static final String XML_ATTR_BUILD_SOURCE_UFID = "buildSource/ObjectReference/ufid";
	public static final String XML_ATTR_BUILD_SOURCE_OBJ_REF = "buildSource/ObjectReference";
	public static final String XML_ATTR_BUILD_SOURCE_OBJ_REF_CONTAINER_PATH ="buildSource/ObjectReference/objectContainerPath";
	public static final String XML_ATTR_BUILD_SOURCE = "buildSource";
	public static final String XML_ATTR_BUILD_SOURCE_VERSION_INFO = "buildSource/versionDetails/endpointVersion";
	public static final String XML_ATTR_BUILD_SOURCE_MASTER_UFID = "buildSource/versionDetails/ObjectReference/ufid";
	public static final String XML_ATTR_BUILD_SOURCE_MASTER_OBJ_REF = "buildSource/versionDetails/ObjectReference";
	public static final String XML_ATTR_BUILD_SOURCE_MASTER_OBJ_REF_CONTAINER_PATH = "buildSource/versionDetails/ObjectReference/objectContainerPath";

	/**
	 * These mirror the buildSource paths one for one, under the buildTarget element instead.
	 */
	public static final String XML_ATTR_BUILD_TARGET_LOCID = "buildTarget/ObjectReference/localId";
	public static final String XML_ATTR_BUILD_TARGET_UFID = "buildTarget/ObjectReference/ufid";
	public static final String XML_ATTR_BUILD_TARGET_OBJ_REF = "buildTarget/ObjectReference";
	public static final String XML_ATTR_BUILD_TARGET_OBJ_REF_CONTAINER_PATH = "buildTarget/ObjectReference/objectContainerPath";
	public static final String XML_ATTR_BUILD_TARGET = "buildTarget";
	public static final String XML_ATTR_BUILD_TARGET_VERSION_INFO = "buildTarget/versionDetails/endpointVersion";
	public static final String XML_ATTR_BUILD_TARGET_MASTER_UFID = "buildTarget/versionDetails/ObjectReference/ufid";
	public static final String XML_ATTR_BUILD_TARGET_MASTER_OBJ_REF = "buildTarget/versionDetails/ObjectReference";
	public static final String XML_ATTR_BUILD_TARGET_MASTER_OBJ_REF_CONTAINER_PATH = "buildTarget/versionDetails/ObjectReference/objectContainerPath";

	public static final String XML_ATTR_BUILD_TYPE = "buildType";

	public static final String XML_ATTR_STATUS = "status";

	public static final String XML_ATTR_MODEL_ITEM_MASTER_LOCID = "modelItemMaster/ObjectReference/localId";
	public static final String XML_ATTR_MODEL_ITEM_MASTER_UFID = "modelItemMaster/ObjectReference/ufid";
	public static final String XML_ATTR_MODEL_ITEM_MASTER_REF = "modelItemMaster/ObjectReference";

	public static final String XML_ATTR_ATTRIBUTES_ON_LINK = "attributesOnLink";
	public static final String XML_ATTR_ATTRIBUTES_ON_TARGET = "attributesOnTarget";
	public static final String XML_ATTR_ATTRIBUTES_ON_OCCURRENCE = "attributesOnOccurrence";
	public static final String XML_ATTR_ATTRIBUTES_ON_MASTER = "attributesOnMaster";
	public static final String XML_USER_DEFINED_ATTR_ON_TARGET = "userDefinedAttributesOnTarget";
	public static final String XML_USER_DEFINED_ATTR_ON_LINK = "userDefinedAttributesOnLink";
	public static final String XML_USER_DEFINED_ATTR_ON_MASTER = "userDefinedAttributesOnMaster";
	public static final String XML_USER_DEFINED_ATTR_ON_OCCURRENCE = "userDefinedAttributesOnOccurrence";

	public static final String XML_BUILT_LINK = "builtLink";
	public static final String XML_BUILT_BUILDABLE_LINK = "builtBuildableLink";
	public static final String XML_BUILT_BUILDABLE_LINK_LOCID = "builtBuildableLink/ObjectReference/localId";
	public static final String XML_BUILT_BUILDABLE_LINK_UFID = "builtBuildableLink/ObjectReference/ufid";
	public static final String XML_BUILT_BUILDABLE_LINK_OBJ_REF = "builtBuildableLink/ObjectReference";

	public static final String XML_ADDITIONAL_LINK_UFID = "additionalLink/ObjectReference/ufid";

	public static final String XML_BUILT_FROM_BUILD_SOURCE_MASTER_LOCID = "builtFromBuildSourceMaster/ObjectReference/localId";
	public static final String XML_BUILT_FROM_BUILD_SOURCE_MASTER_UFID = "builtFromBuildSourceMaster/ObjectReference/ufid";
	public static final String XML_BUILT_FROM_BUILD_SOURCE_MASTER ="builtFromBuildSourceMaster/ObjectReference";

	public static final String XML_BUILT_OCCURRENCE_PAIR = "builtOccurrencePair";
	public static final String XML_BUILT_OCCURRENCE = "builtOccurrence";
	public static final String XML_BUILT_FROM_OCCURRENCE = "builtFromOccurrence";
	public static final String XML_BUILT_FROM_LINK_OBJ_ID ="builtFromLink/ObjectID";
	public static final String XML_BUILT_FROM_LINK_LOCID ="builtFromLink/ObjectID/localId";
	public static final String XML_BUILT_FROM_LINK_UFID ="builtFromLink/ObjectID/ufid";
	public static final String XML_BUILT_FROM_LINK_UNIQUE_ID ="builtFromLink/uniqueLinkID";

	/**
	 * Holds the same string as XML_ATTR_USES_OCC_GLOBAL_ID further down, so either name reads the
	 * same attribute.
	 */
	public static final String XML_USES_OCC_GLOBAL_ID = "usesOccurrenceGlobalId";

	public static final String XML_CHILD_PART_MASTER_LOCID = "childPartMaster/ObjectReference/localId";
	public static final String XML_CHILD_PART_MASTER_UFID = "childPartMaster/ObjectReference/ufid";

	public static final String XML_CHILD_PART_MASTER_OBJ_REF_CONTAINER_PATH = "childPartMaster/ObjectReference/objectContainerPath";
	public static final String XML_CHILD_PART_MASTER_OBJ_REF ="childPartMaster/ObjectReference";
	public static final String XML_CHILD_PART_MASTER = "childPartMaster";

	public static final String XML_CAD_SYNCHRONIZED = "cadSynchronizedStatus";

	public static final String XML_DELETED_BUILD_REFERENCE = "deletedBuildReference";
	public static final String XML_ATTR_BUILD_RULE_ID = "buildRuleID";
	public static final String XML_ATTR_USES_OCC_GLOBAL_ID = "usesOccurrenceGlobalId";
	public static final String XML_ATTR_CONTAINEDIN = "containedIn";
	public static final String XML_ATTR_CONTAINS = "contains";
	public static final String XML_ATTR_CONTAINED_TYPE = "containedType";
	/**
	 * Paths under containedIn and contains hold the same strings as the XML_MODELITEM_CONTAINEDIN
	 * and XML_MODELITEM_CONTAINS constants; both sets address the same XML.
	 */
	public static final String XML_ATTR_CONTAINEDIN_UFID = "containedIn/ObjectReference/ufid";
	public static final String XML_ATTR_CONTAINEDIN_OBJ_REF = "containedIn/ObjectReference";
	public static final String XML_ATTR_CONTAINS_UFID = "contains/ObjectReference/ufid";
	public static final String XML_ATTR_CONTAINS_OBJ_REF = "contains/ObjectReference";
	public static final String XML_ATTR_CONTAINS_OBJ_REF_CONTAINER_PATH = "contains/ObjectReference/objectContainerPath";



	public static final String XML_ATTR_VERIFY_STATUS = "verifyStatus";
	public static final String XML_ATTR_IS_LOCKED = "isLocked";




	public static final String XML_ATTR_VARIANT = "variant";
	public static final String XML_ATTR_GENERIC =   "generic";

	public static final String XML_ATTR_GENERIC_UFID = "generic/ObjectReference/ufid";
	public static final String XML_ATTR_GENERIC_OBJ_REF = "generic/ObjectReference";
	public static final String XML_ATTR_GENERIC_OBJ_REF_CONTAINER_PATH = "generic/ObjectReference/objectContainerPath";
	public static final String XML_ATTR_VARIANT_UFID = "variant/ObjectReference/ufid";
	public static final String XML_ATTR_VARIANT_OBJ_REF = "variant/ObjectReference";
	public static final String XML_ATTR_VARIANT_OBJ_REF_CONTAINER_PATH = "variant/ObjectReference/objectContainerPath";




	public static final String XML_MODEL_ITEM_MASTER_OBJECT_ID = "masterObjectID";
	public static final String XML_MODEL_ITEM_UNIQUE_ID = "masterUniqueId";
	public static final String XML_MODEL_ITEM_FILEBASED = "masterFilebased";
	public static final String XML_MODEL_ITEM_ITEM_TYPE = "masterItemType";
	public static final String XML_MODEL_ITEM_ITEM_SUB_TYPE = "masterItemSubType";
	public static final String XML_MODEL_ITEM_NAME = "name";
	public static final String XML_MODEL_ITEM_INTERNALNAME = "internalName";
	public static final String XML_MODEL_ITEM_DESCRIPTION = "description";
	/**
	 * Same string as XML_ATTR_REVISION_NUMBER, and XML_MODEL_ITEM_STATUS matches XML_ATTR_STATUS,
	 * so document and model item elements use one attribute name each for these.
	 */
	public static final String XML_MODEL_ITEM_REVISION_NUMBER = "revisionNumber";
	public static final String XML_MODEL_ITEM_OWNER_ID = "ownerId";
	public static final String XML_MODEL_ITEM_STATUS = "status";
	public static final String XML_MODEL_ITEM_BOM_DESIGNATION = "bomDesignation";
	public static final String XML_MODEL_ITEM_CONTROL_CHARACTERISTIC = "controlCharacteristic";
	public static final String XML_MODELITEM_CONTAINEDIN_UFID = "containedIn/ObjectReference/ufid";
	public static final String XML_MODELITEM_CONTAINEDIN_OBJ_REF = "containedIn/ObjectReference";
	public static final String XML_MODELITEM_CONTAINEDIN_OBJ_REF_CONTAINER_PATH = "containedIn/ObjectReference/objectContainerPath";
	public static final String XML_MODELITEM_CONTAINS_UFID = "contains/ObjectReference/ufid";
	public static final String XML_MODELITEM_CONTAINS_OBJ_REF = "contains/ObjectReference";

	/**
	 * Model item link ends are given as parent and childMaster references, each either as a bare
	 * ufid or as a full ObjectReference.
	 */
	public static final String XML_MODEL_ITEM_LINK_PARENT_ROLE = "parent/ObjectReference/ufid";
	public static final String XML_MODEL_ITEM_LINK_PARENT_ROLE_OBJ_REF = "parent/ObjectReference";
	public static final String XML_MODEL_ITEM_LINK_CHILD_MASTER_ROLE = "childMaster/ObjectReference/ufid";
	public static final String XML_MODEL_ITEM_LINK_CHILD_MASTER_ROLE_OBJ_REF = "childMaster/ObjectReference";

	public static final String XML_MODEL_ITEM_LINK_UNIQUE_ID = "uniqueId";
	public static final String XML_MODEL_ITEM_LINK_REFERENCE_DESIGNATOR = "referenceDesignator";
	public static final String XML_MODEL_ITEM_LINK_ITEM_NUMBER = "itemNumber";
	public static final String XML_MODEL_ITEM_LINK_ITEM_NAME = "itemName";
	public static final String XML_MODEL_ITEM_LINK_LINK_TYPE = "linkType";

	public static final String XML_MODEL_ITEM_PART_LINK_LINK_TYPE = "modelItemPartLinkType";
	public static final String XML_MODEL_ITEM_PART_LINK_PARTMASTER_UFID = "partMaster/ObjectReference/ufid";
	public static final String XML_MODEL_ITEM_PART_LINK_PARTMASTER_OBJECTREFERENCE = "partMaster/ObjectReference";
	public static final String XML_MODEL_ITEM_PART_LINK_ITEM_UFID = "item/ObjectReference/ufid";
	public static final String XML_MODEL_ITEM_PART_LINK_ITEM_OBJECTREFERENCE = "item/ObjectReference";

	public static final String XML_ATTR_ITEM_OBJ_REF_CONTAINER_PATH = "item/ObjectReference/objectContainerPath";
	public static final String XML_ATTR_PARTMASTER_OBJ_REF_CONTAINER_PATH = "partMaster/ObjectReference/objectContainerPath";

	// Model Item Attributes
	public static final String XML_ATTR_IS_BUILTFLAG = "isBuiltFlag";



	/** Family Table Attributes **/
	public static final String XML_ATTR_FT_GENERIC_UFID = "genericUfid";
	/**
	 * Family table element tags. Each column and cell element also carries a class name attribute
	 * (ftColumnClassname, ftCellClassname), so the importer can tell which kind of column or cell
	 * is stored.
	 */
	public static final String XML_ATTR_FT_ATTRIBUTE = "EPMFamilyTableAttribute";
	public static final String XML_ATTR_FT_MEMBER = "EPMFamilyTableMember";
	public static final String XML_ATTR_FT_REFERENCE = "EPMFamilyTableReference";
	public static final String XML_ATTR_FT_FEATURE = "EPMFamilyTableFeature";
	public static final String XML_ATTR_FT_PARAMETER = "EPMFamilyTableParameter";
	public static final String XML_ATTR_FT_COLUMN = "EPMFamilyTableColumn";
	public static final String XML_ATTR_FT_COLUMN_CLASSNAME = "ftColumnClassname";
	public static final String XML_ATTR_FT_COLUMN_TITLE = "title";
	public static final String XML_ATTR_FT_COLUMN_TYPE = "columnType";
	public static final String XML_ATTR_FT_COLUMN_ATTRIBUTE = "epmAttribute";

	public static final String XML_ATTR_FEATURE_DEFINITION = "EPMFeatureDefinition";
	public static final String XML_ATTR_PARAMETER_DEFINITION = "EPMParameterDefinition";

	public static final String XML_ATTR_DEF_NAME = "definitionName";
	/**
	 * Feature and parameter definitions share the attribute names internalId and valueType. Only
	 * featureType and parameterType differ between them.
	 */
	public static final String XML_ATTR_FEATURE_DEF_INTERNAL_ID = "internalId";
	public static final String XML_ATTR_FEATURE_DEF_VALUE_TYPE = "valueType";
	public static final String XML_ATTR_FEATURE_DEF_FEATURE_TYPE = "featureType";
	public static final String XML_ATTR_PARAMETER_DEF_INTERNAL_ID = "internalId";
	public static final String XML_ATTR_PARAMETER_DEF_VALUE_TYPE = "valueType";
	public static final String XML_ATTR_PARAMETER_DEF_PARAMETER_TYPE = "parameterType";


	public static final String XML_ATTR_FT_CELL = "EPMFamilyTableCell";
	public static final String XML_ATTR_FT_CELL_CLASSNAME = "ftCellClassname";
	public static final String XML_ATTR_FT_CELL_IS_INHERITED = "isInherited";
	public static final String XML_ATTR_FT_CELL_IS_DEFINED_HERE = "isDefinedHere";
	public static final String XML_ATTR_FT_CELL_UNIQUE_ID = "uniqueId";
	public static final String XML_ATTR_FT_CELL_IS_SUPPRESSED = "isSuppressed";
	public static final String XML_ATTR_FT_CELL_CHILD_NAME = "childName";
	public static final String XML_ATTR_FT_COLUMN_NAME = "ftColumnName";

	public static final String XML_ATTR_FEATURE_VALUE = "EPMFeatureValue";
	public static final String XML_ATTR_PARAMETER_VALUE = "EPMParameterValue";
	public static final String XML_ATTR_PARAMETER_OR_FEATURE_VALUE_CLASSNAME = "valueClassname";
	public static final String XML_ATTR_PARAMETER_OR_FEATURE_VALUE_STRING = "valueString";

	public static final String XML_ATTR_PARAMETER_MAP = "EPMParameterMap";
	public static final String XML_ATTR_PARAMETER_NAME = "parameterName";

	public static final String XML_ATTR_EPMPARAMETER_UNIT_INFO = "EPMParameterUnitInfo";
	public static final String XML_ATTR_BASE_UNIT_SYMBOL = "baseUnitSymbol";
	public static final String XML_ATTR_SCALE_FACTOR = "scaleFactor";
	public static final String XML_ATTR_OFFSET = "offset";
	public static final String XML_ATTR_UNIT_SYSTEM = "unitSystem";
	public static final String XML_ATTR_NOTATION = "notation";

	public static final String XML_ATTR_GEN_ATTRS = "genAttrs";
	public static final String XML_ATTR_APP_ATTRS = "appAttrs";
	public static final String XML_ATTR_ALTERNATEREP_ID = "alternateRepID";
	public static final String XML_ATTR_MASTERREP_ID = "masterRepID";
	public static final String XML_ATTR_ACTION_TYPE = "actionType";

	public static final String XML_ATTR_LEVEL = "level";
	public static final String XML_ATTR_ORDER = "order";
	public static final String XML_ATTR_SCOPEPATH = "scopePath";
	public static final String XML_ATTR__REP_TYPE = "representationType";
	public static final String XML_ATTR_STATEMENT = "statement";
	public static final String XML_ATTR_SUBSTITUTENDID = "substituteNdID";
	public static final String XML_ATTR_SUBSTITUTE_STATEID = "stateID";
	public static final String XML_ATTR_SUBSTITUTE_STATNAME = "stateName";
	public static final String XML_ATTR_SUBSTITUTE_STYPE = "stype";
	public static final String XML_ATTR_DEFINITIONRULE_TYPE = "definitionRuleType";

	public static final String XML_ATTR_ATTRS = "attrs";
	public static final String XML_ATTR_COMPONENTID = "componentID";
	public static final String XML_ATTR_DEFINED = "defined";
	public static final String XML_ATTR_SETBY = "setBy";
	public static final String XML_ATTR_SUBSTITUTE_COMPID = "substituteCompID";
	public static final String XML_ATTR_RULEID = "ruleID";
	public static final String XML_ATTR_PARENTID = "parentID";
	public static final String XML_ATTR_UNIQUENDID = "uniqueNDID";
	public static final String XML_ATTR_SUBSTITUTE_ND_ID = "substituteNDId";
	public static final String XML_ATTR_SUBSTITUTESPACENAME = "substituteSpaceName";
	public static final String XML_ATTR_IDGROUP = "idGroup";
	public static final String XML_ATTR_IDGROUPKEY = "idGroupKey";
	public static final String XML_ATTR_SUBSTITUTEIDGROUPKEY = "substituteIdGroupKey";
	public static final String XML_ATTR_IDENTIFIERSPACENAME = "identifierSpaceName";
	public static final String XML_ATTR_SERVERSPACENAME = "WindchillServerSpaceName";
	public static final String XML_ATTR_SPACENAME = "spaceName";

	public static final String XML_ATTR_DATATYPE = "dataType";
	public static final String XML_ATTR_LONGVALUE = "longValue";
	public static final String XML_ATTR_STRINGVALUE = "stringValue";

	public static final String XML_ANNOTATIONS = "annotations";

	/** Annotation Attributes **/
	public static final String XML_ADD_UNPLACED          = "addUnplaced";
	/**
	 * Each annotation kind is its own element name. The replace kinds refer to another object
	 * through the replaceBy and replaceUsing references defined below.
	 */
	public static final String XML_ADD_PACKAGED          = "addPackaged";
	public static final String XML_REMOVE                = "remove";
	public static final String XML_SUPPRESS              = "suppress";
	public static final String XML_RESUME                = "resume";
	public static final String XML_UPDATE_PACKAGED       = "updatePackaged";
	public static final String XML_ADD_MATCHING          = "addMatching";
	public static final String XML_REPLACE_AUTOMATIC     = "replaceAutomatic";
	public static final String XML_REPLACE_BY_FT         = "replaceByFT";
	public static final String XML_REPLACE_BY_INTERCHANGE_GROUP
		= "replaceByIntChgGroup";
	public static final String XML_REPLACE_BY_LAYOUT     = "replaceByLayout";
	public static final String XML_UPDATE_MATCHING       = "updateMatching";

	public static final String XML_ANNOTATION_SEQ       = "annotationSeq";
	public static final String XML_REPLACE_BY            = "replaceBy";

	public static final String XML_REPLACE_BY_UFID       = "replaceBy/ObjectReference/ufid";
	public static final String XML_REPLACE_BY_OBJ_REF    = "replaceBy/ObjectReference";
	public static final String XML_REPLACE_BY_CONTAINER_PATH = "replaceBy/ObjectReference/objectContainerPath";
	public static final String XML_REPLACE_USING             = "replaceUsing";

	public static final String XML_REPLACE_USING_OBJ_REF     = "replaceUsing/ObjectReference";
	public static final String XML_REPLACE_USING_UFID        = "replaceUsing/ObjectReference/ufid";
	public static final String XML_REPLACE_USING_CONTAINER_PATH     = "replaceUsing/ObjectReference/objectContainerPath";


	public static final String XML_SOURCE_INTERFACE = "sourceInterface";
	public static final String XML_TARGET_INTERFACE = "targetInterface";



	/**
	* Get a EPMDocument with a given old (before initial import) id
	* @param oldId the old id
	* @param importer the importer
	* @return EPMDocument the epm document previously imported (that matches the given old id)
	* @exception WTException
	*/
	public static EPMDocument getEPMDocumentOfOldId(String oldId, Importer importer) throws WTException
	{
		// Delegates the old-id lookup. The cast throws ClassCastException if the id maps to an
		// object that is not an EPMDocument; a null result passes through as null.
		return (EPMDocument)IxbHndHelper.getWTObjectectOfOldId(oldId, importer);
	}

	/**
	* Get a EPMDocumentMaster with a given number
	* @param number
	* @param containerRef the container ref
	* @return EPMDocumentMaster the master whose number attribute matches, or null on error
	* @exception WTException
	*/
	public static EPMDocumentMaster getEPMDocumentMasterOfNumber(String number, WTContainerRef containerRef)
	throws WTException
	{
		// Stays null when nothing matches. Any exception from the lookup, WTException included, is
		// logged with the number and swallowed, so null covers both no match and a failed lookup.
		EPMDocumentMaster master = null;
		try
		{
			master = (EPMDocumentMaster)IxbHndHelper.getMasterObject(
							EPMDocumentMaster.class, "number", number, containerRef);
		}
		catch(Exception e)
		{
			LogHelper.devExc(e, "EPMHndHelper.getEPMDocumentMasterOfNumber : number=<"+number+">");
		}

		return master;

	} //end getEPMDocumentMasterOfNumber

	/**
	* Get a EPMDocument with a given number
	* @param number
	* @param containerRef the container ref
	* @param organization the organization
	* @return EPMDocument the document whose master number matches
	* @exception WTException
	*/
	public static EPMDocument getEPMDocumentOfNumber(String number, WTContainerRef containerRef,
							WTOrganization organization)
	throws WTException
	{
		// The path master>number compares the number stored on each document's master. Unlike the
		// master lookup above, exceptions here are not caught and reach the caller.
		return (EPMDocument)IxbHndHelper.getIteratedObjectOfNumber(
						EPMDocument.class, "master>number", number, containerRef, organization);
	} //end getEPMDocumentOfNumber

	/**
	* Find a EPMBuildRule already imported: a build rule linking the given Part to
	* the given BuildSource
	* <p>This method is compatible with standard import and Compared Import mechanisms.
	*
	* @param buildSource build source model item or document
	* @param buildTarget build target part
	* @param element IXB element representing the build rule to import by the Handler
	* @return EPMBuildRule : found build rule, or null
	* @exception WTException
	*/
	public static EPMBuildRule findAlreadyImportedEPMBuildRule(
							BuildSource buildSource,
							WTPart buildTarget,
							IxbElement element)
							throws WTException

	{
		// Throws for the Ignore, SubstituteObject and CreateNewObject actions before any database
		// query runs.
		isActionSupported(element);

		EPMBuildRule epmBuildRule = null;
		// Only two kinds of build source are handled. A document uses the generic
		// version-to-version link lookup, and a model item uses the query below. Any other
		// BuildSource leaves the result null.
		if( buildSource instanceof EPMDocument )
		{
			epmBuildRule = (EPMBuildRule) IxbHndHelper.findAlreadyImportedV2VLink(
					EPMBuildRule.class,
					(EPMDocument)buildSource,
					buildTarget);
		}
		else if (buildSource instanceof ModelItem)
		{
			ModelItem modelItemBuildSource = (ModelItem)buildSource;
			// check existing build rules for build source model item
			long branchID = VersionControlHelper.getBranchIdentifier(buildTarget);
			QuerySpec qs = new QuerySpec(EPMBuildRule.class);
			qs.appendWhere(new SearchCondition(EPMBuildRule.class,"roleBObjectRef.key.branchId",SearchCondition.EQUAL,new Long(branchID)));

			// Candidates come back in the query's order, and the first one whose model item master
			// matches the source's master wins. Rules with no model item reference, or a reference
			// with a null key, are skipped without being resolved.
			QueryResult qr = PersistenceHelper.manager.find(qs);
	 		while (qr.hasMoreElements())
	 		{
	 			EPMBuildRule epmBuildRule1 = (EPMBuildRule)qr.nextElement();
	 			//check if master is the same
	 			ObjectReference mibr = epmBuildRule1.getModelItemMasterReference();
				 if (mibr!=null)
				 {
				  if(mibr.getKey()!=null)
				  {
				   // isEquivalent compares persisted identity rather than Java object identity, so
				   // a separately fetched copy of the same master still matches.
				   if(PersistenceHelper.isEquivalent(mibr.getObject(), modelItemBuildSource.getMaster()))
				   {
				    	epmBuildRule = epmBuildRule1;
				    	break;
				   }
				  }
				 }
	 		}
		}
		// Null when the source is neither a document nor a model item, or when no candidate rule
		// points at the source's master.
		return epmBuildRule;

	}//end findAlreadyImportedEPMBuildRule

	/**
	 * Looks up a derived representation rule between two documents with the same
	 * version-to-version link lookup that build rules use for document sources.
	 */
	public static EPMDerivedRepRule findAlreadyImportedEPMDerivedRepRule(
							EPMDocument docBuildSource,
							EPMDocument docBuildTarget,
							IxbElement element)
							throws WTException

	{
		isActionSupported(element);

		return (EPMDerivedRepRule) IxbHndHelper.findAlreadyImportedV2VLink(
				EPMDerivedRepRule.class,
				docBuildSource,
				docBuildTarget);

	}//end findAlreadyImportedEPMDerivedRepRule

	/**
	* Find a EPMBuildRuleAssociationLink already imported: a link linking the given Part to
	* the given document
	* <p>This method is compatible with standard import and Compared Import mechanisms.
	*
	* @param docBuildSource build source document
	* @param partBuildTarget build target part
	* @param element IXB element representing the link to import by the Handler
	* @return EPMBuildRuleAssociationLink : found link, or null
	* @exception WTException
	*/
	public static EPMBuildRuleAssociationLink findAlreadyImportedEPMBuildRuleAssociationLink(							EPMDocument docBuildSource,
							WTPart partBuildTarget,
							IxbElement element)
							throws WTException

	{
		isActionSupported(element);

		// Uses the plain link lookup rather than the version-to-version lookup used for build
		// rules, with the document as one end and the part as the other.
		return (EPMBuildRuleAssociationLink) IxbHndHelper.findAlreadyImportedLink(
				EPMBuildRuleAssociationLink.class,
				docBuildSource,
				partBuildTarget);

	}//end findAlreadyImportedEPMBuildRuleAssociationLink

	/**
	 * Unlike the build rule finder, this passes any BuildSource, model items included, straight to
	 * the plain link lookup with no special query.
	 */
	public static EPMBuildHistory findAlreadyImportedEPMBuildHistory(
							BuildSource docBuildSource,
							WTPart partBuildTarget,
							IxbElement element)
							throws WTException

	{
		isActionSupported(element);

		return (EPMBuildHistory) IxbHndHelper.findAlreadyImportedLink(
				EPMBuildHistory.class,
				docBuildSource,
				partBuildTarget);

	}//end findAlreadyImportedEPMBuildHistory

	/**
	* Find a EPMDerivedRepHistory
	* <p>This method is compatible with standard import and Compared Import mechanisms.
	*
	* @param docBuildSource build source document
	* @param docBuildTarget build target document
	* @param element IXB element representing the Derived Representation History to import by the Handler
	* @return EPMDerivedRepHistory : derived representation history for a document
	* @exception WTException
	*/
	public static EPMDerivedRepHistory findAlreadyImportedEPMDerivedRepHistory(
							EPMDocument docBuildSource,
							EPMDocument docBuildTarget,
							IxbElement element)
							throws WTException
	{
		isActionSupported(element);

		// Both ends are documents here; the element is only checked for a supported action.
		return (EPMDerivedRepHistory) IxbHndHelper.findAlreadyImportedLink(
				EPMDerivedRepHistory.class,
				docBuildSource,
				docBuildTarget);

	}//end findAlreadyImportedEPMDerivedRepHistory

	/**
	 * Check if the wt.ixb.handlers.debug property is set
	 * @return
	 */
	public static boolean isVerbose(){ return VERBOSE;}

	/**
	* Register an existing object conflict for the given link when conflict resolution is performed
	* @param element the XML element holding informations about the link (source)
	* @param importer  the Importer
	* @param link  an exisiting link (that was read in case of Merge)
	* @throws WTException
	*/
	public static void checkConflictsForLink(
							IxbElement element,
							Importer importer,
							BinaryLink link)
	throws WTException
	{
		// Does nothing unless the importer is set to resolve conflicts; in that case every call
		// adds one conflict to the importer's shared set.
		if (importer.shouldPerformConflictResolution())
		{
			String roleAIdentity = null;
			// Builds an identity text of the form "A -> B" from both link ends, for example "Doc1
			// -> Part1". With a null link the text stays null, but a conflict is still registered.
			if (link!=null)
				roleAIdentity = link.getRoleAObject().getIdentity()+" -> "+link.getRoleBObject().getIdentity();
			// The conflict carries the element, its tag and the identity text. Adding it to
			// existingObjectsConflictSet makes it part of the importer's collected conflicts.
			ExistObjConflict eoc = new ExistObjConflict(element, element.getTag(), null,roleAIdentity);
			importer.existingObjectsConflictSet.addConflict(eoc);
		}
	}

	/**
	 * Writes the message with the class-name prefix to the developer log and without the prefix at
	 * debug level. Neither output depends on VERBOSE.
	 */
	private static final void printout(String msg)
	{
		LogHelper.devLog("EPMHndHelper."+msg);
		logger.debug(msg);
	}

	/**
	* Throw an exception if the action of the given element is not supported by a handler
	* @param element the XML element corresponding to an epm object to import
	* @throws WTException
	* @note Ignore, SubstituteObject and CreateNewObject actions are not supported by epm handlers
	*/
	public static void isActionSupported( IxbElement element ) throws WTException
	{
		// Uses the one-argument overload and compares with equals right away, so it expects a
		// non-null action name, unlike storeObjectBirthUfid, which uses the two-argument overload
		// and checks for null.
		String actionName = IxbHndHelper.getActionName(element);
		// PickExistingObject returns at once. Any action name other than the three rejected below
		// also passes without error.
		if(actionName.equals("PickExistingObject"))
			return;
		else if(	actionName.equals("Ignore") ||
				actionName.equals("SubstituteObject") ||
				actionName.equals("CreateNewObject") )
		{
			// The message always names all three unsupported actions, whichever one triggered it.
			// It is logged through printout before the exception is thrown.
			String[] args = { "Ignore, SubstituteObject, CreateNewObject" };
			WTMessage wtMsg = new WTMessage( RESOURCE, ixbResource.ACTION_NOT_SUPPORTED, args );
			String fullMsg = wtMsg.getLocalizedMessage();
			printout("isActionSupported - Unsupported action:"+fullMsg);
			throw new WTException(fullMsg);
		}
	}

	/**
	 * Maps the internal application name to its enumerated type, builds a version object from the
	 * number and name, and persists it. No lookup for an existing matching version is made here,
	 * so each call saves a new object.
	 */
	public static EPMAuthoringAppVersion createAuthoringAppVersion(
				String authoringAppIntName,
				int version_number,
				String version_name) throws WTException
	{

		EPMAuthoringAppVersion obj_authAppVersion =
			EPMAuthoringAppVersion.newEPMAuthoringAppVersion(
					(EPMAuthoringAppType) EPMAuthoringAppType
							.toEPMAuthoringAppType(authoringAppIntName), version_number, version_name);

		// save returns the persisted object, which is the one handed back; the unsaved instance
		// built above is replaced.
		obj_authAppVersion = (EPMAuthoringAppVersion)PersistenceHelper.manager.save(obj_authAppVersion);
		return obj_authAppVersion;
	}

	public static Map getDefinitions(Class definitionClass, EPMFamilyTable table) throws WTException
	{
		// The EPMQueryHelper lookups take a list of tables, so the single table is wrapped in a
		// one-element list.
		List tableList = Arrays.asList(new Object[]{table});

		QueryResult qr = null;
		// Any class other than EPMFeatureDefinition selects parameter definitions.
		// getDefinitionName then throws if a returned object is neither kind.
		if(definitionClass.equals(EPMFeatureDefinition.class))
			qr = EPMQueryHelper.lookupFeatureDefinitions(tableList);
		else
			qr = EPMQueryHelper.lookupParameterDefinitions(tableList);

		// Keys each definition by its name. A second definition with the same name throws instead
		// of overwriting. For example, two parameters named LENGTH in table T stop the build with
		// a message naming LENGTH and T.
		Map namesToDefinitions = new HashMap();
		while(qr.hasMoreElements())
		{
			Persistable obj = (Persistable) qr.nextElement();
			String defName = getDefinitionName(obj);
			if(namesToDefinitions.get(defName) != null)
			{
				throw new WTException(
				"Internal Error: more than one definition with the same name found.  The definition is " +
				defName + ".  The family table is " + table.getName());
			}

			namesToDefinitions.put(defName, obj);
		}

		return namesToDefinitions;
	}

	/**
	 * Reads the name from a feature or parameter definition. Any other persistable throws, so the
	 * map built above only ever holds these two kinds.
	 */
	private static String getDefinitionName(Persistable obj) throws WTException
	{
		if(obj instanceof EPMFeatureDefinition)
			return ((EPMFeatureDefinition) obj).getName();
		else if(obj instanceof EPMParameterDefinition)
			return ((EPMParameterDefinition) obj).getName();
		else //code bug
			throw new WTException("Internal Error: getDefinition only works with " +
				"EPMFeatureDefinition or EPMParameterDefinition.");
	}

	/**
	* Get the Map of EPMFamilyTableColumns that belong to the given family table.
	*
	* @param epmFamilyTable
	* @return Map  Mapping from class name to
	* (mapping from column name to the column object)
	**/
	public static Map getFamilyTableColumns(EPMFamilyTable epmFamilyTable) throws WTException
	{
		// Wrapped in a one-element list because the column lookup takes a list of tables.
		List list = Arrays.asList(new Object[] { epmFamilyTable });

		QueryResult qr = EPMQueryHelper.lookupFamilyTableColumns(list);

		//Mapping from class name to (mapping from column name to column objs)
		Map map = new HashMap();
		while(qr.hasMoreElements())
		{
			EPMFamilyTableColumn column = (EPMFamilyTableColumn) qr.nextElement();

			// The outer key is the runtime class name, so columns of different column classes land
			// in separate inner maps. A column of class A and one of class B may both be named X,
			// but two columns of one class with the same name throw.
			String className = column.getClass().getName();

			//Map of column names to column objects
			Map columnMap = (Map) map.get(className);
			if(columnMap == null)
			{
				columnMap = new HashMap();
				map.put(className, columnMap);
			}

			if(columnMap.get(column.getName()) != null)
			{
				throw new WTException("More than one " + className + " with the same name " +
					"exists in the database.  The column name is " +
					column.getName() + " and the family table is " + epmFamilyTable.getName());
			}

			columnMap.put(column.getName(), column);
		}

		return map;
	}

	/**
	 * Joins each EPMDocument to its EPMContainedIn link, keeps the links whose role B is the given
	 * table, and filters on the document's familyTableStatus. It returns the single match, or null
	 * when there is none.
	 */
	public static EPMDocument getTopGeneric(EPMSepFamilyTable sep_table) throws WTException
	{
		QuerySpec spec = new QuerySpec();
		// The index returned by each appendClassList call places the class in the query. true
		// selects documents into the results, while the link class is only joined and is not
		// returned.
		int table_reference_idx = spec.appendClassList(EPMDocument.class, true);
		int link_idx = spec.appendClassList(EPMContainedIn.class, false);

		// The join ties link role A to the document's own object id. The index array pairs the
		// link index with the first class in the condition and the document index with the second.
		spec.appendWhere(
				new SearchCondition(
						EPMContainedIn.class,
						"roleAObjectRef.key.id",
						EPMDocument.class,
						"thePersistInfo.theObjectIdentifier.id"),
				new int[]{link_idx, table_reference_idx});

		spec.appendAnd();
		// Restricts links to those whose role B id equals the persisted id of the given table, so
		// the table must already be saved.
		spec.appendWhere(
				new SearchCondition(
						EPMContainedIn.class,
						"roleBObjectRef.key.id",
						SearchCondition.EQUAL,
						PersistenceHelper.getObjectIdentifier(sep_table).getId()),
				new int[]{link_idx});

		spec.appendAnd();

		// familyTableStatus 2 marks the top level generic
		spec.appendWhere(
				new SearchCondition(
						EPMDocument.class,
						"familyTableStatus",
						SearchCondition.EQUAL,
						2),
				new int[]{table_reference_idx});

		// Results are gathered in a WTHashSet. Zero matches return null, one returns that
		// document, and more throw, listing every match's display identity, for example "2 top
		// level generic found - [A, B]".
		WTHashSet results = new WTHashSet();

		PersistenceHelper.manager.find(spec, results);

		int num_found = results.size();
		if(num_found == 0)
			return null;
		else if(num_found == 1)
			return (EPMDocument) results.persistableIterator().next();
		else
		{
			Iterator i = results.persistableIterator();
			List names = new ArrayList();
			while(i.hasNext())
			{
				Object tableRepr = i.next();
				names.add(IxbHndHelper.getDisplayIdentityForIxb(tableRepr));
			}
			throw new WTException("Internal Error: " + num_found + " top level generic found - " + names);
		}
	}

	/**
	* Get an EPM Workspace with a given name for the current user
	* Create the EPM Workspace if it does not exist
	*
	* @param name the workspace name
	* @param container
	* @return EPMWorkspace
	* @exception WTException
	*/
	public static synchronized EPMWorkspace getWorkspace(String name, WTContainerRef container)
	throws WTException, WTPropertyVetoException
	{
		// Matches workspaces by name and by the current session principal. cls_idx is 0 because
		// EPMWorkspace is the only class in this query.
		QuerySpec q_spec = new QuerySpec(EPMWorkspace.class);
		int cls_idx = 0;
		SearchCondition sc1 = new SearchCondition(
									EPMWorkspace.class,
									"name",
									SearchCondition.EQUAL,
									name);
		q_spec.appendWhere(sc1, new int[]{cls_idx});

		// get current user
		WTPrincipal current_user = SessionHelper.manager.getPrincipal();
		q_spec.appendAnd();
		SearchCondition sc2 = new SearchCondition(
									EPMWorkspace.class,
									"principalReference.key.id",
									SearchCondition.EQUAL,
									PersistenceHelper.getObjectIdentifier(current_user)
									.getId());
		q_spec.appendWhere(sc2, new int[]{cls_idx});

		// The synchronized method holds the class lock across this query and the save below, so
		// two concurrent calls in this JVM cannot both miss and both create a workspace.
		QueryResult queryResult = PersistenceHelper.manager.find((StatementSpec)q_spec);
	    EPMWorkspace workspace = null;

	    // If several workspaces match, only the first returned is used and the rest are ignored.
	    if(queryResult.hasMoreElements())
	    {
			workspace = (EPMWorkspace) queryResult.nextElement();
			printout("Workspace found: " + workspace);
	    }
	    else
	    {
			printout("Creating workspace " + name);

			// A new workspace gets a part config spec built on a standard part spec and a default
			// document config spec.
			WTPartConfigSpec partSpec = WTPartConfigSpec.newWTPartConfigSpec(
					null, null, WTPartStandardConfigSpec.newWTPartStandardConfigSpec());

			EPMDocConfigSpec docSpec = EPMDocConfigSpec.newEPMDocConfigSpec();

			//Project
			if (EPMContainerHelper.isProject(container))
			{
				SandboxConfigSpec sspec = SandboxConfigSpec.newSandboxConfigSpec(container,true,true,null);
				docSpec.setSandboxConfig(sspec);
				docSpec.setSandboxActive(true);

				partSpec.setSandbox(sspec);
				partSpec.setSandboxActive(true);
			}



			// The container object is read through getContainer, which reads it with access
			// enforcement turned off, so the user does not need read access to the container
			// itself.
			workspace = EPMWorkspace.newEPMWorkspace(
				name,
				current_user,
				null,
				partSpec,
				docSpec,
				getContainer(container)
			);

			// The persisted copy returned by save replaces the unsaved one, and it is what callers
			// get back.
			workspace = (EPMWorkspace) PersistenceHelper.manager.save(workspace);
	    } //else

	    return workspace;

	} //getWorkspace

	/**
	* Get the container for a given container reference
	* Access enforcement is disabled while the container is read
	* and restored afterwards.
	* @param containerRef
	* @return WTContainer
	* @exception WTException
	*/
	private static WTContainer getContainer(WTContainerRef containerRef) throws WTException
	{
		//Bypass container access and User access
		boolean oldAccessState = SessionServerHelper.manager.setAccessEnforced(false);
		// setAccessEnforced returns the previous state. The finally block puts it back even if
		// getObject throws, so the caller's enforcement setting is never left turned off.
		try
		{
			return (WTContainer)containerRef.getObject();
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced(oldAccessState);
		}
	} //getContainer


	/**
	* Construct an object of the given object type with the given value
	* @param objectType
	* @param value
	* @return Object
	* @exception ClassNotFoundException
	* @exception IllegalAccessException
	* @exception InvocationTargetException
	* @exception InstantiationException
	* @exception NoSuchMethodException
	*/
	public static Object constructObject(String objectType, String value)
	throws ClassNotFoundException, IllegalAccessException, InvocationTargetException,
	InstantiationException, NoSuchMethodException
	{
		// Picks the constructor from the type name. The three date types are built from a
		// millisecond count, and every other type from the string itself. ("java.sql.Timestamp",
		// "0") gives new Timestamp(0L), while ("java.lang.Integer", "42") gives new Integer("42").
		Class[] paramClasses = null;
		Object[] paramValues = null;

		if(objectType.equals(Date.class.getName()) ||
		objectType.equals(Timestamp.class.getName()) ||
		objectType.equals(java.sql.Date.class.getName()))
		{
			paramClasses = new Class[]{ long.class };
			// Long.parseLong throws the unchecked NumberFormatException for text that is not a
			// whole number, such as "2020-01-01". The boxed Long is unboxed by reflection to fit
			// the long parameter.
			paramValues = new Object[] { new Long(Long.parseLong(value)) };
		}
		else
		{
			paramClasses = new Class[]{ String.class };
			paramValues = new Object[]{ value };
		}

		// Class.forName throws ClassNotFoundException for an unknown name. A class with no public
		// constructor taking the chosen parameter type raises NoSuchMethodException from
		// getConstructor.
		Class rClass = Class.forName(objectType);
		return
			rClass.getConstructor(paramClasses).newInstance(paramValues);
	}

	/**
	* Create new EPMConfigSpec for a given container project or workgroup
	* @param containerRef
	* @return EPMDocConfigSpec
	* @exception WTException
	*/
	public static EPMDocConfigSpec newDocConfigSpec( WTContainerRef containerRef ) throws WTException
	{
		// Starts from a default document config spec with setWorkingIncluded(false). Only a
		// non-null reference to a project container adds an active sandbox config; a null
		// reference or any other container returns the plain spec.
		EPMDocConfigSpec epmdoc_config_spec = null;

		try
		{
			epmdoc_config_spec = EPMDocConfigSpec.newEPMDocConfigSpec();
			epmdoc_config_spec.setWorkingIncluded(false);
		}
		catch(WTPropertyVetoException e)
		{
			// Property veto exceptions from the spec setters are wrapped in WTException so callers
			// only handle one checked type.
			throw new WTException(e);
		}

		if( ( containerRef != null ) && EPMContainerHelper.isProject(containerRef) )
		{
			try
			{
				// Uses the five-argument factory with flags true and false. getWorkspace instead
				// uses a four-argument factory with both flags true, so the two specs are not
				// built alike.
				SandboxConfigSpec sspec = SandboxConfigSpec.newSandboxConfigSpec(
						containerRef, true, false, null, null );
				epmdoc_config_spec.setSandboxConfig(sspec);
				epmdoc_config_spec.setSandboxActive(true);
			}
			catch(WTPropertyVetoException e)
			{
				throw new WTException(e);
			}
		}

		return epmdoc_config_spec;
	} //newDocConfigSpec


	/**
	* Save the UFID of the imported object in persistable and object mapping
	* @param object an imported object (Part, Document, Link, etc)
	* @param element the IxbElement representing the object to import
	* @param importer  the Importer
	* @throws WTException
	*/
	public static void storeObjectBirthUfid(Object object, IxbElement element, Importer importer)
	throws WTException
	{
		// The two-argument overload may return null, which is let through. For UpdateInPlace,
		// ImportNonVersionedAttr and SubstituteObject the method returns before storing any
		// mapping.
		String actionName = IxbHndHelper.getActionName(element, importer);
		if(actionName!=null) // tolerate null coming from getActionName(IxbElement,Importer)
		{
			if(	actionName.equals("UpdateInPlace")
				||
				actionName.equals("ImportNonVersionedAttr")
				||
				actionName.equals("SubstituteObject"))
			{
				printout("storeObjectBirthUfid - Skip storeObjectBirthUfid()"+
								" because Import action is "+actionName);
				return;
			}
		}
		//Import object UFID
		String importObjUfid = null;
		//Object UFID as imported by WC
		String wcImpUfid = null;

		// Only EPMMemberLink objects are handled. For any other object importObjUfid stays null,
		// and the method ends without storing anything.
		if(object instanceof EPMMemberLink)
		{
			importObjUfid = element.getValue("ObjectID/ufid");
			// The import UFID comes from the element's ObjectID/ufid path. When it is absent, the
			// link's own UFID is not read and no mapping is stored.
			if(importObjUfid!=null)
			{
				EPMMemberLink link = (EPMMemberLink)object;
				wcImpUfid = IxbHndHelper.getUfidOfObject(link);
			}
		}

		if(importObjUfid != null)
		{
			// The parent id is the container id of the container reference the importer holds for
			// this element, so each mapping is recorded per container.
			String wcParentUfid = IxbHndHelper.getContainerId(IxbHndHelper.getContainerRefFromImporter(element,importer));
			printout("storeObjectBirthUfid - "+object+" - "+importObjUfid+" - "+wcParentUfid);
			try
			{
				// Stores the mapping from the link's UFID to the UFID given in the import data,
				// under the parent container id. Any failure, unchecked ones included, is rethrown
				// as WTException.
				IxbUfidHelper.storeNewUfidMapping(wcImpUfid, importObjUfid, wcParentUfid);
			}
			catch(Exception e)
			{
				throw new WTException(e);
			}
		}
	}
}
