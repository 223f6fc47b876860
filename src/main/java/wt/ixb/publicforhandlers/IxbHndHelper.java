package wt.ixb.publicforhandlers;

import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fedInfra.collaboration.CollaborationInfo;
import wt.fedInfra.collaboration.CollaborationInfoHelper;
import wt.fedInfra.collaboration.RepositoryType;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.library.WTLibrary;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.conflictFramework.conflictResolution.IXConflictHelper;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forclasses.ExpImpForWTTypeDefinition;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.contextData.ImportContextDataType;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.util.IXBVersionHelper;
import wt.log4j.LogR;
import wt.pdmlink.PDMLinkProduct;
import wt.projmgmt.admin.Project2;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.Versioned;

public class IxbHndHelper extends IxbHndCommonHelper implements IxbHndHelperConstants {

    /**
     * This constant holds the resource
     **/

    private static final String CONFLICT_RESOURCE = IXBImpConflictRB.class.getName();

    private static String IXB_RESOURCE = ixbResource.class.getName();
    private static ResourceBundle ixbRB = ResourceBundle.getBundle(
            IXB_RESOURCE, Locale.getDefault());

    private static final String WCTYPE = "WCTYPE|";

    private static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");

    protected static final Logger LOGGER_DEPRECATION = LogR.getLogger("wt.ixb.handlers.deprecationwarning");

    private static Map<String,String> ContainerMapping = new HashMap<String,String>();

    static {
        ContainerMapping.put("Site", ExchangeContainer.class.getName());
        // The empty container name maps to the organization container.
        ContainerMapping.put("", OrgContainer.class.getName());
        ContainerMapping.put("Product", PDMLinkProduct.class.getName());
        ContainerMapping.put("Library", WTLibrary.class.getName());
        ContainerMapping.put("Project", Project2.class.getName());
    }

    private static final String EQUALS_SEPERATOR = "=";
    private static String IXB_TEMP_DIR = "";
    private static Pattern EXPORT_CONTENT_INVALID_CHARS;
    private static List<String> tempDeprecatedapiList = new ArrayList<>();
    private static Pattern EXPORT_CONTENT_INVALID_CHARS_FOR_SUBFOLDER;
    public static final String DIR_SEPARATOR = "/";

    /**
     * Lock for folder creation
     */
    private static final ReentrantLock folderCreationLock = new ReentrantLock();

    public static final String XML_ATTR_OBJECT_TYPE = "type";

    public static final Object IMPORT_CONFIGRATOR = "Import_Configrator";

    public static final String EXP_VERI_DATA_FILE_NAME = "export_verification_report.data";

    public static final Object IMPORT_PARAM = "IMPORT_PARAM";
    /**
     * A plain Object, so it only matches itself and is used as a key by identity.
     */
    public static final Object SYSTEMBASELINE_TIMESTAMP = new Object();

    private static int numThreads;
    private static int queryLengthSize = 32000;

    static {

        EXPORT_CONTENT_INVALID_CHARS = Pattern.compile("[" + Matcher.quoteReplacement(Exporter.getInvalidCharactersNotAllowedInFileName()) + "]");
        // Slash is removed from the invalid set so subfolder paths keep their separators.
        String INVALID_CHARS_FOR_SUBFOLDER = Exporter.getInvalidCharactersNotAllowedInFileName().replaceAll(Matcher.quoteReplacement("/"), "");
        EXPORT_CONTENT_INVALID_CHARS_FOR_SUBFOLDER = Pattern.compile("[" + Matcher.quoteReplacement(INVALID_CHARS_FOR_SUBFOLDER) + "]");

        tempDeprecatedapiList.add("storeObject");
        tempDeprecatedapiList.add("importElement");
        tempDeprecatedapiList.add("finalizeImportObject");

        // Any failure reading local properties aborts class initialization, which leaves the class
        // unusable.
        try {
            String tempDir = WTProperties.getLocalProperties().getProperty("wt.temp");
            IXB_TEMP_DIR = tempDir + File.separator + "IXBExpImp";
            // Defaults to one import thread when the property is unset.
            numThreads = WTProperties.getLocalProperties().getProperty("wt.ixb.import.maxThreads", 1);
        } catch (Throwable th) {
            System.err.println("Error reading wt.temp property");
            th.printStackTrace(System.err);
            throw new ExceptionInInitializerError(th);
        }
    }

    /**
     * Gets display identity for the object. For WTObjects it returns the
     * localized display identity (for a WTTypeDefinition its full path), for
     * other persistables the identity, and for all other objects toString().
     *
     * @param ob the object which display identity is required
     * @param locale the locale of the display identity
     * @return object display identity, or null if it cannot be determined
     */
    public static String getDisplayIdentityForIxb(Object ob, Locale locale)
            throws WTException {
        // Falls back in order: localized display identity, then plain identity when that is not
        // authorized, then the localized access message when the identity is also unauthorized.
        // Any other failure is wrapped, caught below and handed to LogHelper.devExc, after which
        // null is returned.
        try {
            String result = null;
            if (ob instanceof WTObject) {
                WTObject obj = (WTObject) ob;
                try {
                    result = obj.getDisplayIdentity().getLocalizedMessage(locale);
                } catch (WTRuntimeException wte) {
                    Throwable t1 = wte.getNestedThrowable();
                    if (t1 instanceof NotAuthorizedException) {
                        try {
                            result = obj.getIdentity();
                        } catch (WTRuntimeException wte1) {
                            Throwable t2 = wte1.getNestedThrowable();
                            if (t2 instanceof NotAuthorizedException) {
                                result = WTMessage.getLocalizedMessage(
                                        accessResource.class.getName(),
                                        "18",
                                        null,
                                        locale);
                            } else {
                                // A runtime exception with no nested cause is wrapped itself.
                                if (null == t2) t2 = wte1;
                                throw new WTException(t2);
                            }
                        }
                    } else {
                        if (null == t1) t1 = wte;
                        throw new WTException(t1);
                    }
                }

                // The full type path replaces the display identity, but the display identity
                // lookup above still runs first and can still fail.
                if (ob instanceof WTTypeDefinition) {
                    WTTypeDefinition typeDef = (WTTypeDefinition) ob;
                    result = "WTTypeDefinition: "
                            + ExpImpForWTTypeDefinition.getFullPath(typeDef);
                }
            } else if (ob instanceof Persistable) {
                result = ((Persistable) ob).getIdentity();
            } else {
                // A null ob fails here and ends in the catch below, so the result is null.
                result = ob.toString();
            }

            return result;
        } catch (Exception e) {
            LogHelper.devExc(e, "Exception in getDisplayIdentityForIxb, ob=<" + ob + ">");
        }

        return null;
    }

    /**
     * Gets display identity for the object, as
     * {@link #getDisplayIdentityForIxb(Object, Locale)} does, using the
     * current import/export session locale.
     *
     * @param ob the object which display identity is required
     * @return object display identity
     */
    public static String getDisplayIdentityForIxb(Object ob)
            throws WTException {
        return getDisplayIdentityForIxb(ob, getIXSessionLocale());
    }

    public static String getObjectIdImage(Persistable ob) throws WTException {
        try {
            if (ob == null)
                return null;
            ObjectIdentifier objectId = ob.getPersistInfo().getObjectIdentifier();
            // The image is the class name and id joined by a colon, e.g. class A with id 42 gives
            // "A:42".
            String ssObjectId = objectId.getClassname() + ":" + objectId.getId();
            return ssObjectId;
        } catch (Exception e) {
            LogHelper.devExc(e, "Exception in getObjectIdImage, ob=<" + ob + ">");
        }
        return null;
    }

    public static String getClassName(Persistable ob) throws WTException {
        try {
            if (ob == null)
                return null;
            ObjectIdentifier objectId = ob.getPersistInfo().getObjectIdentifier();
            String sClassName = null;
            if (objectId != null) {
                sClassName = objectId.getClassname();
            }
            return sClassName;
        } catch (Exception e) {
            LogHelper.devExc(e, "Exception in getObjectIdImage, ob=<" + ob + ">");
        }
        return null;
    }

    public static Locale getIXSessionLocale() {
        SessionContext ctxt = SessionContext.getContext();

        // The locale is keyed per session id. When none is stored, the session locale is used; if
        // that lookup fails, null is returned.
        Locale locale = (Locale) ctxt.get("wt.ixb.locale-" + ctxt.getSessionId());

        if (locale == null) {
            try {
                locale = SessionHelper.getLocale();
            } catch (WTException localWTException) {
            }
        }

        return locale;
    }

    /**
     * Archive restore uses checkAccess; every other context uses hasAccess. Both check READ
     * permission only.
     */
    public static synchronized boolean hasAccess(Object obj, Exporter exporter) throws WTException {
        boolean isReadWritePermitted = false;
        boolean isArchiveRestore = ArchiveHelper.isArchiveRestoreContext(exporter);
        if (isArchiveRestore) {
            isReadWritePermitted = AccessControlHelper.manager.checkAccess(obj, AccessPermission.READ);
        } else {
            isReadWritePermitted = AccessControlHelper.manager.hasAccess(obj, AccessPermission.READ);
        }
        return isReadWritePermitted;
    }

    public static void exportAttribute(Class classz, Object ob,
                                       IxbElement object, Exporter exporter) throws WTException {
        // Each attribute class gets its own profiling action name.
        String action = "ProfAction_" + classz.getName() + "_exportAttribute";
        try (ProfilePoint ppExportAttribute = ProfilePoint.profileAction(action);) {

            AttributeExporterImporter atrExporterImporter = exporter.attributeExporterImporterManager
                    .getAttributeExporterImporter(classz);
            // Attributes are exported only for classes the application export handler accepts.
            // Failures are passed to LogHelper.devExc, not thrown directly.
            if (exporter.getApplicationExportHandler().
                            isApplicableAttribute(classz)) {
                atrExporterImporter.exportAttribute(ob, object, exporter);
            }
        } catch (Exception e) {
            LogHelper.devExc(e, "exportAttribute: class=<" + classz.getName() + ">");
        }
    }

    public static void populateImportContextData(Object persistableObject, IxbElement object, Importer importer) throws WTException {
        String currentObjectId = object.getValue("ObjectID/ufid");
        ImportContextDataType dataType = getImportContextDataType(persistableObject, object, importer);
        // The current object is registered under its ufid, and its context type under the conflict
        // set's current object ID. Later conflict checks look it up by that ID.
        importer.getContextData().setCurrentObject(persistableObject, currentObjectId);
        importer.getContextData().putObjectForUfid(currentObjectId, persistableObject);
        importer.getContextData().putinObjectContext(dataType, importer.generalConflictSet.getCurrentObjectID());
        importer.getContextData().setCurrentObjectId(importer.generalConflictSet.getCurrentObjectID());
    }

    public static ImportContextDataType getImportContextDataType(Object persistableObject, IxbElement object, Importer importer) throws WTException {
        Mastered master = null;
        // Stays MASTER_NOT_EXISTS when nothing matches, including a cached master with no version
        // matching versionInfo/versionId.
        ImportContextDataType dataType = ImportContextDataType.MASTER_NOT_EXISTS;
        if (persistableObject == null) {
            String masterUfid = object.getValue("masterUfid");
            master = importer.getCachedMaster(masterUfid);
        } else if (persistableObject instanceof Versioned) {
            master = ((Versioned) persistableObject).getMaster();
            dataType = ImportContextDataType.MASTER_EXISTS;
        }
        if (master != null) {
            Versioned version = IXBVersionHelper.getMatchingVersion(master, object.getValue("versionInfo/versionId"));
            if (version != null) {
                dataType = ImportContextDataType.MASTER_AND_VERSION_EXISTS;
                // The older-timestamp case is tested before the same-timestamp case, so an object
                // matching both is classified as older. Both tests run only when an existing
                // object was passed in; a master found only through the cache stops at
                // MASTER_AND_VERSION_EXISTS.
                if(persistableObject != null && (isUpdateIteration((Persistable) persistableObject, object, importer) || isUpdateMaster(((Iterated)persistableObject).getMaster(), object, importer))){
                    dataType = ImportContextDataType.MASTER_AND_VERSION_EXISTS_WITH_OLDER_TIMESTAMP; //Known update count is not newer than the updateCount in import XML
                }else if(persistableObject != null && (isIterationExistsWithSameUpdateCount((Persistable) persistableObject, object, importer) || isMasterExistsWithSameUpdateCount(((Iterated)persistableObject).getMaster(), object, importer))){
                    dataType = ImportContextDataType.MASTER_AND_VERSION_EXISTS_WITH_SAME_TIMESTAMP; //UpdateCount of the object is equal to the updateCount in import XML
                }
            }
        }
        return dataType;
    }

    public static void checkConflictAgainstExistingObject(String resource, String key, String existingAttrValue, String attrValue, String attrName, Importer importer) throws WTException{
        checkConflictAgainstExistingObject(resource, key, existingAttrValue, attrValue, attrName, importer, null);
    }
    public static void checkConflictAgainstExistingObject(String resource, String key, String existingAttrValue, String attrValue, String attrName, Importer importer, IxbElement object) throws WTException{
        // When the importer performs conflict resolution itself, no existing-object conflict is
        // recorded here.
        if (importer.shouldPerformConflictResolution()) {
            return;
        }

        // No existing value means nothing to conflict with. A null incoming value against a
        // non-null existing one still counts as a conflict.
        if(existingAttrValue == null){
            return;
        }

        if (attrValue == null || !existingAttrValue.equals(attrValue)) {
            String existingObjectDisplayString = WTMessage.getLocalizedMessage(resource, key, new Object[0]);

            // Archive restore only logs the conflict and never adds it to the conflict set.
            if (ArchiveHelper.isArchiveRestoreContext(importer)) {
                IXConflictHelper.logMessage(CONFLICT_RESOURCE, "EXISTING_OBJECT_CONFLICT", new Object[]{existingObjectDisplayString, attrName, existingAttrValue, attrValue});
            } else {
                // Package imports record no attribute conflicts.
                if (IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext())) {
                    return;
                }
                // Objects classified as older-timestamp get EXISTING_OBJECT_CONFLICT; all others
                // get the attribute-level conflict type. The classification is read by the current
                // conflict-set object ID stored by populateImportContextData.
                if(importer.getContextData().isOfType(ImportContextDataType.MASTER_AND_VERSION_EXISTS_WITH_OLDER_TIMESTAMP, importer.generalConflictSet.getCurrentObjectID())){
                    importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_CONFLICT, new IXBImpConflict(CONFLICT_RESOURCE, "50", new Object[]{existingObjectDisplayString, attrName, existingAttrValue, attrValue}, attrName, true), object, importer, null);
                }else{
                    importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, new IXBImpConflict(CONFLICT_RESOURCE, "50", new Object[]{existingObjectDisplayString, attrName, existingAttrValue, attrValue}, attrName, true), object, importer, null);
                }

            }
        }
    }

    public static boolean isUpdateIteration(Persistable persistable, IxbElement object, Importer importer) throws WTException {
        return isUpdatePersistable(persistable, object, importer, false);
    }

    public static boolean isUpdateMaster(Mastered master, IxbElement object, Importer importer) throws WTException {
        // A true result also sets the importer's update-master flag as a side effect.
        boolean isUpdateMaster = isUpdatePersistable(master, object, importer, true);
        if(isUpdateMaster){
            importer.setUpdateMasterAttribute(true);
        }
        return isUpdateMaster;
    }

    /**
     * Returns true when no last-known-repository collaboration info exists, so unfederated objects
     * always count as updatable. Otherwise it is true only when the XML comes from the same
     * repository and the local update count is not newer, e.g. local 3 and XML 5 gives true, local
     * 6 and XML 5 gives false.
     */
    private static boolean isUpdatePersistable(Persistable persistable, IxbElement object, Importer importer, boolean isMaster) throws WTException {
        ObjectReference objRef = ObjectReference.newObjectReference(persistable);
        CollaborationInfo collaborationInfo = CollaborationInfoHelper.service.getCollaborationInfo(objRef, RepositoryType.LAST_KNOWN_REPOSITORY);
        if(collaborationInfo == null){
            return true;
        }
        IxbElement federationInfoElement = object.getElement("ObjectID/FederationInfo");
        boolean isUpdatePersistable = false;
        if(federationInfoElement != null){
            String lastSeenRepositoryId = null;
            if(isMaster){
                IxbElement masterRepositoryElement = object.getElement("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository");
                if(masterRepositoryElement != null){
                    lastSeenRepositoryId = masterRepositoryElement.getValue();
                }
            } else {
                IxbElement iterationRepositoryElement = object.getElement("ObjectID/FederationInfo/repositoryInfo/lastKnownRepository");
                if(iterationRepositoryElement == null){
                    // Only the iteration path falls back to the importer's context repository; a
                    // master without its own lastKnownRepository element yields false.
                    lastSeenRepositoryId = importer.getContextData().getLastknownRepository();
                }else{
                    lastSeenRepositoryId = iterationRepositoryElement.getValue();
                }
            }
            if(lastSeenRepositoryId == null){
                return isUpdatePersistable;
            }
            // A repository mismatch flags the object in the context data and is never treated as
            // an update.
            if(!lastSeenRepositoryId.equals(collaborationInfo.getRepositoryID())){
                importer.getContextData().setInfoRepositoryFlag(persistable);
                return isUpdatePersistable;
            }
            int updateCount = collaborationInfo.getUpdateCount();
            IxbElement additionalPersistInfo = federationInfoElement.getElement("additionalPersistInfo");
            if (additionalPersistInfo != null) {
                IxbElement updateCountAttribute;
                if(isMaster){
                    updateCountAttribute = additionalPersistInfo.getElement("master/updateCount");
                } else {
                    updateCountAttribute = additionalPersistInfo.getElement("updateCount");
                }
                // The count must parse as an int; a non-numeric value throws NumberFormatException
                // instead of a WTException.
                if(updateCountAttribute != null && updateCountAttribute.getValue() != null && updateCount <= Integer.parseInt(updateCountAttribute.getValue())){
                    isUpdatePersistable = true;
                }
            }
        }
        return isUpdatePersistable;
    }

    public static boolean isIterationExistsWithSameUpdateCount(Persistable persistable, IxbElement object, Importer importer) throws WTException{
        return isPersistableExistsWithSameUpdateCount(persistable, object, false);
    }

    public static boolean isMasterExistsWithSameUpdateCount(Mastered master, IxbElement object, Importer importer) throws WTException{
        return isPersistableExistsWithSameUpdateCount(master, object, true);
    }
    private static boolean isPersistableExistsWithSameUpdateCount(Persistable persistable, IxbElement object, boolean isMaster) throws WTException{
        IxbElement federationInfoElement = object.getElement("ObjectID/FederationInfo");
        boolean isPersistableExistsWithSameUpdateCount = false;
        if(federationInfoElement != null){
            IxbElement additionalPersistInfo = federationInfoElement.getElement("additionalPersistInfo");
            String updateCountVal = null;
            if(additionalPersistInfo != null){
                IxbElement updateCountAttribute;
                if(isMaster){
                    updateCountAttribute = additionalPersistInfo.getElement("master/updateCount");
                } else {
                    updateCountAttribute = additionalPersistInfo.getElement("updateCount");
                }
                if(updateCountAttribute != null){
                    updateCountVal = updateCountAttribute.getValue();
                }
                // Compares the object's own persist update count, not the collaboration info
                // count, and parses the XML value as a long. Both must be equal, e.g. 7 and "7".
                if (updateCountVal != null && persistable.getPersistInfo().getUpdateCount() == Long.parseLong(updateCountVal)){
                    isPersistableExistsWithSameUpdateCount = true;
                }
            }
        }
        return isPersistableExistsWithSameUpdateCount;
    }
    public static void checkConflictForAttribute(Class classz, Object ob,
                                                 IxbElement object, Importer importer) throws WTException {

        String action = "ProfAction_" + classz.getName()
                + "_checkConflictForAttribute";
        try (ProfilePoint ppExportAttribute = ProfilePoint.profileAction(action);) {
            AttributeExporterImporter atrExporterImporter = importer.attributeExporterImporterManager
                    .getAttributeExporterImporter(classz);
            log("\n*********** e1 is type of " + atrExporterImporter);
            atrExporterImporter.checkConflictForAttribute(ob, object, importer);
        } catch (Exception e) {
            LogHelper.devExc(e, "checkConflictForAttribute: class=<" + classz.getName() + ">");
        }

    }

    /**
     * Trims the name and adds the WCTYPE| prefix once, e.g. " a.b " becomes "WCTYPE|a.b".
     */
    private static String normalizeTypeName(String typeName, AttributeExporterImporter atrExporterImporter) throws WTException {
        typeName = typeName.trim();

        if (!typeName.startsWith(WCTYPE)) {
            typeName = WCTYPE + typeName;
        }

        if (atrExporterImporter instanceof ExpImpForTypeDefinitionAttr) {
            typeName = verifyAndGetAdjustedExternalType(typeName);
        }

        return typeName;
    }

    private static String verifyAndGetAdjustedExternalType(String typeName) throws WTException {
        // The external id is adjusted only when the type does not exist and an adjustment is
        // possible; otherwise the name is returned unchanged.
        if (!isTypeExisting(typeName) && ExpImpForTypeDefinitionAttr.canAdjustExternalTypeId(typeName)) {
            typeName = ExpImpForTypeDefinitionAttr.getAdjustedExternalTypeId(typeName);
        }

        return typeName;
    }

    public static void checkPreviewConflictForCommonAttribute(Class classz, Object ob, IxbElement object, Importer importer) throws WTException {
        String action = "ProfAction_" + classz.getName()
                + "_IxbHndHelper_checkPreviewConflictForCommonAttribute";
        try (ProfilePoint ppExportAttribute = ProfilePoint.profileAction(action);) {
            AttributeExporterImporter atrExporterImporter = importer.attributeExporterImporterManager
                    .getAttributeExporterImporter(classz);

            log("\n*********** e1 is type of " + atrExporterImporter);

            String typeName = object.getValue(XML_ATTR_OBJECT_TYPE);
            String externalTypeId = object.getValue("externalTypeId");

            // The type attribute takes precedence; externalTypeId is used only when type is
            // absent.
            if (typeName == null)
                typeName = externalTypeId;

            if (typeName != null) {
                String normalizedTypeName = normalizeTypeName(typeName, atrExporterImporter);
                boolean isTypeExisting = isTypeExisting(normalizedTypeName);

                if (!isTypeExisting) {
                    // The conflict reports the name as read from the XML, not the normalized one.
                    // Returning here skips the common attribute check.
                    importer.generalConflictSet.addConflict(IXBConflictType.TYPE_DEFINITION_NOT_EXIST, new IXBImpConflict(CONFLICT_RESOURCE, "type_def_not_exist", new Object[]{typeName}, null, true), object, importer, null);
                    return;
                }
            }

            // Only exporters implementing CommonAttributeConflictChecker get the common attribute
            // check.
            if (atrExporterImporter instanceof CommonAttributeConflictChecker) {
                CommonAttributeConflictChecker conflictChecker = (CommonAttributeConflictChecker) atrExporterImporter;
                conflictChecker.checkConflictForAttribute(object, importer);
            }
        } catch (Exception e) {
            LogHelper.devExc(e, "checkConflictForAttribute: class=<" + classz.getName() + ">");
        }
    }

}
