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
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.mapping.IxbUfidHelper;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.contextData.FederationContextType;
import wt.method.MethodContext;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTPropertyVetoException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Hashtable;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectToObjectLink;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.vc.VersionControlHelper;
import wt.vc.VersionToVersionLink;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.ixb.parallelImport.CommonAttributeCreationJob;
import wt.ixb.publicforapps.ImportContext;
import wt.util.WTContext;
import wt.vc.OneOffVersioned;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import java.util.HashSet;
import java.util.Vector;
import wt.inf.container.ContainerPathException;
import wt.inf.container.WTContainer;
import wt.ixb.publicforhandlers.imp.IgnorableElementsHolder;
import wt.org.GenericDirectoryContextProvider;
import wt.org.OrganizationOwned;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganizationIdentifier;
import wt.query.QueryException;
import wt.query.WhereClause;
import wt.session.SessionServerHelper;
import wt.util.InstalledProperties;
import com.ptc.core.meta.common.AnalogSet;
import com.ptc.core.meta.common.DiscreteSet;
import com.ptc.core.meta.common.FloatingPoint;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import wt.conflict.ConflictServerHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.Streamed;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.service.ClassificationHelper;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.FolderException;
import wt.folder.Foldered;
import wt.iba.value.DefaultAttributeContainer;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.IxbJarRepository;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.util.IXBOwnershipHelper;
import wt.units.FloatingPointWithUnits;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import com.ptc.core.meta.common.TypeIdentifier;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.delta.DeltaType;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.facade.ixb.tag.DefaultIxTag;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagType;
import wt.facade.ixb.tag.IxTaggable;
import wt.fc.BinaryLink;
import wt.fc.ReferenceFactory;
import wt.fc.adminlock.AdministrativeLockServerHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.ixb.parallelImport.ImportConfigrator;
import wt.ixb.publicforapps.IxbDocumentWrapper;
import wt.lifecycle.LifeCycleTemplate;
import wt.pds.AbstractPersistableList;
import wt.pom.Transaction;
import wt.services.ac.DefaultServices;
import wt.type.TypedUtility;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import org.apache.commons.collections.CollectionUtils;
import wt.delta.DeltaListManager;
import wt.delta.DeltaManager;
import wt.facade.ixb.IxbDocument;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fedInfra.delegate.FedInfraObjLocatorDelegate;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.tag.IxExistingObjectInfo;
import wt.org.WTPrincipal;
import wt.pds.DBOperationInterruptedException;
import wt.pom.concurrent.SharedTransactionRollbackException;
import wt.query.ClassTableExpression;
import wt.query.LogicalOperator;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.ClientTypedUtility;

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
                                        accessResource.SECURED_INFORMATION,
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
            } catch (WTException e) {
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
                    importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_CONFLICT, new IXBImpConflict(CONFLICT_RESOURCE, IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, new Object[]{existingObjectDisplayString, attrName, existingAttrValue, attrValue}, attrName, true), object, importer, null);
                }else{
                    importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, new IXBImpConflict(CONFLICT_RESOURCE, IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT, new Object[]{existingObjectDisplayString, attrName, existingAttrValue, attrValue}, attrName, true), object, importer, null);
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

	
	/**
	 * Pairs an IXB element with its object, as input for the batch attribute methods like {@link #importAttributeBatch}.
	 */	
	public static class ElementObjectPair
	{
		/**
		 * Both fields are public and mutable; the batch handlers read them directly.
		 */
		public IxbElement element;

		public Object object;
		
		public ElementObjectPair()
        {
        }
		
		public ElementObjectPair(IxbElement ixbElement, Object object)
		{
	        this.element = ixbElement;
	        this.object = object;
		}		
	}


       
	/**
	 * Checks a batch of attribute elements for conflicts during IXB data import, using the attribute
	 * exporter/importer registered for the given attribute class. Failures are logged.
     * 
     * @param clsAttribute the attributes class 
	 * @param listToCheckForConflict the element/object pairs to check
     * @param importer the importer instance of the handler
     * @param elementImporter the element importer instance of the {@code handler}.
     * 
     * @throws WTException as thrown by the underlying API
     * @see #importAttribute(Class, Object, IxbElement, Importer)
	 */
	public static void checkConflictForAttributeBatch(Class                     clsAttribute,
	                                                  List<ElementObjectPair>   listToCheckForConflict,
	                                                  Importer                  importer,
	                                                  ElementImporter           elementImporter
	                                                 )
	        throws WTException
	{
        final String METHOD_ID = "checkConflictForAttributeBatch";

        // The profile point is closed on every exit, including when the handler call fails.
        try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_" + clsAttribute.getName() + "_IxbHndHelper_" + METHOD_ID) )
        {
    		if (LOGGER.isInfoEnabled())
    			LOGGER.info(METHOD_ID + "() start: class=" + clsAttribute.getName());
    	
            try
            {        
                // The handler is chosen by the attribute class, so each class needs a registered
                // exporter/importer.
                AttributeExporterImporter attrHandler = importer.attributeExporterImporterManager.getAttributeExporterImporter(clsAttribute);
                if (LOGGER.isDebugEnabled())
                	LOGGER.debug(METHOD_ID + "() calling: " + attrHandler);
                attrHandler.checkConflictForAttributeBatch(listToCheckForConflict, importer, elementImporter);
            }
            catch(Exception  e)
            {
            	// In PACKAGE context, an exception whose message matches the client-abort message
            	// is replaced by a fresh InterruptedException without the original cause. Either
            	// way it is only logged, so the caller never sees a failure.
            	Exception ex = getExceptionForContext(e, importer.getContextData().getIXApplicationContext());
                LogHelper.devExc(ex, "checkConflictForAttribute: class=<" + clsAttribute.getName() + ">");
            }
    		LOGGER.info(METHOD_ID + "() end");
        }		
	}

	

    private static Exception getExceptionForContext(Exception exc, IXApplicationContext context)
    {
        if ((IXApplicationContext.PACKAGE.equals(context)) && (checkOperationAbortedException(exc)))
        {
            return new InterruptedException();
        }

        return exc;
    }

    
    private static boolean checkOperationAbortedException(Exception exc)
    {
        LogHelper.IxbException ixbex = new LogHelper.IxbException(ixbResource.class.getName(),
                                                                  "op_aborted_from_client",
                                                                  new Object[] {});
        
        // The match is on the message text, so both messages must come from the same resource and
        // locale. A null message from exc never matches.
        return ixbex.getMessage().equals(exc.getMessage());
    }

	
	/**
	 * Imports an attribute value using the attribute exporter/importer registered for the given attribute class.
	 * 
     * @param clsAttribute the attributes class 
     * @param obj the attribute model object
	 * @param ixbElement the attribute's <code>IxbElement</code> object
     * @param importer the importer instance of the <code>handler</code>.
	 * 
	 * @return the imported value, or null when the import failed
	 * @throws WTException as thrown by the underlying API
	 * @see #importAttributeBatch(Class, List, Importer)
	 */
	public static Object importAttribute(Class clsAttribute, Object obj, IxbElement ixbElement, Importer importer)
	        throws WTException
	{
		try
		{
            try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_" + clsAttribute.getName() + "_importAttribute") )
            {
				return importer.attributeExporterImporterManager.getAttributeExporterImporter(clsAttribute)
						.importAttribute(obj, ixbElement, importer);
            }
		}
		catch(Exception  e)
		{
            LogHelper.devExc(e, "importAttribute: class=<" + clsAttribute.getName() + ">");
            // Any failure is logged and yields null, so null cannot be told apart from an import
            // that produced null.
            return null;
		}
	}

	
	/**
	 * Imports a batch of attribute elements using the attribute exporter/importer registered for the given
	 * attribute class. Failures are logged.
	 * 
     * @param clsAttribute the attributes class 
	 * @param listToImport the element/object pairs to import
     * @param importer the importer instance of the handler
	 * 
	 * @throws WTException as thrown by the underlying API
	 * @see #importAttribute(Class, Object, IxbElement, Importer)
	 */
	public static void importAttributeBatch(Class                     clsAttribute,
	                                        List<ElementObjectPair>   listToImport,
	                                        Importer                  importer
	                                       )
	        throws WTException
	{
        final String METHOD_ID = "importAttributeBatch";

        try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_" + clsAttribute.getName() + "_IxbHndHelper_" + METHOD_ID) )
        {
    		if (LOGGER.isInfoEnabled())
    			LOGGER.info(METHOD_ID + "() start: class=" + clsAttribute.getName());
    	
            try
            {        
                AttributeExporterImporter attrHandler = importer.attributeExporterImporterManager.getAttributeExporterImporter(clsAttribute);
                if (LOGGER.isDebugEnabled())
                	LOGGER.debug(METHOD_ID + "() calling: " + attrHandler);
                attrHandler.importAttributeBatch(listToImport, importer);
            }
            catch(Exception  e)
            {
                LogHelper.devExc(e, "importAttributeBatch: class=<" + clsAttribute.getName() + ">");
            }
    		LOGGER.info(METHOD_ID + "() end");
        }		
	}

	
	/**
     * Provides the Ufid associated with a given {@link wt.ufid.Federatable} object as Ufid string representation.
     * Outside of collaboration intent the birth Ufid is returned.
     * 
	 * @param fObj the federatable object
	 * @return the Ufid for the given object 
     * @throws WTException as thrown by the underlying API
     * @see #getBirthUfidOfObject(Federatable)
     * @see #getUfidString(Federatable, ExpImporter) 
     */	
	public static String getUfidOfObject(Federatable fObj)
	        throws WTException
	{
		String result = null;
		
        if (isCollaborationIntent())
        	result = IxbHndCommonHelper.getUfidOfObject(fObj);
        else
            result = getBirthUfidOfObject(fObj);
		
		return result;
	}

	
	/**
     * Provides the birth Ufid for given {@link wt.ufid.Federatable} object.
     * In collaboration intent the Ufid of the object is returned.
     * 
     * @param fObj 	the federatable object
	 * @return the birth Ufid for the given object or NULL if it cannot be provided
     * @throws WTException as thrown by the underlying API
     * @see #getUfidOfObject(Federatable)
     * @see #getBirthUfidsOfObjects(WTCollection)      
     */	
	public static String getBirthUfidOfObject(Federatable fObj)
	        throws WTException
	{
		String result = null;
		
        if (isCollaborationIntent())
        	result = getUfidOfObject(fObj);
        else
        {
            try
            {
            	// Any failure on this path is logged and leaves the result null.
            	Ufid ufid = FederatableServerHelper.service.getUfid(fObj);
            	String ufidString = getUfidXmlImage(ufid);
        		result = IxbUfidHelper.getBirthUfidByLocalUfid(ufidString);
            }
            catch(Exception  e)
            {
                LogHelper.devExc(e, "getBirthUfidOfObject: obj=<" + fObj + ">");
            }
        }
		
		return result;		
	}

	
	
	/**
	 * Same as {@link #getBirthUfidOfObject(Federatable)} but for a collection of objects.
	 * Objects without a birth Ufid keep their local Ufid.
     * 
     * @param objectColl 	the collection of federatable objects for which birth ufid is requested
	 * @return map of objects to their ufid strings
     * @throws WTException as thrown by the underlying API
     * @see #getBirthUfidOfObject(Federatable)
     * @see #getUfidStrings(WTCollection, ExpImporter) 
     */	
	public static WTKeyedHashMap getBirthUfidsOfObjects(WTCollection objectColl)
	        throws WTException
	{
        WTKeyedHashMap resultMap = getUfidsOfObjectsMap(objectColl);
		
		if (! isCollaborationIntent())
		{
			boolean				excludeIrrelevantUfids = false;
			// false keeps all Ufids in the lookup.
			Map birthUfidStrings = IxbUfidHelper.getBirthUfidsByLocalUfids(resultMap.values(), excludeIrrelevantUfids);
			
			// When no birth Ufid is found, the map of local Ufids is returned unchanged.
			if (! birthUfidStrings.isEmpty())
			{
				WTKeyedHashMap resolvedUfidMap = new WTKeyedHashMap();
				// A new map is built instead of changing resultMap while iterating over it.
				for (Map.Entry entry : (Set<Map.Entry>) resultMap.entrySet())
				{
					String localUfid = (String) entry.getValue();
					
					String resultBirth = (String) birthUfidStrings.get(localUfid);
					// An object without a birth Ufid keeps its local one. For example, with A→L1
					// and B→L2 and only L1 mapped to B1, the result is A→B1 and B→L2.
					resolvedUfidMap.put(entry.getKey(), (resultBirth == null) ? localUfid : resultBirth);
				}
				
				resultMap = resolvedUfidMap;
			}
		}

		return resultMap;		
	}

	
    /**
     * Retrieves the {@link Ufid} associated with the given object as a {@code String}, taking the
     * archive/restore and collaboration context into consideration.
     * 
	 * @param fObj the federatable object
	 * @param importer exporter or importer needed to take the context into consideration
	 * @return the Ufid for the given object 
	 * @throws WTException as thrown by the underlying API
	 * @see #getUfidStrings(WTCollection, ExpImporter)
	 */	
    public static String getUfidString(Federatable fObj, ExpImporter importer)
    		throws WTException
    {
        String ufidAsString = null;
        
        Ufid ufId= null;
                        
        // The archive/restore context is checked before collaboration intent and takes precedence
        // over it.
        if (ArchiveHelper.isArchiveRestoreContext(importer))
        {
            // Archive restore looks objects up by their local Ufid, so the local Ufid is used here.
            ufidAsString = IxbHndCommonHelper.getUfidOfObject(fObj);
        }
        else if (isCollaborationIntent())
        	ufidAsString = getUfidOfObject(fObj);
        else
        	ufidAsString = getBirthUfidOfObject(fObj);
        
        return ufidAsString;
    }

	
    /**
     * Convenience method to retrieve ufid strings for a set of objects at once.  
     * 
	 * @param objects the federatable objects
	 * @param importer exporter or importer needed to take the context into consideration
     * @return map of objects (keys) with string identifiers (values)
     * @throws WTException as thrown by the underlying API
     * @see #getBirthUfidsOfObjects(WTCollection)      
     * @see #getUfidString(Federatable, ExpImporter)
     */
    public static WTKeyedHashMap getUfidStrings(WTCollection objects, ExpImporter importer)
    		throws WTException
    {
        WTKeyedHashMap result = null;
        if (ArchiveHelper.isArchiveRestoreContext(importer))
        	result = getUfidsOfObjectsMap(objects);
        else if (isCollaborationIntent())
        	result = getUfidsOfObjectsMap(objects);
        else
        	result = getBirthUfidsOfObjects(objects);
        
        return (result);
    }

    
    /**
     * Retrieves the owning {@link Repository} of the given object as a String.
     * <br>
     * When no owning repository is found the local repository is used.
     * 
     * @param ob the federatable object
     * @return the string representation of the owning repository of object, or null on failure
     * @throws WTException as thrown by the underlying API
     */
    public static String getOwningRepositoryOfObject(Federatable ob)
    		throws WTException
    {
        String result= null;
        
        try
        {
        	Repository owningRepository;
        	
        	// Without attached info, the owning repository is looked up on the server. Otherwise
        	// the one attached to the object, for example by setUfidForObject, is used.
        	if (ob.getFederatableInfo() == null)
        		owningRepository = FederatableServerHelper.getOwningRepository(ob);
        	else
                owningRepository = ob.getFederatableInfo().getOwningRepository();
            
            // Falls back to the local repository, so the result is null only when an exception was
            // logged.
            if (owningRepository== null)
            	owningRepository= FederatableServerHelper.getLocalRepository();
            
            result= getRepositoryXmlImage(owningRepository);
        	log("getOwningRepositoryOfObject ob=<" + ob + ">, OwningRepository=<" + result + ">");
        }
        catch(Exception e)
        {
            LogHelper.devExc(e, "getOwningRepositoryOfObjectString: ob=<" + ob + ">");
        }
        
        return (result);
    }

    
    /**
     * Returns the local repository as the last known repository for export as a {@code String}.
     * 
     * @param ob the federatable object
     * @return string representation of the local repository, or null on failure
     * @throws WTException as thrown by the underlying API
     */
    public static String getLastKnownRepositoryforExport(Federatable ob)
            throws WTException
    {
    	String result = null;
    	try
    	{
	    	// The object is used only for logging. The result is always the local repository.
	    	Repository lastKnownRepository = FederatableServerHelper.getLocalRepository();
	    	
	        result = getRepositoryXmlImage(lastKnownRepository);
			log("getLastKnownRepositoryOfObject ob=<" + ob + ">, LastKnownRepository=<" + result + ">");
    	}
    	catch(Exception e)
    	{
            LogHelper.devExc(e, "getLastKnownRepositoryOfObject: ob=<" + ob + ">");
    	}
		
        return (result);
    }


	/**
	 * Adds the master Ufid and, in collaboration intent, the owning and last known repository to the export.
     * 
     * @param object Mastered type model object to export
     * @param ixbImageMasterObject the <code>IxbElement</code> to add the values to
     * @param exporter exporter needed to take the context into consideration
     * @throws WTException if the object is not federatable or as thrown by the underlying API
	 * @see #getUfidString(Federatable, ExpImporter)
	 * @see #getOwningRepositoryOfObject(Federatable)
     */
	public static void addMasterUfidInfoToExport(Mastered object,
	                                             IxbElement       ixbImageMasterObject,
	                                             Exporter         exporter)
	        throws WTException
    {
        // Mastered does not imply Federatable, so a non-federatable master fails the export with
        // an exception.
        if (object instanceof Federatable)
        {
        	Federatable federatable = (Federatable)object;
	    	ixbImageMasterObject.addValue("masterUfid", getUfidString(federatable, exporter));

	    	// Collaboration intent is read from the exporter's context data here. getUfidString
	    	// reads it from the method context instead.
	    	if (isCollaborationIntent(exporter))
	    	{
	            String ownRepo	= getOwningRepositoryOfObject(federatable);
	            String lastKnown = getLastKnownRepositoryforExport(federatable);

	            ixbImageMasterObject.addValue("ObjectID/FederationInfo/masterRepositoryInfo/owningRepository",  ownRepo);
	            ixbImageMasterObject.addValue("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository", lastKnown);
	    	}
        }
        else
        {
        	log("addMasterUfidInfoToExport ob=<" + object + ">, " + "object_not_federatable");
        	throw new WTException("Object is not an Instance of Federatable");
        }
    }


	/**
	 * Provides the object for given Ufid.
     * 
	 * @param ufidAsString The Ufid as string representation.
	 * @param doIgnoreNotFound not used
	 * @return the object related to given Ufid
	 * @throws WTException as thrown by the underlying API
     * @see #getObjectOfUfidString(String, Importer, WTContainerRef)
	 */	 
	public static Federatable getObjectOfUfid(String  ufidAsString,
	                                          boolean doIgnoreNotFound)
	        throws WTException
	{
		// doIgnoreNotFound is ignored; the result is that of the one-argument overload.
		return getObjectOfUfid (ufidAsString);
	}


	/**
	 * For import mode: Provides the object for given birth Ufid.
     * 
	 * @param birthUfid the birth Ufid of an object given as string. 
	 * @param containerRef container ref to drive the search for object correspondingly.
	 * @return the local object for the given birth Ufid
	 * @throws WTException as thrown by the underlying API
     * @see #getObjectOfUfidString(String, Importer, WTContainerRef)
     * @see #getObjectsOfBirthUfids(Collection, WTContainerRef) 
	 */	 
	public static Federatable getObjectOfBirthUfid(String birthUfid,
			                                       WTContainerRef containerRef)
	        throws WTException
	{
		return IxbUfidHelper.getObjectOfBirthUfid(birthUfid, containerRef);
	}

	
	/**
	 * For import mode: Provides the objects for given birth Ufids.
     * 
	 * @param birthUfids the birth ufids given as strings. 
	 * @param containerRef container ref to drive the search for object correspondingly.
	 * @return Map of objects keyed with corresponding birth ufid 
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #getObjectOfBirthUfid(String, WTContainerRef)
	 */	 
	public static Map<String, Federatable> getObjectsOfBirthUfids(Collection<String> birthUfids,
																  WTContainerRef containerRef)
	        throws WTException
	{
		return IxbUfidHelper.getObjectsOfBirthUfids(birthUfids, containerRef);
	}

	
	/**
	 * For import mode: Provides the object for given Ufid string, taking the archive/restore context into consideration.
     * 
	 * @param ufidAsString The Ufid as string representation. 
	 * @param importer importer needed take the context into consideration.
	 * @param containerRef container ref where to search for object by birth Ufid
	 * @return the object related to given Ufid
     * @throws WTException as thrown by the underlying API
     * @see #getObjectsOfUfidStrings(Collection, Importer, WTContainerRef)
     * @see #getObjectOfBirthUfid(String, WTContainerRef)
	 */	 
	public static Federatable getObjectOfUfidString(String ufidAsString,
	                                                Importer importer,
	                                                WTContainerRef containerRef)
	        throws WTException
	{
		Federatable result= null;
		
        // In archive/restore the string is looked up as a Ufid directly. Otherwise it is treated
        // as a birth Ufid and searched in containerRef.
        if (ArchiveHelper.isArchiveRestoreContext(importer))
			result = getObjectOfUfid(ufidAsString);
		else
			result =  getObjectOfBirthUfid(ufidAsString, containerRef);
		
		return result;
	}

    
    /**
     * Same as {@link #getObjectOfUfidString(String, Importer, WTContainerRef)} but for multiple ufids at once.  
     * 
     * @param ufidStrings 	string representations of ufids for which the according objects should get retrieved.
     * @param importer 		importer needed to take the context into consideration.
     * @param containerRef 	container ref where to search for objects by birth Ufid
     * @return Map with ufid strings as keys and according objects as values
     * @throws WTException on any problem
     * @see #getObjectOfUfidString(String, Importer, WTContainerRef)
     * @see #getObjectsOfBirthUfids(Collection, WTContainerRef)
	 */
    public static Map<String, Federatable> getObjectsOfUfidStrings(Collection<String> ufidStrings,
    															   Importer           importer,
    															   WTContainerRef	  containerRef)
    		throws WTException
    {
        try ( ProfilePoint profAction = ProfilePoint.profileAction("ProfAction_IxbHndHelper_getObjectsOfUfidStrings") )
        {
        	Map<String, Federatable> result = null;
        	
			// Same rule as getObjectOfUfidString, applied to the whole collection in one call.
			if (ArchiveHelper.isArchiveRestoreContext(importer))
	            result = getObjectsOfUfids(ufidStrings);
			else
				result = getObjectsOfBirthUfids(ufidStrings, containerRef);
			
			return result;
		}	            
    }


	/**
	 * In collaboration intent attaches the given ufid and repositories to the object, unless the ufid
	 * belongs to the local repository and the object is already persistent.
     * 
	 * @param fObj the federatable object
	 * @param ufid A string with the Ufid
	 * @param ownerRepository the owning repository
	 * @param lastKnownRepository the last known repository
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #storeObjectsUfid(Federatable)
	 */		
	public static void setUfidForObject(Federatable fObj,
                                        String      ufid,
                                        Repository  ownerRepository,
                                        Repository  lastKnownRepository)
	        throws WTException
	{
		log("setUfidForObject ob=<" + fObj + ">, ufid=<" + ufid + ">");
		
		if (isCollaborationIntent())
		{
			try
			{
				Ufid ufidObj = getUfidOfUfidXmlImage(ufid);
				
				// An object that is already persistent keeps its identity when the incoming Ufid
				// belongs to the local repository. Only foreign Ufids, or objects not yet
				// persisted, get the new info.
				if ( (FederatableServerHelper.isLocalRepository(ufidObj)) && (PersistenceHelper.isPersistent(fObj)) )
					log("Did not store ufid because it is for local repository");
				else
				{
					// Any existing FederatableInfo is replaced rather than updated, so earlier
					// values on the object are discarded.
					fObj.setFederatableInfo(new FederatableInfo());
    				fObj.getFederatableInfo().setUfid(ufidObj);		
    				fObj.getFederatableInfo().setOwningRepository(ownerRepository);
    				fObj.getFederatableInfo().setLastKnownRepository(lastKnownRepository);
				}
			}
	        catch(Exception e)
	        {
	            // A failure, such as an unparsable Ufid image, is only logged. The object may then
	            // keep partly set info.
	            LogHelper.devExc(e, "setUfidForObject: ob=<" + fObj + ">, ufidXmlImage=<" + ufid + '>');
	        }
		}
	}


	/**
	 * Stores the ufid attached to the object's federatable info.
     * 
	 * @param fObj the federatable object
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #storeObjectsUfid(Collection)
	 */		
	public static void storeObjectsUfid(Federatable fObj)
	        throws WTException
	{
		if (fObj != null)
		{
			log("storeObjectsUfid ob=<" + fObj + ">");
			
			try
			{
				if (fObj.getFederatableInfo() != null)
				{
       				Ufid ufidValue = fObj.getFederatableInfo().getUfid();
       				if (ufidValue != null)
       				{
           				// The Ufid is taken off the federatable info and handed to the service
           				// explicitly. If the store fails, the exception is only logged and the
           				// info no longer carries the Ufid.
           				fObj.getFederatableInfo().setUfid(null);
           				FederatableServerHelper.service.assignAndStoreUfid(fObj, ufidValue);
       				}
       			}
			}
	        catch(Exception e)
	        {
	            LogHelper.devExc(e, "storeObjectsUfid: ob=<" + fObj + ">");
	        }		
		}
	}

	
	/**
	 * As {@link #storeObjectsUfid(Federatable)} - but for a collection 
     * 
	 * @param objects the objects whose attached ufids are stored; non-federatable objects are skipped
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #storeObjectsUfid(Federatable)
	 */		
	public static void storeObjectsUfid(Collection objects) 
	        throws WTException
	{
		try
		{
			WTKeyedHashMap ufidMap = new WTKeyedHashMap();

			// A null collection is not caught here and fails before anything is stored.
			for (Object ob : objects)
			{
                log("storeObjectsUfid ob=<" + ob + ">");

				if (ob instanceof Federatable)
				{
					Federatable fObj = (Federatable) ob;
					if (fObj.getFederatableInfo() != null)
					{
      					Ufid ufidValue = fObj.getFederatableInfo().getUfid();
      					if (ufidValue != null)
      					{
      		    			// The Ufid is detached before being queued, so every object in the map
      		    			// has an empty Ufid slot when assignAndStoreUfid runs. Objects without
      		    			// info or without a Ufid are left out.
      		    			fObj.getFederatableInfo().setUfid(null);
      		    			ufidMap.put(fObj, ufidValue);
      					}
      				}
				}
			}
			
			// This runs even when no object carried a Ufid, passing an empty map. Unlike the
			// single-object overload, failures are rethrown to the caller.
			FederatableServerHelper.service.assignAndStoreUfid(ufidMap);	
		}
	    catch (WTException e)
	    {
            LogHelper.devExc(e, "storeObjectsUfid: objects=<" + objects + ">");
	    	throw e;
	    }
	    catch (WTPropertyVetoException e)
	    {
            LogHelper.devExc(e, "storeObjectsUfid: objects=<" + objects + ">");
	        throw new WTException(e);
	    }
	}

	
	/**
	 * In collaboration intent stores the object's attached ufid, unless importing into a workspace an object
	 * supported there; otherwise stores a mapping from the object's ufid to the given birth ufid.
     * 
	 * @param fObj the federatable object
	 * @param birthUfid the birth ufid to map to
	 * @param box the container id to store the mapping for
	 * 
	 * @throws WTException as thrown by the underlying API
     * @see #setUfidForObject(Federatable, String, Repository, Repository)
	 */		
	public static void storeObjectsBirthUfid(Federatable fObj, 
                                             String      birthUfid,
                                             String      box)
	        throws WTException
	{
		if (isCollaborationIntent())
		{
			// In collaboration intent, an object supported in a workspace is not stored when
			// importing into a workspace. Every other case stores the attached Ufid.
			if ( (! isImportInWorkspace()) || (! isSupportedInWorkspace(fObj)) )
				storeObjectsUfid(fObj);
		}
		else
		{
			// Outside collaboration intent, nothing is attached to the object. A mapping from its
			// local Ufid image to the birth Ufid is stored for the container id in box.
			Ufid ufid = FederatableServerHelper.service.getUfid(fObj);
			String key = getUfidXmlImage(ufid);
			IxbUfidHelper.storeNewUfidMapping(key, birthUfid, box);
		}
	}


	/**
	 * As {@link #storeObjectsBirthUfid(Federatable, String, String)} but for all objects that are keys in the given map.
	 * 
	 * @param ufids			A map containing the federatable objects as keys and their birth ufid info as values
	 * @throws WTException 	as thrown by the underlying API
	 */		
	public static void storeObjectsBirthUfid(Map<Federatable, IxbUfidHelper.BirthUfidInfo> ufids) 
	        throws WTException
	{
		if (isCollaborationIntent())
		{
			Collection<Federatable> objects = ufids.keySet();
			if (isImportInWorkspace())
			{
				// Only objects not supported in a workspace are stored when importing into a
				// workspace.
				ArrayList<Federatable> filtered = new ArrayList<Federatable>();

				for (Federatable ob : objects)
				{
					if (! isSupportedInWorkspace(ob))
						filtered.add(ob);
				}
				
				storeObjectsUfid(filtered);
			}
			else
				storeObjectsUfid(objects);
		}
		else
		{
			WTHashSet objectsSet = new WTHashSet(ufids.keySet());
			Map<String, IxbUfidHelper.BirthUfidInfo> keyedUfids = new HashMap<String, IxbUfidHelper.BirthUfidInfo>();
			
			for (Map.Entry entry : (Set<Map.Entry>) FederatableServerHelper.service.getUfids(objectsSet).entrySet())
			{
				// The service returns references. The resolved object must equal a key of ufids,
				// otherwise the entry's value is null.
				Federatable object = (Federatable)((WTReference)entry.getKey()).getObject();
				Ufid ufid = (Ufid)entry.getValue();
				String key = getUfidXmlImage(ufid);
				// The key is the local Ufid image and the value is the caller's birth Ufid info.
				keyedUfids.put(key, ufids.get(object));			
			}

			IxbUfidHelper.storeNewUfidMapping(keyedUfids);
		}
	}


	/**
	 * Stores the master ufid found in the given element for the object.
	 * <ul>
	 * <li>In collaboration intent the ufid and repositories are attached to the object and stored.
	 * <li>Otherwise a birth ufid mapping is stored for the container of the element.
	 * </ul>
	 * 
	 * @param obj			The object, i.e. <code>Federatable</code>
	 * @param root			The element holding the master ufid
	 * @param importer		The importer
	 * 
	 * @throws WTException 	as thrown by the underlying API
	 */		
	public static void storeObjectsBirthUfidForMaster(Object obj, IxbElement root, Importer importer) 
	        throws WTException
	{
		String ufidString = root.getValue("masterUfid");
		
		if (isCollaborationIntent(importer))
		{
			Federatable fObj = (Federatable)obj;
			// Attach only if the object has no info at all, or if it has info without a Ufid and
			// the element supplies one. storeObjectsUfid then runs either way, so a Ufid attached
			// earlier is stored as well.
			if ( (fObj.getFederatableInfo() == null) || 
				 ( (fObj.getFederatableInfo() != null) && (fObj.getFederatableInfo().getUfid() == null) && (ufidString != null) ) )
			{
        		setUfidForObject(fObj, ufidString, 
        						 getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/owningRepository")), 
        				         getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository")));
			}
			
        	storeObjectsUfid(fObj);
		}
		else
		{
			if (ufidString != null)
	        {
				WTContainerRef boxRef = getContainerRefFromImporter(root, importer);			
					
                String box = getContainerId(boxRef);

                storeObjectsBirthUfid((Federatable)obj, ufidString, box);
	        }
		}
	}

	
	/**
	 * As {@link #storeObjectsBirthUfidForMaster(Object, IxbElement, Importer)} but for lists of objects and
	 * their elements at matching positions.
	 * 
	 * @param objs			The objects, i.e. <code>Federatable</code>
	 * @param ixbElements	The elements holding the master ufids
	 * @param importer		The importer
	 * 
	 * @throws WTException 	as thrown by the underlying API
	 */		
	public static void storeObjectsBirthUfidForMaster(List<Mastered> objs, List<IxbElement> ixbElements, Importer importer) 
	        throws WTException
	{
		if (isCollaborationIntent(importer))
		{
	        // objs and ixbElements are paired by index, so ixbElements must hold at least
	        // objs.size() entries.
	        for(int i=0; i< objs.size(); i++)
	        {
	        	IxbElement root = ixbElements.get(i);
	        	String ufidString = root.getValue("masterUfid");

	        	Federatable fObj = (Federatable)objs.get(i);

        		// Unlike the single-object overload, a missing masterUfid always skips attaching,
        		// even when the object has no info.
        		if ( (fObj.getFederatableInfo() == null) || 
  				     ( (fObj.getFederatableInfo() != null) && (fObj.getFederatableInfo().getUfid() == null) ) )
        		{
        			if (ufidString != null)
        			{
        				setUfidForObject(fObj, ufidString, 
        				                 getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/owningRepository")), 
        				                 getRepositoryOfRepositoryXmlImage(root.getValue("ObjectID/FederationInfo/masterRepositoryInfo/lastKnownRepository")));
        			}
        		}
	        }
			// The whole list is stored in one call, and failures propagate. In the single-object
			// overload they are only logged.
			storeObjectsUfid(objs);
		}
		else
		{
			// Objects whose element has no masterUfid get no entry here, so no mapping is stored
			// for them.
			Map<Federatable, IxbUfidHelper.BirthUfidInfo> bufs = new HashMap<Federatable, IxbUfidHelper.BirthUfidInfo>(); 
	        for(int i=0; i< objs.size(); i++)
	        {
	        	IxbElement root = ixbElements.get(i);
	        	String ufidString = root.getValue("masterUfid");
	    		if (ufidString!=null)
	            {
	    			WTContainerRef boxRef = getContainerRefFromImporter(root, importer);
	        		IxbUfidHelper.BirthUfidInfo info = new IxbUfidHelper.BirthUfidInfo();
	        		info.birthUfid = ufidString;
	        		info.containerId = getContainerId(boxRef);
	        		bufs.put((Federatable) objs.get(i), info);
	            }
	        }
	        storeObjectsBirthUfid(bufs);
		}
		
	}

	
	/**
	 * Returns whether the context is in the collaboration intent federation context.
     * 
	 * @param context the exporter or importer
	 * @return True if the context intent is collaboration 
	 * @throws WTException as thrown by the underlying API
	 */
	public static boolean isCollaborationIntent(ExpImporter context)
			throws WTException
	{
		return context.getContextData().isInFederationContext(FederationContextType.COLLABORATION_INTENT);
	}

	
	/**
	 * This form reads the flag from the current method context rather than from an importer or
	 * exporter.
	 */
	private static boolean isCollaborationIntent()
	{
		boolean result = false;
		
		String coll = (String)MethodContext.getContext().get("COLLABORATION_INTENT");
		// The method-context value must be exactly the String "COLLABORATION_INTENT". Any other
		// value, or none, means false.
		if ( (coll != null) && (coll.equals("COLLABORATION_INTENT")) )
				result = true;
		
		return result;
	}


	private static boolean isImportInWorkspace()
	{
		boolean result = false;
		
		Boolean inWorkspace = (Boolean)MethodContext.getContext().get("IMPORT_IN_WORKSPACE");
		// The null check comes before unboxing, so a missing entry means false.
		if ( (inWorkspace != null) && (inWorkspace))
				result = true;
		
		return result;
	}


	/**
	 * Returns whether the object's class is one of the classes allowed in a workspace.
     * 
	 * @param obj the object to check
	 * @return True if the object is assignable to a class allowed in workspace
	 */
	public static boolean isSupportedInWorkspace(Object obj)
	{
		boolean result = false;
		
		// The loop does not stop at the first match; the result is true if any allowed class is
		// assignable. A null obj throws.
		for (Class clazz : EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE)
		{
			if (clazz.isAssignableFrom(obj.getClass()))
				result = true;		
		}
		
		return result;
	}


    /**
     * Parses a repository XML image of the form {@code config|repository} into a {@link Repository}.
     * 
     * @param repoXmlImage input value representing the repository
     * @return the repository, or null for empty input or on failure 
     * @throws WTException as thrown by the underlying API
     * @see #getRepositoryOfString(String, String)
     */
	public static Repository getRepositoryOfRepositoryXmlImage(String repoXmlImage)
	        throws WTException
	{
		Repository result = null;
		
        // Null or empty input returns null without logging.
        if ((repoXmlImage != null) && (repoXmlImage.length() > 0))
        {
        	try
        	{
        		// The string is split at the first '|', and pos > 0 requires a non-empty config
        		// part. For example, "c|r|x" gives config "c" and repo "r|x".
        		int pos = repoXmlImage.indexOf('|');
        		LogHelper.assertValue(pos > 0);
        		
	            String config	= repoXmlImage.substring(0, pos);
	            String repo		= repoXmlImage.substring(pos + 1);
	            
	            config = setGuidPrefix(config);
	            
	        	result = getRepositoryOfString(config, repo);
			}
	        catch(Exception e)
	        {
	            LogHelper.devExc(e, "getUfidOfUfidXmlImage: ufid=<" + repoXmlImage + ">");
	        } 
        }

        return (result);
	}

	
	public static String getContainerId(WTContainerRef containerRef)
	{
		String result = null;
		
		// A null container ref gives a null id. Otherwise the id is the container's object
		// identifier as a string.
		if (containerRef != null)
			result = containerRef.getContainer().getPersistInfo().getObjectIdentifier().toString();
		
		return result;
	}

	
	/**
	 * As {@link #getRegistryDirectoryContentAsString} but returns an inputstream instead of String.
     * 
     * @param dirName the simple name of the registry directory
     * @param fileName the name of the file
	 * @return the file as inputstream, or null on failure
	 * @throws WTException as thrown by the underlying API
	 */	
	public static InputStream getRegistryDirectoryContentAsInputStream(String dirName, String fileName)
	        throws WTException
	{
		InputStream result = null;
		
		try
        {
			String content = getRegistryDirectoryContentAsString(dirName, fileName);
			// The content is encoded as ISO-8859-1, so readers of the stream must decode it with
			// the same charset.
			result = IXBHelper.stringToInputStream(content, "ISO-8859-1");
		}
		catch(Exception  e)
		{
            LogHelper.devExc(e, "getRegistryDirectoryContentAsInputStream dirName=" + dirName + ", extension=" + fileName);
		}	            
		
		return result;        
	}



	// Builds one text from the files in dirName whose names end with fileNameSuffix. The file
	// whose name starts with "main" is the frame, and the other files are joined in the order
	// File.list returns them, which is not sorted. If several files start with "main", the last
	// one listed wins.
	public static String getRegistryDirectoryContentAsString(String dirName, String fileNameSuffix) throws WTException
	{
		String res="";
		String indexBegContent = null;
		int indexBody, lengthBody=("BODY").length();
		try {
			String fileName;
			String[] list = getListOfFilesInDir(dirName);

			// If the directory does not exist, list is null and list.length throws. The catch
			// below then makes the method return null.
			for(int i=0; i<list.length; i++) {
				String content="";
				fileName = list[i];
				if( verifiesFileNameExtension(fileName, fileNameSuffix) ) {
					String fileContentAsString = getFileContentAsString(fileName, dirName);
					content = fileContentAsString;

					if(fileName.startsWith("main")) 
						indexBegContent=content;
					else
						res += content;
				}
			}
			// Without a "main" file, indexBegContent stays null, so no joined content is returned.
			LogHelper.assertValue(indexBegContent!=null);
			// the other files' content replaces the BODY marker of the main file
			indexBody = indexBegContent.indexOf("BODY");
			String beforeBody=null,afterBody=null;

			// Only the first BODY is replaced. Each line carries the "\n" added when the file was
			// read. For example, a main file "<a>BODY</a>" with others "x" and "y" gives
			// "<a>x\ny\n</a>\n". If there is no BODY, res keeps only the other files and the main
			// file's text is dropped.
			if(indexBody >= 0) {
				beforeBody=indexBegContent.substring(0, indexBody);
				afterBody=indexBegContent.substring(indexBody+lengthBody);
				res=beforeBody+res+afterBody;
			}

		} catch(Exception e) {
			LogHelper.devExc(e, "getDirectoryContent dirName=<"+dirName+">");
			res = null;
		}
		return res;
	}


	public static String[] getListOfFilesInDir(String path) throws WTException
	{
		String[] res;
		try {
			File dir = new File(path);
			res = dir.list();
		} catch(Exception e) {
			LogHelper.devExc(e, "getListOfFilesInDir path=<"+path+">");
			res = null;
		}
		return res;
	}


	// Reads with the platform default charset and ends every line, including the last, with "\n",
	// so CRLF files come back with LF. Returns null on any read failure.
	private static String getFileContentAsString(String fileName, String path) throws WTException{
		String res;
		InputStream inp = null;
		BufferedReader bufReader;
		StringWriter output;
		try {
			File srcFile = new File(path,fileName);
			inp = new FileInputStream(srcFile);
			bufReader = new BufferedReader(new InputStreamReader(inp));
			output = new StringWriter();
			while (true) {
				String line = bufReader.readLine();
				if(line == null)
					break;
				output.write(line+"\n");
			}
			inp.close();
			bufReader.close();
			res = output.toString();
		} catch(Exception e) {
			LogHelper.devExc(e, "getFileContentAsString fn=<"+fileName+">,path=<"+path+">");
			res=null;
		} finally {
			if (inp != null) {
				try {
					inp.close();
				} catch (IOException ignored) {
				}
			}
		}
		return res;
	}



	/**
	 * Get WTObject by provided attr. and val.
	 * @param ClCn WTObject type
	 * @param attrName Name of the attribute
	 * @param attrVal Value of the attribute
	 * @exception wt.util.WTException
	 */
	public static WTObject getWTObject(Class ClCn, String attrName, String attrVal) throws WTException {
		// Returns the first match only, or null on no match or any error. The printed stack trace
		// shows who still calls this.
		WTObject res = null;
		try {
			QuerySpec qs = new QuerySpec(ClCn);
			qs.appendWhere(new SearchCondition(ClCn, attrName, "=", attrVal, false));
			LOGGER.info("GETWTOBJECT SHOULD NOT BE CALLED ANYMORE! CONVERT TO 7.0");
			new WTException().printStackTrace();
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (WTObject)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "getIteratedObjectOfNumber: "+attrName+" = <"+attrVal+">");
		}
		return res;
	}




	// Null gives null. An Iterated gives its master, and anything else must already be Mastered or
	// the cast throws.
	public static Mastered makeSureItIsMaster(Persistable ob) {
		Mastered res = null;
		if(ob!=null) {
			if(ob instanceof Iterated) {
				res = ((Iterated)ob).getMaster();
			} else {
				res = (Mastered)ob;
			}
		}
		return res;
	}



	public static InputStream getSetupFileInputStream(String propKey, String suffix, String fileNameExtension) throws WTException, FileNotFoundException
	{
		InputStream res=null;
		String fileName = getSetupFileName(propKey, suffix);
		log("XML File name :"+fileName);
		try {
			res = getRegistryDirectoryContentAsInputStream(fileName, fileNameExtension);			
		} catch(Exception e) {
			// On failure, logs user error "13" for the file and returns null instead of throwing.
			LogHelper.userError("13", fileName);
		}
		return res;
	}



	// If the property is not set, the default path is
	// <wt.codebase.location>/registry/ixb/<fileName0>. Returns null on failure.
	public static String getSetupFileName(String propertyNeme, String fileName0) throws WTException
	{
		String res;
		try {
			String codeBase = WTProperties.getLocalProperties().getProperty("wt.codebase.location");
			String subPath = "registry" + File.separator + "ixb" + File.separator + fileName0;
			String defVal = codeBase + File.separator + subPath;
			res = getIxbProperty(propertyNeme, defVal);
		} catch(Exception e) {
			LogHelper.devExc(e, "getSetupFileName propertyName="+propertyNeme);
			res = null;
		}
		return res;
	}



	public static Persistable getObjectOfObjId(String objId) throws WTException {
		return getObjectOfObjId(getObjectIdentifierOfString(objId));
	}

	public static Persistable getObjectOfObjId(ObjectIdentifier objId) throws WTException {
		Persistable res=null;
		try {
			// Loading the class first makes an unknown class name fail here, so the method returns
			// null. A null objId, as produced by a failed parse, also ends in null.
			Class cl = Class.forName(objId.getClassname());
			try {
				res = PersistenceHelper.manager.refresh(objId);
			} catch(ObjectNoLongerExistsException e) {
				res=null; 
			}

		} catch(Exception e) {
			LogHelper.devExc(e, "getObjectOfObjId: objId="+objId);
			res=null;
		}
		return res;
	}



	// Delegates to the local-id attribute handler registered on the importer. Failures are logged,
	// not rethrown.
	public static void rememberNewObjectInfoForOldObjectId(Persistable newOb, boolean objectIsReallyNew, String oldObjectId, Importer owner) throws WTException
	{
		log("rememberNewLocalIdForOldObjectId: newOb=" + newOb + ", objectIsReallyNew=" + objectIsReallyNew + ", oldObjectId=" + oldObjectId);
		try {
				ExpImpForLocalIdAttr expImpForLocalIdAttrForCat = (ExpImpForLocalIdAttr)owner.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
				expImpForLocalIdAttrForCat.rememberNewObjectInfoForOldObjectId(newOb, objectIsReallyNew, oldObjectId, owner);
		} catch(Exception e) {
			LogHelper.devExc(e, "rememberNewLocalIdForOldObjectId: newOb=" + newOb + ", objectIsReallyNew=" + objectIsReallyNew + ", oldObjectId=" + oldObjectId);
		}
	}

	// Has no catch, so handler exceptions reach the caller. The result may be null when the id is
	// unknown.
	public static Boolean getObjectIsNewByOldObjectId(String objId, Importer owner) throws WTException
	{
		ExpImpForLocalIdAttr expImpForLocalIdAttrForCat = (ExpImpForLocalIdAttr)owner.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
		Boolean res = expImpForLocalIdAttrForCat.getObjectIsNewByOldObjectId(objId, owner);
		return res;
	}

	public static Persistable getNewObjectByOldObjectId(String objId, Importer owner) throws WTException
	{
		Persistable res = null;
		try {
			ExpImpForLocalIdAttr expImpForLocalIdAttrForCat = (ExpImpForLocalIdAttr)owner.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
			res = expImpForLocalIdAttrForCat.getNewObjectByOldObjectId(objId, owner);
		} catch(Exception unknown) {
			LogHelper.devExc(unknown, "getNewLocalIdByOldLocalId: unable to find NewLocalId by OldLocalId = <"+objId+">");
		}
		return res;
	}


	/**
	 * ObjectIdentifier Of String. Returns ObjectIdentifier
	 * @param objectId The objId
	 * @exception wt.util.WTException
	 */
	@Deprecated
	public static ObjectIdentifier ObjectIdentifierOfString(String objectId) throws WTException {
		return getObjectIdentifierOfString(objectId);
	}

	/**
	 * ObjectIdentifier Of String. Returns ObjectIdentifier
	 * @param objectId The objId
	 * @exception wt.util.WTException
	 */
	public static ObjectIdentifier getObjectIdentifierOfString(String objectId) throws WTException {
		ObjectIdentifier res = null;
		try {
			// Expects "className:number" and splits at the last colon, so "wt.folder.Folder:1234"
			// gives class wt.folder.Folder and id 1234. With no colon, or a non-numeric id or an
			// unknown class, the method returns null.
			int index = objectId.lastIndexOf(':');
			String className = objectId.substring(0, index);
			String oid = objectId.substring(index+1);
			long id = Long.parseLong(oid);
			Class cl = Class.forName(className);
			res = ObjectIdentifier.newObjectIdentifier(cl, id);
		} catch(Exception e) {
			LogHelper.devExc(e, "Can not convert objId <"+objectId+"> into ObjectIdentifier");
			res = null;
		}
		return res;
	}


	/**
	 * Get WTObject reference by OldId. Returns WTObject
	 * @param oldId The identifier
	 * @exception wt.util.WTException
	 */
	public static WTObject getWTObjectectOfOldId(String oldId, Importer owner) throws WTException {
		// Returns null both when the old id was not imported and when the object is not a
		// WTObject.
		WTObject res = null;
		try {
			Persistable ob = getNewObjectByOldObjectId(oldId, owner);
			if(ob == null)
				LogHelper.devError("There is no imported object with original identifier "+oldId); 
		
			else res = (WTObject)ob;

		} catch(Exception e) {
			LogHelper.devExc(e, "oldId="+oldId);
		}
		return res;
	}


	/**
	 * Get Mastered Object by provided attr. and val.
	 * @param cl WTObject type
	 * @param attrName Name of the attribute
	 * @param attrVal Value of the attribute
	 * @exception wt.util.WTException
	 */
	public static Mastered getMasterObject(Class cl, String attrName, String attrVal) throws WTException {
		// Unlike its neighbours, this method lets query exceptions reach the caller. Only the
		// first match is returned.
		Mastered res = null;
		LOGGER.info("Attepmting a non-container aware query! Please convert to 7.0!!!");
		QuerySpec qs = new QuerySpec(cl);
		qs.appendWhere(new SearchCondition(cl, attrName, "=", attrVal, false));
		QueryResult qrIt = PersistenceHelper.manager.find(qs); 
		if ( qrIt.hasMoreElements() )
			res = (Mastered)qrIt.nextElement();
		return res;
	}

 

	/**
	 * Get Iterated object by provided attrName and attrValue.
	 * @param clCn The iterated object class
	 * @param attrName Name of the attribute
	 * @param attrVal Value of the attribute
	 * @exception wt.util.WTException
	 */
	@Deprecated
	public static Iterated getIteratedObject(Class clCn, String attrName, String attrVal) throws WTException {
		Iterated res = null;
		try {
			QuerySpec qs = new QuerySpec(clCn);
			qs.appendWhere(new SearchCondition(clCn, attrName, "=", attrVal, false));
			LOGGER.info("A non-container aware method was called, convert to 7.0. See stack trace to fix your problem.");
			new WTException().printStackTrace();
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (Iterated)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "getIteratedObjectOfNumber: "+attrName+" = <"+attrVal+">");
		}
		return res;
	}






	// The container filter is added only for WTContained classes, and the organization filter only
	// for OrganizationOwnedVersion classes with a non-null org. The query has no ordering, so with
	// several matches the one returned is not fixed by the query.
	public static Iterated getIteratedObjectOfNumber(Class clCn, String attrName, String attrValue, 
			WTContainerRef ic, WTOrganization org) throws WTException{
		Iterated res = null;
		try {
			QuerySpec qs = new QuerySpec(clCn);
			qs.appendWhere(new SearchCondition(clCn, attrName, "=", attrValue, false));
			boolean searchInAdminDomainOnly = true;
			if(WTContained.class.isAssignableFrom(clCn)) {
				ContainerSpec cs = new ContainerSpec();
				cs.addSearchContainer(ic);
				cs.setFilterByNamespace(searchInAdminDomainOnly);
				qs.setAdvancedQueryEnabled(true);
				qs.appendAnd();
				// Index 0 ties the container condition to the first, and only, class in the
				// QuerySpec.
				qs.appendWhere(WTContainerHelper.getWhereContainerIn(cs, clCn),0);
			}
			if(OrganizationOwnedVersion.class.isAssignableFrom(clCn) && org!=null) {
				SearchCondition sc = new SearchCondition(clCn, "master>organizationReference.key.id", "=", 
						PersistenceHelper.getObjectIdentifier(org).getId());
				qs.appendAnd();
				qs.appendWhere(sc);
			}


			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (Iterated)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "getIteratedObjectOfNumber: "+attrName+" = <"+attrValue+">");
		}
		return res;
	}

 

	@Deprecated
	public static Persistable getObjectByObjectReferenceElement(IxbElement objectReferenceElement, Importer owner) throws WTException
	{
		List<IxbElement> list = new ArrayList<>();
		list.add(objectReferenceElement);
		Map<IxbElement, Persistable> map = getObjectByObjectReferenceElement(list, owner);
		// Returns null when the element cannot be resolved.
		return map!=null ? map.get(objectReferenceElement) : null;
	}


	// Each element is resolved through the importer's old-to-new id records, trying ufid, localId,
	// objectId and customId/number in that order. Elements that match none of these and have no
	// ufid are left out of the result.
	public static Map<IxbElement, Persistable> getObjectByObjectReferenceElement(List<IxbElement> objectReferenceElements, Importer owner) throws WTException
	{
		Map<IxbElement, Persistable> result = new HashMap<IxbElement, Persistable>();
		Map<WTContainerRef, List<String>> container2ufidList = new HashMap<WTContainerRef,List<String>>();
		Map<String, List<IxbElement>> ufidToObRefs = new HashMap<String, List<IxbElement>>();
		
		for(IxbElement element : objectReferenceElements) {
			Persistable res = getNewObjectByElementAndTag(element, "ufid", owner);
			if(res == null)
				res = getNewObjectByElementAndTag(element, "localId", owner);
			if(res == null)
				res = getNewObjectByElementAndTag(element, "objectId", owner);
			if(res == null)
				res = getNewObjectByElementAndTag(element, "customId/number", owner);
			
			if(res != null) {
				result.put(element, res);
				continue;
			}
				
			String ufid = element.getValue("ufid");
			if(ufid != null) {
				log("getObjectByObjectReferenceElement ufid="+ufid);
				// In an archive restore, each ufid is looked up directly. The result is stored
				// even when it is null.
				if(ArchiveHelper.isArchiveRestoreContext(owner)) {
					res = getObjectOfUfid(ufid);
					result.put(element, res);
				} else {
					// The container is chosen by later steps overriding earlier ones: the target
					// container, then the XML path (only when useContainerFromXML), then the
					// containerMapping entry, then getMappedContainer.
					WTContainerRef cont = owner.getTargetContainerRef();
					String containerPath = (String)element.getValue("objectContainerPath");
					if(containerPath != null) {
						if(owner.isUseContainerFromXML()) {
							WTContainerRef newContainer = owner.getContainerRefFromPath(containerPath);
							cont = newContainer;
						}

						Hashtable containerMapping = owner.getContainerMapping();
						if(containerMapping != null) {
							WTContainerRef newContainer = (WTContainerRef) containerMapping.get(containerPath);
							if(newContainer != null) 
								cont = newContainer;
						}
					} 
					WTContainerRef newCont = getMappedContainer(element, owner);
					if(newCont != null)
						cont = newCont;

					// Ufids are grouped per container so that each container needs one batch
					// lookup.
					List<String> ufidList = container2ufidList.get(cont);
					if(ufidList == null) {
						ufidList = new ArrayList<String>();
						container2ufidList.put(cont, ufidList);
					}
					ufidList.add(ufid);
					List<IxbElement> thisUfidObRefs = ufidToObRefs.get(ufid);
					if(thisUfidObRefs == null) {
						thisUfidObRefs = new ArrayList<IxbElement>();
						ufidToObRefs.put(ufid, thisUfidObRefs);
					}
					thisUfidObRefs.add(element);
				}
			}
		}

		Map<String,Object> ufid2object = new HashMap<String,Object>();
		for(Map.Entry<WTContainerRef, List<String>> entry : container2ufidList.entrySet()) {
			List<String> ufidList = entry.getValue();
			Map<String,?> obs;
			if(isCollaborationIntent())
				obs = getObjectsOfUfids(ufidList);
			else
				obs = getObjectsOfBirthUfids(ufidList, entry.getKey());
			// If the same ufid was queued under two containers, the object found last overwrites
			// the earlier one.
			ufid2object.putAll(obs);
		}
		// Elements whose ufid was not found in any lookup get no entry in the result.
		for(Map.Entry<String, Object> entry : ufid2object.entrySet()) {
			for(IxbElement element : ufidToObRefs.get(entry.getKey()))
				result.put(element, (Persistable) entry.getValue());	
		}

		return result;
	}




	// Uses the same tag order as the object lookup. An element unknown to this import counts as
	// not new.
	public static boolean getObjectIsNewByObjectReferenceElement(IxbElement objectRererenceElement, Importer owner) throws WTException
	{
		Boolean res = getObjectIsNewByElementAndTag(objectRererenceElement, "ufid", owner);
		if(res==null)
			res = getObjectIsNewByElementAndTag(objectRererenceElement, "localId", owner);
		if(res==null)
			res = getObjectIsNewByElementAndTag(objectRererenceElement, "objectId", owner);
		if(res==null)
			res = getObjectIsNewByElementAndTag(objectRererenceElement, "customId/number", owner);
		if(res==null) {
			log("getObjectIsNewByObjectReferenceElement could not find obRef in import process info!");
			res = Boolean.FALSE;
		}
		log("getObjectIsNewByObjectReferenceElement res="+res);
		return res;
	}


	private static Persistable getNewObjectByElementAndTag(IxbElement element, String id, Importer owner)throws WTException
	{
		Persistable res = null;
		String objectId = element.getValue(id);
		if(objectId!=null)
			res = getNewObjectByOldObjectId(objectId, owner);
		log("getNewObjectByElementAndTag tag="+id+", id="+objectId+", res="+res);
		return res;
	}

	private static Boolean getObjectIsNewByElementAndTag(IxbElement element, String id, Importer owner)throws WTException
	{
		Boolean res = null;
		String objectId = element.getValue(id);
		if(objectId!=null)
			res = getObjectIsNewByOldObjectId(objectId, owner);
		log("getObjectIsNewByElementAndTag tag="+id+", id="+objectId+", res="+res);
		return res;
	}


	/**
	 * No longer supported; always throws.
	 * @param cl Type of WTObject
	 * @param objectElement The IxbElement providing identifying ObjectIdentifiers
	 * @exception wt.util.WTException always
	 */
	@Deprecated
	public static Object findAlreadyImportedVersionedObject(Class cl, IxbElement objectElement) throws WTException {
		
		throw new WTException("DEPRECATED METHOD. Use findAlreadyImportedVersionedObject (Class cl, IxbElement fileXML, WTContainerRef cont)!!!");
	}


	/**
	 * Find the ObjectToObject link of type Class between two Persistables
	 * @param cl Name of the Class - should implement wt.fc.ObjectToObjectLink
	 * @param usedBy the RoleA of the link
	 * @param uses the RoleB of the link
	 * @exception wt.util.WTException
	 */
	public static ObjectToObjectLink findAlreadyImportedLink(Class cl, Persistable usedBy, Persistable uses) throws WTException {
		// A link matches only when both role keys equal the given objects' identifiers. The first
		// match is returned, and errors give null.
		log("findAlreadyImportedLink started...");
		log("   cl    ="+cl.getName()+"\n"
				+"   usedBy="+usedBy+"\n"
				+"   uses  ="+uses);
		ObjectToObjectLink res = null;
		try {
			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere(new SearchCondition(cl, "roleAObjectRef.key", "="
					, PersistenceHelper.getObjectIdentifier(usedBy)
					));
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(cl, "roleBObjectRef.key", "="
					, PersistenceHelper.getObjectIdentifier(uses)));
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() ) {
				log("  FOUND OLD LINK");
				res = (ObjectToObjectLink)qrIt.nextElement();
			} else {
				log("  NOT FOUND OLD LINK");
			}
		} catch(Exception e) {
			LogHelper.devExc(e, "findAlreadyImportedObject: uses=<"+uses+">, usedBy=<"+usedBy+">");
		}
		return res;
	}




	public static VersionToVersionLink findAlreadyImportedV2VLink(Class cl, WTObject from_orig, WTObject to_orig) throws WTException 
	{
		VersionToVersionLink res = null;
		Iterated from, to;
		// Matching is by branch id, so a link between any iterations of the two branches counts as
		// already imported.
		if( from_orig==null || to_orig==null )
			return null;
		try {
			// Objects that are not Iterated fail this cast. The catch then returns null.
			from = (Iterated)from_orig;
			to = (Iterated)to_orig;
			long fromBranchId = VersionControlHelper.getBranchIdentifier(from);
			long toBranchId = VersionControlHelper.getBranchIdentifier(to);

			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere(new SearchCondition(cl, "roleAObjectRef.key.branchId", "=", Long.valueOf(fromBranchId)));
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(cl, "roleBObjectRef.key.branchId", "=", Long.valueOf(toBranchId)));
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (VersionToVersionLink)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "findAlreadyImportedV2VLink: from=<"+from_orig+">, to=<"+to_orig+">");
		}
		return res;
	}


	/**
	 * Returns the folder at the given path, creating it in the container's default domain if it does not exist
	 * @param folderPath The folder path
	 * @param in The container
	 * @exception wt.util.WTException
	 */
	@Deprecated
	public static Folder getFolder(String folderPath, WTContainerRef in) throws WTException {
		LOGGER.info("getFolder(String folderPath, WTContainerRef cont) is DEPRECATED. See stacktrace to find the caller!!!");
		new WTException().printStackTrace();
		// Missing folders are created in the container's default domain.
		return getFolder(folderPath,in.getContainer().getDefaultDomainReference(),in);
	}


	public static Folder getFolder(String folderPath, AdminDomainRef adminDomainRef, WTContainerRef cont) throws WTException {
		Folder result = null;
		// An existing folder is reused as is, and adminDomainRef applies only to a newly created
		// folder.
		result = getExistingFolder(folderPath, cont);
		if(result!=null) 
			return result;
	
		return createFolder(folderPath, adminDomainRef, cont);
	}

	
	private synchronized static Folder createFolder(final String folderPath, final AdminDomainRef domain,
			final WTContainerRef cont) throws WTException
	{

		Folder folder;

		try
		{

			folder = getExistingFolder(folderPath, cont);

			if (null != folder)
			{	
				return folder;
			}

			LogHelper.userLog("folder_does_not_exist", folderPath);
			boolean createCabint = false;
			// A path with no '/' after the first character is a cabinet. "/Default" (index 0) and
			// "Default" (index -1) create cabinets; "/Default/Docs" (index 8) creates a subfolder
			// of "/Default".
			if (folderPath.lastIndexOf('/') <= 0)
				createCabint = true;

			if (createCabint)
			{
				log("getFolder 02a createCabint=<" + folderPath + ">");
				folder = runTask(new Callable<Folder>()
				{

					public Folder call() throws WTException
					{
						String fPath = folderPath;

						// folderPath must be non-empty here, since charAt(0) throws on an empty
						// string. A leading '/' is dropped, so "/Default" becomes cabinet name
						// "Default".
						if (fPath.charAt(0) == '/')
						{
							fPath = fPath.substring(1);
						}

						AdminDomainRef domainRef = domain;

						// The domain is used only for cabinets; subfolder creation takes just the
						// path and container.
						if (domainRef == null)
						{
							domainRef = cont.getContainer().getDefaultDomainReference();
							log("Null domain, using business domain" + domainRef.getName());
						}

						return FolderHelper.service.createCabinet(fPath, domainRef, "", cont);
					}

				});
				LogHelper.userLog("cabinet_created", folderPath);
				log("getFolder 03a cabinet has been created=<" + folder.getFolderPath() + ">");
			}
			else
			{
				log("getFolder 02 createSubFolder=<" + folderPath + ">");
				// The parent path, everything before the last '/', is passed to getFolder before
				// the child is created. For example, "/Default/A/B" gives "/Default/A".
				String super_folder = folderPath.substring(0, folderPath.lastIndexOf('/'));
				getFolder(super_folder, domain, cont);

				// The lock is taken only on the subfolder branch, after the parent has been
				// handled.
				folderCreationLock.lock();
				folder = runTask(new Callable<Folder>()
				{
					public Folder call() throws WTException
					{
						return FolderHelper.service.createSubFolder(folderPath, cont);
					}
				});
				LogHelper.userLog("folder_created", folderPath);
				log("getFolder 03 folder has been created=<" + folder.toString() + ">");

			}
		}
		finally
		{
			// The early return and the cabinet branch never lock, so the lock is released only if
			// this thread holds it.
			if(folderCreationLock.isHeldByCurrentThread()){
				folderCreationLock.unlock();
			}
		}
		return folder;
	}


	/**
	 * Runs the provided {@link Callable} task.
	 * 
	 * <br>
	 * If the current import context has an import executor, the task is
	 * executed by that executor. Otherwise it is executed on the calling thread.
	 * 
	 * 
	 * @param task the task to be executed.
	 * 
	 * @return the task execution result.
	 */
	public synchronized static <K> K runTask(Callable<K> task) throws WTException {

		try {
		    CommonAttributeCreationJob<K> job = new CommonAttributeCreationJob<K>(task);
		    ImportContext importContext = ImportContext.getImportContext();
		    if (null != importContext && null != importContext.getCurrentImportExceutor()) {
		        return importContext.getCurrentImportExceutor().executeTask(job);
		    } else {
		        return job.call();
		    }
		} catch(WTException e) {
		    throw e;
		} catch (Exception e) {
		    throw new WTException(e);
		}

	}


	private static Folder getExistingFolder(String folderPath, WTContainerRef container) throws WTException {
		Folder folder = null;

		try {
			folder = FolderHelper.service.getFolder(folderPath, container);
		} catch (FolderNotFoundException e) {
			log("Error finding folder [" + folderPath + "]. Creating folder in container " + container.getContainer().getName() + " !!!");
		}

		return folder;
	}


	/*
	 * Returns the Folder whose path is given as a parameter of the method.  Note, this
	 * method assumes that the user knows the container for the requested folder (it only
	 * looks for folders in the Classic context) and should only be used when the calling
	 * code is sure that the requested folder is under the Classic context. 
	 *
	 */
	public static Folder getFolder(String folderPath) throws WTException
	{
		Folder folder = null;
		LOGGER.info("getFolder(String folderPath) is DEPRECATED. See stacktrace to find the caller!!!");
		// The stack trace is printed on purpose so the caller of this deprecated method can be
		// found.
		new WTException().printStackTrace();
        // Always resolves against the Classic container and its default domain.
        WTContainerRef container = WTContainerHelper.service.getClassicRef();
        AdminDomainRef domain = container.getContainer().getDefaultDomainReference();

        folder = getFolder(folderPath, domain, container);

		return folder;
	}


	/**
	 * public method for use by other custom handlers
	 *
	 * @param name String name of property
	 * @return String value
	 * @exception WTException
	 */
	public static String getIxbProperty( String name )
		throws WTException
	{
		return getIxbProperty(name, null);
	}


	/**
	 * public method for use by other custom handlers
	 *
	 * @param name String name of property
	 * @param defalt boolean return value if no property
	 * @return boolean value
	 * @exception WTException
	 */
	public static boolean getIxbProperty( String name, boolean defalt )
		throws WTException
	{
		String res = getIxbProperty( name);
		boolean iRes = defalt;
		if ( res != null ) {
			// Only "true" in any case, with surrounding whitespace ignored, gives true. Any other
			// present value, such as "yes", gives false, not the default.
			iRes = "true".equalsIgnoreCase(res.trim());
		}
		log("getIxbProperty boolean res="+iRes);

		return iRes;
	}


	/**
	 * public method for use by other custom handlers
	 *
	 * @param name String name of property
	 * @param defalt int return value if no property
	 * @return int value
	 * @exception WTException
	 */
	public static int getIxbProperty( String name, int defalt )
		throws WTException
	{
		String res = getIxbProperty( name );
		int iRes = defalt;
		if ( res != null ) {
			// " 12 " gives 12. Text that is not an integer throws NumberFormatException, which is
			// unchecked and not a WTException.
			iRes = Integer.parseInt( res.trim() );
		}
		log("getIxbProperty boolean res="+iRes);
		return iRes;
	}


	/**
	 * Method for use by other custom handlers.
	 * Stores the given properties in the current context,
	 * where they stay until finishIxbLocalProperties() is called.
	 * Nothing is stored if props is null.
	 * @exception WTException
	 */
	public static void startIxbLocalProperties( Properties props )
		throws WTException
	{
		log("startIxbLocalProperties props="+props);

		try {
			// A null props leaves any previously stored properties in place. Failures are logged,
			// not thrown.
			if ( props != null ) {
				WTContext.getContext().put(ixbLocalPropertyKey,props);
			}
		} catch ( Exception e ) {
			LogHelper.devExc(e,"startIxbLocalProperties");
		}
	}


	/**
	 * Method for use by other custom handlers.
	 * Removes the local properties from the current context.
	 *
	 * @exception WTException
	 * @see #startIxbLocalProperties
	 */
	public static void finishIxbLocalProperties()
		throws WTException
	{
		log("finishIxbLocalProperties");
		try {
			WTContext.getContext().remove(ixbLocalPropertyKey);
		} catch ( Exception e ) {
			LogHelper.devExc(e,"finishIxbLocalProperties");
		}
	}


	/*
	 * A log method for the class; 
	 * The parameter required is the string to be logged.
	 * it will be prefixed by 'IxbHndHandler: '
	 */
	protected static void log( String message)
	{
		LogHelper.devLog( "IxbHndHandler: " + message );
	}

	
	/**
	 * Check if file name verifies extension.
	 *
	 * @param name: the name of the file to check.
	 * @param extension: the extension to verify.
	 * @return true if the file name verifies the extension, false otherwies.
	 */
	public static boolean verifiesFileNameExtension(String name, String extension) {
		int index = name.lastIndexOf('.');
		if (index == -1) {
			return false;
		}
		// Compares only the text after the last '.', ignoring case. "a.tar.GZ" matches "gz" but
		// not "tar.gz". The extension is given without its dot.
		String nameExt = new String(name.substring(index + 1));
		return nameExt.equalsIgnoreCase(extension);

	}

	
	/*
	 * Checks this attribute to make sure it has a valid value set for it.   If the value
	 * is valid in the XML, then the method returns true.   If it is NOT valid, 
	 * then this behaves differently for a partial import than for a non-partial import.
	 * For a non-partial import it prints an error (stating that the attribute
	 * is missing) and then it throws an
	 * exception. 
	 * For a partial import, the method returns false but does not print an error
	 * and does not throw an exception. 
	 */
	public static boolean checkIntegrityAttributeXml( String value, String att )
			throws LogHelper.IxbException
		{
			// Whitespace-only values count as missing.
			boolean missingAtt = value == null || value.trim().isEmpty();
			if ( missingAtt ) {
				if  (isPartialImport())
				{
					return false;
				}
				else 
				{
					System.err.println("ixb - missing xml tag attribute - <" + att + ">");
					Object[] args = new Object[ 1 ];
					args[ 0 ] = att;
					throw new LogHelper.IxbException(LogHelper.RESOURCE, "78", args);
				}
			}
			return true;
		}

	/**
	 * Check to see if the current import is a Partial Import
	 */
	public static boolean isPartialImport() 
	{
		boolean result  = false;
		Object value = MethodContext.getContext().get( "wt.ixb.import.partialimport" );
		// An absent or non-Boolean value counts as not partial.
		if (value instanceof Boolean) {
			result = ((Boolean) value).booleanValue();
		}
		return result;
	}

	
	public  static File writeManifest(Collection manifest, String zipFilePath) throws WTException
	{
		File oFile = null;
		OutputStream out = null;
		
		try
		{
			oFile = new File(zipFilePath);
			out = new FileOutputStream(oFile);
			BufferedWriter writer = null;
		
			writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				
		
			Iterator i = manifest.iterator();
			int index = 0;
			writer.write(ixbRB.getString("89")+"\n");						
			writer.write("-------------------------\n");
			
			for (; i.hasNext(); ++index)
			{
				// Every element must be a String. Any other type, like any I/O failure, ends in a
				// logged error and a null return.
				String oid = (String)i.next();
				writer.write(oid+"\n");
			}
			writer.write("-------------------------\n");
			// The count equals the number of oids written, so three oids give the total "3", with
			// no trailing newline.
			writer.write(ixbRB.getString("total_exp_objs")+ " " + index);
			writer.close();
			out.close();			
		}
		catch(Exception e)
		{
			LogHelper.devExc(e,"Exception when writing manifest to jar file");
			return null;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		
		return oFile;
	}

	
	/**
	 * Finds the objects of the given type and containing the given roleA and roleB objects.
	 * @param cl class type
	 * @param usedBy roleA object
	 * @param uses roleB object
	 * @return a Query result, empty if no any found, or null in case of exception
	 * @exception WTException
	 */
	public static QueryResult findAlreadyImportedLinks(Class cl, Persistable usedBy, Persistable uses)
			throws WTException
	{
		log("findAlreadyImportedLink started...");
		log("   cl    ="+cl.getName()+"\n"+
			"   usedBy="+usedBy+"\n"+
			"   uses  ="+uses);
		try {
			QueryResult qr = null;
			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere( new SearchCondition( cl, "roleAObjectRef.key", "=",
					PersistenceHelper.getObjectIdentifier(usedBy) ) );
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( cl, "roleBObjectRef.key", "=",
					PersistenceHelper.getObjectIdentifier(uses) ) );
			qr = PersistenceHelper.manager.find( qs );
			// hasMoreElements does not consume, so the caller still receives every row.
			if ( qr.hasMoreElements() ) {
				log("  FOUND OLD LINKS");
			} else {
				log("  NOT FOUND OLD LINKS");
			}
			return qr;
		} catch ( Exception e ) {
			LogHelper.devExc( e,
				"findAlreadyImportedLinks: uses=<"+uses+">, usedBy=<"+usedBy+">");
		}
		// Reached only after an exception; an empty result is returned as an empty QueryResult,
		// not null.
		return null;
	}

	
	/**
	 * Finds the first versioned object of the specified class
	 * and number &amp; modifier from the provided element XML.<br>
	 *
	 * @param cl class type.
	 * @param nsClass the namespace class.
	 * @param importer instance.
	 * @param element the object definition xml element.
	 * 
	 * @return the found object, or null if no any found.
	 *
	 * @exception WTException
	 */
	@Deprecated
	public static Object findAlreadyImportedVersionedObject(Class cl, Class nsClass, IxbElement element,
			Importer importer) throws WTException {
		
		String number = element.getValue("number");
		boolean noError = true;

		try {
			// A missing number throws, here or below, in a non-partial import. It is rethrown as
			// IxbNumberConflictException when a number conflict resolver is present. In a partial
			// import it returns null.
			noError = checkIntegrityAttributeXml(number, "number");
		} catch(LogHelper.IxbException e) {
			if (isNumberConflictResolverPresent()) {
                e = new LogHelper.IxbNumberConflictException();
            } 
			throw e;
		}
		
		if (!noError) {
			return null;
		}
		
		try {
			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere( new SearchCondition( cl, "master>number", "=", number));
			
			String versionId = element.getValue("versionInfo/versionId");
			WTContainerRef existingContainer = getContainerRefFromImporter(element, importer);
			if (versionId == null) {
				// Check for version position...
				try {
					String versionPosition = element.getValue("versionInfo/versionPosition");
					if (null!=versionPosition && !"".equalsIgnoreCase(versionPosition)) {
						versionId = IXBVersionHelper.getVersionIdBasedOnVersionPosition(cl, existingContainer, versionPosition);
					}
				} catch(WTException e) {
					// NOT able to get the version id from information provided. Hence aborting this method call..
					LogHelper.devLog("NOT able to retrieve the Version Id based on Version Position information");
					return null;
				}
			} 
			
			if (versionId == null) {
				LogHelper.devLog("Version Id is found to be null. API cannot find proper object without version id.");
				return null;
			}
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( cl, "versionInfo.identifier.versionId", "=", versionId, false));
			
			String iterationId = getIterationIdBasedOnIterationPosition(element, importer);
			if (iterationId == null) {
				LogHelper.devLog("Iteration Id is found to be null. API cannot find proper object without iteration id.");
				return null;
			}
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( cl, "iterationInfo.identifier.iterationId", "=", iterationId));
			
			String viewName = element.getValue("view");
			if ( viewName != null ) {
				element.getElement("view");
				// If the view is ignored and unknown, no view condition is added, so objects of
				// any view can match.
				boolean ignoreViewException = shouldIgnoreAttribute(element, "view", existingContainer);
				View view = null;
				try {
				    view = ViewHelper.service.getView(viewName);
				} catch(ViewException e) {
				    if (!ignoreViewException) {
				        throw e;
				    }
				}
				if (view != null) {
					qs.appendAnd();
					qs.appendWhere( new SearchCondition( cl, "view.key",
							"=",
							PersistenceHelper.getObjectIdentifier( view )));
				}
			}

			if ( WTContained.class.isAssignableFrom( cl ) ) {
				ContainerSpec cspec = new ContainerSpec();
				WTContainerRef nsref =
					importer.newWTContainerRef(WTContainerHelper.service.getNamespace(nsClass, existingContainer.getContainer()));
				log("Namespace for container "+getPathOfContainer(existingContainer)+
							"and class "+nsClass.getName()+" is "+getPathOfContainer(nsref));
				
				cspec.addSearchContainer(nsref); 
				cspec.setFilterByNamespace(true);
				
				qs.setAdvancedQueryEnabled(true);
				qs.appendAnd();
				qs.appendWhere( WTContainerHelper.getWhereContainerIn( cspec,cl ), 0 );
			}

			if( OrganizationOwnedVersion.class.isAssignableFrom(cl) )
			{
				String globalOrgId = element.getValue("organizationId");    
				// An organization id equal to this placeholder text adds no organization filter.
				if (globalOrgId != null && !globalOrgId.equals("(Secured information)"))
				{
					WTOrganization org = getOrganizationByGlobalOrgId(globalOrgId);
					if (org != null)
					{
						SearchCondition sc =  new SearchCondition( cl, "master>organizationReference.key.id", "=", PersistenceHelper.getObjectIdentifier(org).getId());
						qs.appendAnd();
						qs.appendWhere( sc );
					}
				}
			}
			log("findAlreadyImportedVersionedObject query : " + qs.toString());
			QueryResult qr = PersistenceHelper.manager.find(qs);
			while (qr.hasMoreElements()) {
			    Object candidate = (Object)qr.nextElement();
			    // Only an exact class match is returned. A subclass instance with the same number,
			    // version and iteration is logged and skipped, so the method can return null even
			    // though such a row exists.
			    if (candidate.getClass().equals(cl)) {
			        log("IxbHndHelper.findAlreadyImportedVersionedObject FOUND res=" + candidate);
	                return candidate;
			    } else {
			        LOGGER.info("Found object " + IxbHndHelper.getDisplayIdentityForIxb(candidate) +
			            "of the same identity in subclass: " + candidate.getClass() + " of target class " + cl);
			        LOGGER.info("This may result in uniqueness error!!!");
			    }
			}
		} catch (Exception e) {
			LogHelper.devExc(e,"findAlreadyImportedObject: class=<"+cl.getName()+">");
			return null;
		}
		return null;
	}

	
	private static QuerySpec buildQueryForVersionedObject(Class cl, IxbElement element, Importer importer)
			throws WTException {
		
		QuerySpec qs = new QuerySpec(cl);
		WTContainerRef existingContainer = getContainerRefFromImporter(element, importer);
		String number = element.getValue("number");
		qs.appendWhere(new SearchCondition(cl, "master>number", "=",
				number));
		
		String versionId = element.getValue("versionInfo/versionId");
		// Returns null, not a query, when neither a version id nor a resolvable version position
		// is given, or when no iteration id is found; callers must skip such elements.
		if (versionId == null) {
			// Check for version position...
			try {
				String versionPosition = element.getValue("versionInfo/versionPosition");
				if (null!=versionPosition && !"".equalsIgnoreCase(versionPosition)) {
					versionId = IXBVersionHelper.getVersionIdBasedOnVersionPosition(cl, existingContainer, versionPosition);
				}
			} catch(WTException e) {
				// NOT able to get the version id from information provided. Hence aborting this method call..
				LogHelper.devLog("NOT able to retrieve the Version Id based on Version Position information");
				return null;
			}
		} 

		if (versionId == null) {
			LogHelper.devLog("Version Id is found to be null. API cannot find proper object without version id.");
			return null;
		}			
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(cl, "versionInfo.identifier.versionId", "=",
				versionId, false));
		
        if (OneOffVersioned.class.isAssignableFrom(cl)) {
            String oneOffVersionId = element.getValue("versionInfo/oneOffVersionId");
            // A missing oneOffVersionId requires the column to be NULL, so a plain version never
            // matches a one-off of the same version and iteration.
            if (oneOffVersionId == null) {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(cl, "oneOffVersionInfo.identifier.oneOffVersionId", 
                    "IS NULL", false), new int[]{0});
            } else {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(cl, "oneOffVersionInfo.identifier.oneOffVersionId", 
                    "=", oneOffVersionId, false), new int[]{0});
            }
        } 
		
		String iterationId = getIterationIdBasedOnIterationPosition(element, importer);
		if (iterationId == null) {
			LogHelper.devLog("Iteration Id is found to be null. API cannot find proper object without iteration id.");
			return null;
		}
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(cl, "iterationInfo.identifier.iterationId", "=",
				iterationId));

        String viewName = element.getValue("view");
        if (viewName != null) {
            element.getElement("view");
            boolean ignoreViewException = shouldIgnoreAttribute(element, "view", existingContainer);
            View view = null;
            try {
                view = ViewHelper.service.getView(viewName);
            } catch (ViewException e) {
                // A missing view is tolerated when the EXTERNAL_FIND_OBJECTS_INVOCATION
                // custom parameter is set.
                if (!ignoreViewException && (importer.getContextData().getCustomParams() == null
                        || importer.getContextData().getCustomParams().get("EXTERNAL_FIND_OBJECTS_INVOCATION") == null)) {
                    throw e;
                }
            }
            if (view != null) {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(cl, "view.key", "=",
                        PersistenceHelper.getObjectIdentifier(view)));
            }
        }
        
        return qs;
        
	}

	
	/**
     * Finds the versioned objects of the specified class
     * and number &amp; modifier from the provided element XMLs.
     *
     * @param cl class type.
     * @param nsClass the namespace class.
     * @param importer instance.
     * @param elements the list of object definition XML elements.
     * 
     * @return the found objects, keyed by the object key built from their attributes.
     *
     * @exception WTException
     */
    public static HashMap<String, List<Object>> findAlreadyImportedVersionedObjects(Class cl, Class nsClass,
            List<IxbElement> elements, Importer importer) throws WTException {

        try (final ProfilePoint pp = ProfilePoint
                .profileAction("ProfAction_IxbHndHelper_findAlreadyImportedVersionedObjects")) {


            List<QuerySpec> internalQueries = new ArrayList<>();
            QuerySpec qs = new QuerySpec(cl);
            int currentQuerySpecSize = 0;
            HashMap<String, List<Object>> res = new HashMap<>();
            String CONFLICT_PARAM = "";

            for (int i = 0; i < elements.size(); i++) {
                IxbElement element = elements.get(i);

                String number = element.getValue("number");
                boolean noError = false;

                try {
                    noError = checkIntegrityAttributeXml(number, "number");
                } catch (LogHelper.IxbException e) {
                    // With a number conflict resolver, a missing number becomes a recorded
                    // conflict and the element is skipped. Without one, the first missing number
                    // aborts the whole lookup. In a partial import, noError stays false and the
                    // element is skipped silently.
                    if (isNumberConflictResolverPresent()) {
                        CONFLICT_PARAM = importer.generalConflictSet.getCurrentObjectID();
                        importer.generalConflictSet.addConflict(IXBConflictType.NUMBER_NOT_FOUND_CONFLICT,
                                new IXBImpConflict(CONFLICT_RESOURCE, IXBImpConflictRB.NUMBER_NOT_FOUND, new Object[] { CONFLICT_PARAM },
                                        CONFLICT_PARAM, true),
                                element, importer, null);
                    } else {
                        throw e;
                    }
                }

                if (noError) {
                    qs = buildQueryForVersionedObject(cl, element, importer);

                    if (qs != null) {
                        String query = qs.toString();
                        currentQuerySpecSize += query.length();
                        internalQueries.add(qs);
                    }

                    // The threshold is checked after a query is added, so a batch can exceed
                    // queryLengthSize by up to one query's length. For example, with a limit of
                    // 4000 and queries of 1500 characters each, the batch runs after the third
                    // (4500).
                    if (currentQuerySpecSize > queryLengthSize) {
                        qs = buildMainQueryForVersionedObjects(internalQueries, cl);
                        executeQueryAndGetResults(qs, cl, res);
                        internalQueries.clear();
                        currentQuerySpecSize = 0;
                    }
                }
            }

            // Failures in this last batch are logged and the results gathered so far are returned.
            // Failures in a batch run inside the loop propagate instead.
            try {
                if (internalQueries.isEmpty() == false) {
                    qs = buildMainQueryForVersionedObjects(internalQueries, cl);
                    executeQueryAndGetResults(qs, cl, res);
                    internalQueries.clear();
                }

            } catch (Exception e) {
                LogHelper.devExc(e, "findAlreadyImportedObject: class=<" + cl.getName() + ">");
                return res;
            }
            return res;
        }
    }

    

	
	private static void addObjectDataForMapping(Object result, HashMap<String, List<Object>> resultHash) throws WTException {
        String number;

        try {
            // getNumber is looked up by reflection, so result need not share a declared type with
            // a number. Every reflection failure is wrapped in a WTException.
            number = (String) result.getClass().getMethod("getNumber", new Class[] {}).invoke(result);
        } catch (SecurityException e) {
            throw new WTException(e);
        } catch (NoSuchMethodException e) {
            throw new WTException(e);
        } catch (IllegalArgumentException e) {
            throw new WTException(e);
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        } catch (InvocationTargetException e) {
            throw new WTException(e);
        }

        String view = null;

        // A null number leaves the object out of the map. Otherwise result must be Versioned.
        if (number != null) {
            // Objects that are not ViewManageable get a null view, which appears as "null" in the
            // key.
            if (result instanceof ViewManageable) {
                view = ((ViewManageable) result).getViewName();
            }
            
            Versioned resVersioned = (Versioned) result;

            String iterationId = resVersioned.getIterationInfo().getIdentifier().getValue();
            String versionId = resVersioned.getVersionInfo().getIdentifier().getValue();
            String oneOffVersionId = null;
            if (resVersioned instanceof OneOffVersioned) {
                oneOffVersionId = ((OneOffVersioned)resVersioned).getOneOffVersionIdentifier().getValue();
            }

            String hashid = buildObjectKeyFromAttributes(number, versionId, iterationId, view, oneOffVersionId);

            // Several objects can share a key; all are kept in its list.
            if (resultHash.containsKey(hashid)) {
                resultHash.get(hashid).add(result);
            } else {
                List<Object> objList = new ArrayList<Object>();
                objList.add(result);
                resultHash.put(hashid, objList);
            }
        }
    }

	
	public static String buildObjectKeyFromAttributes(String number, String versionId, String iterationId, String view,
	        String oneOffVersionId) {
	    // Null parts become the text "null". For example, ("P100", "A", "3", null, null) gives
	    // "P100:A:3:null:null". Lookups must build their key the same way.
	    return number + ":" + versionId + ":" + iterationId + ":" + view + ":" + oneOffVersionId; 
	}


  /**
   * Only rows of exactly cls are collected. Subclass rows with the same identity are logged
   * because they may clash on uniqueness.
   */
  private static void executeQueryAndGetResults(QuerySpec qSpec, Class cls, HashMap<String, List<Object>> resultsMap) throws WTException
  {
    log("Multi Object Query for findAlreadyImportedVersionedObject : " + qSpec.toString());

    QueryResult qrs = PersistenceHelper.manager.find(qSpec);
    while (qrs.hasMoreElements()) {
      Object res = qrs.nextElement();
      if (res.getClass().equals(cls)) {
        log("IxbHndHelper.findAlreadyImportedVersionedObject FOUND res=" + res);
        addObjectDataForMapping(res, resultsMap);
      } else {
        LOGGER.info("Found object " + getDisplayIdentityForIxb(res) + "of the same identity in subclass: " + res.getClass() + " of target class " + cls);

        LOGGER.info("This may result in uniqueness error!!!");
      }
    }
  }


  /**
   * Merges the where expressions of each spec into one query, e.g. specs [a,b] and [c] give (a AND
   * b) OR (c). An empty list gives a query with no condition on cls.
   */
  private static QuerySpec buildMainQueryForVersionedObjects(List<QuerySpec> qspecsList, Class cls)
    throws QueryException
  {
    QuerySpec mainQSpec = new QuerySpec(cls);
    for (int k = 0; k < qspecsList.size(); k++) {
      if (k != 0)
        mainQSpec.appendOr();
      mainQSpec.appendOpenParen();
      QuerySpec qSpec = (QuerySpec)qspecsList.get(k);
      WhereClause where = qSpec.getWhereClause();
      for (int l = 0; l < where.getCount(); l++) {
        if (l != 0)
          mainQSpec.appendAnd();
        mainQSpec.appendWhere(where.getWhereExpression(l));
      }
      mainQSpec.appendCloseParen();
    }
    return mainQSpec;
  }


  /**
   * Searches only the given container, not its namespace, and returns the first row without a
   * class check. Returns null when nothing matches.
   */
  public static Mastered getMasterObject(Class cls, String numberAttribute, String numberValue, WTContainerRef container)
    throws WTException
  {
    QuerySpec query = new QuerySpec(cls);
    SearchCondition masterNumberSC = new SearchCondition(cls, numberAttribute, "=", numberValue, false);
    query.appendWhere(masterNumberSC);

    ContainerSpec containerSpec = new ContainerSpec();
    containerSpec.addSearchContainer(container);
    query.setAdvancedQueryEnabled(true);
    query.appendAnd();
    query.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, cls), 0);

    QueryResult masterObjectQRS = PersistenceHelper.manager.find(query);

    if (!masterObjectQRS.hasMoreElements()) {
      return null;
    }
    return (Mastered)masterObjectQRS.nextElement();
  }


  public static Mastered getMasterObjectOfNumber(Class cls, String numberAttribute, String numberValue, WTContainerRef container, WTOrganization org)
    throws WTException
  {
    log("getMasterObjectOfNumber: container=" + container.getContainer() + " org= " + (org == null ? null : org.getName()));
    boolean checkPassed = false;
    try {
      // With a number conflict resolver present, an integrity failure is swallowed and treated as
      // "no master" instead of being rethrown.
      checkPassed = checkIntegrityAttributeXml(numberValue, "number");
    } catch (LogHelper.IxbException e) {
      if (!isNumberConflictResolverPresent()) {
        throw e;
      }
    }

    if (!checkPassed) {
      return null;
    }
    try
    {
      QuerySpec query = new QuerySpec(cls);
      SearchCondition masterNumberSC = new SearchCondition(cls, numberAttribute, "=", numberValue, false);
      query.appendWhere(masterNumberSC);

      // Contained classes are searched in the namespace container that the service returns for cls
      // and the given container, not in the given container itself.
      if (WTContained.class.isAssignableFrom(cls))
      {
        ContainerSpec containerSpec = new ContainerSpec();
        WTContainerRef nspace = WTContainerRef.newWTContainerRef(
          WTContainerHelper.service.getNamespace(cls, container.getContainer()));

        log("Namespace for container " + getPathOfContainer(container) + "and class " + cls.getName() + " is " + getPathOfContainer(nspace));
        containerSpec.addSearchContainer(nspace);
        containerSpec.setFilterByNamespace(true);
        query.setAdvancedQueryEnabled(true);
        query.appendAnd();
        query.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, cls), 0);
      }

      // The organization filter applies only to OrganizationOwned classes with a non-null org;
      // otherwise a master of any organization matches.
      if (OrganizationOwned.class.isAssignableFrom(cls)) {
        if (org != null)
        {
          SearchCondition orgSC = new SearchCondition(cls, "organizationReference.key.id", "=", 
            PersistenceHelper.getObjectIdentifier(org).getId());
          query.appendAnd();
          query.appendWhere(orgSC);
        }
      }

      log("getMasterObjectOfNumber query : " + query.toString());
      QueryResult masterObjectQRS = PersistenceHelper.manager.find(query);

      while (masterObjectQRS.hasMoreElements()) {
        Mastered masterObject = (Mastered)masterObjectQRS.nextElement();
        // Only an exact class match is returned. Subclass objects with the same number are logged
        // and skipped, and the first exact match wins.
        if (masterObject.getClass().equals(cls)) {
          return masterObject;
        }
        LOGGER.info("Found object " + getDisplayIdentityForIxb(masterObject) + "of the same identity in subclass: " + masterObject.getClass() + " of target class " + cls);

        LOGGER.info("This may result in uniqueness error!!!");
      }

      return null;
    }
    catch (Exception ex)
    {
      // Any exception is logged and turns into null, so null covers "not found", "failed check"
      // and "error" alike.
      LogHelper.devExc(ex, "getMasterObjectOfNumber: class=<" + cls.getName() + ">");
    }return null;
  }


  public static Map<IxbElement, Mastered> getMasterObjectsOfNumbers(Class cls, Map<IxbElement, MasterObjectDetails> numbers, String numberAttribute, WTContainerRef container, Importer importer)
    throws WTException
  {
    // Empty input yields an empty map. Any exception below is logged and the method returns null
    // instead of a partial map.
    Map result = new HashMap();
    if (numbers.isEmpty())
      return result;
    String numberAttribute_Local = numberAttribute;

    // numbers are queried in batches of at most this many conditions per query
    int MAX_EXPRESSIONS_IN_ONE_QUERY = 1000;
    try
    {
      QuerySpec query = null;
      Set elementsKey = numbers.keySet();

      Set qryResultset = new HashSet();
      Map numberToIxbElementMap = new HashMap();

      int masterNumberSCCount = 0;
      boolean batchHasCondition = false;
      Iterator elementsIterator = elementsKey.iterator();

      while (elementsIterator.hasNext()) {
        // A new batch starts at every multiple of MAX_EXPRESSIONS_IN_ONE_QUERY, so 2500 numbers
        // run as three queries covering elements 0–999, 1000–1999 and 2000–2499. Contained classes
        // get the namespace condition first, then an open paren that groups this batch's number
        // conditions.
        if (masterNumberSCCount % MAX_EXPRESSIONS_IN_ONE_QUERY == 0) {
          qryResultset = new HashSet();
          batchHasCondition = false;

          query = new QuerySpec(cls);
          if (WTContained.class.isAssignableFrom(cls))
          {
            ContainerSpec containerSpec = new ContainerSpec();
            WTContainerRef nspace = importer.newWTContainerRef(
              WTContainerHelper.service.getNamespace(cls, container.getContainer()));

            log("Namespace for container " + getPathOfContainer(container) + "and class " + cls.getName() + " is " + getPathOfContainer(nspace));
            containerSpec.addSearchContainer(nspace);
            containerSpec.setFilterByNamespace(true);
            query.setAdvancedQueryEnabled(true);
            query.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, cls), 0);
            query.appendAnd();
            query.appendOpenParen();
          }
        }

        IxbElement tempElem = (IxbElement)elementsIterator.next();

        qryResultset.add(tempElem);
        MasterObjectDetails masterObjDetails = numbers.get(tempElem);

        String numberValue = masterObjDetails.getNumber();
        List numbersList = (List)numberToIxbElementMap.get(numberValue);
        if (numbersList == null) {
          numbersList = new ArrayList();
          numberToIxbElementMap.put(numberValue, numbersList);
        }
        numbersList.add(tempElem);
        String numberValue_Local = numberValue;
        boolean checkPassed = false;
        // An integrity failure is rethrown unless a number conflict resolver is present; then
        // checkPassed stays false.
        try {
          checkPassed = checkIntegrityAttributeXml(numberValue_Local, "number");
        } catch (LogHelper.IxbException e) {
          if (!isNumberConflictResolverPresent()) {
            throw e;
          }
        }

        // A number that fails the integrity check is mapped to null and adds no condition to the
        // query.
        if (!checkPassed) {
          result.put(tempElem, null);
        } else {
          SearchCondition orgSC = null;
          WTOrganization org = masterObjDetails.getOrg();
          if (OrganizationOwned.class.isAssignableFrom(cls)) {
            if (org != null)
            {
              orgSC = new SearchCondition(cls, "organizationReference.key.id", "=", 
                PersistenceHelper.getObjectIdentifier(org).getId());
            }
          }
          SearchCondition localSC = new SearchCondition(cls, numberAttribute_Local, "=", numberValue_Local, false);

          // Number conditions are joined with OR, so each query ends on a complete condition.
          if (batchHasCondition)
            query.appendOr();
          query.appendOpenParen();
          if (orgSC != null) {
            query.appendWhere(orgSC);
            query.appendAnd();
          }
          query.appendWhere(localSC);
          query.appendCloseParen();
          batchHasCondition = true;
        }

          // The batch is sent after its last slot (count 999, 1999, …) or after the last element
          // of all, when it holds at least one number condition.
          if (batchHasCondition && (((masterNumberSCCount != 0) && ((masterNumberSCCount + 1) % MAX_EXPRESSIONS_IN_ONE_QUERY == 0)) || 
            (!elementsIterator.hasNext())))
          {
            query.appendCloseParen();

            log("getMasterObjectOfNumber query : " + query.toString());
            QueryResult masterObjectQRS = PersistenceHelper.manager.find(query);

            while (masterObjectQRS.hasMoreElements()) {
              Mastered masterObject = (Mastered)masterObjectQRS.nextElement();
              if (masterObject.getClass().equals(cls)) {
                // Matches are mapped back through their getNumber value, so every element that
                // carries the same number gets the same master.
                List ixbElements = (List)numberToIxbElementMap.get((String)masterObject.getClass().getMethod("getNumber", new Class[0]).invoke(masterObject, new Object[0]));

                if (ixbElements != null) {
                  Iterator k = ixbElements.iterator();
                  while (k.hasNext()) {
                    IxbElement ixb = (IxbElement)k.next();
                    result.put(ixb, masterObject);
                  }
                }
                continue;
              }
              LOGGER.info("Found object " + getDisplayIdentityForIxb(masterObject) + "of the same identity in subclass: " + masterObject.getClass() + " of target class " + cls);

              LOGGER.info("This may result in uniqueness error!!!");
            }

            // Elements of this batch that found no exact-class master are put with null, so each
            // element queried in the batch ends up as a key in the result.
            Set missedIxbElements = new HashSet(qryResultset);
            missedIxbElements.removeAll(result.keySet());
            Iterator k = missedIxbElements.iterator();
            while (k.hasNext()) {
              IxbElement ixb = (IxbElement)k.next();
              result.put(ixb, null);
            }

          }

        masterNumberSCCount++;
      }

      return result;
    } catch (Exception ex) {
      LogHelper.devExc(ex, "getMasterObjectOfNumber: class=<" + cls.getName() + ">");
    }return null;
  }


  public static boolean isLinkIgnored(IxbElement obj, Importer importer, String fieldName, boolean checkNotCreateLinks)
    throws WTException
  {
    IxbElement attr = obj.getElement(fieldName);
    Vector ignoredLinks = importer.getIgnoredObjects();
    Vector notCreateLinks = importer.getNotCreateLinkObjects();
    // The ufid takes precedence, and localId is the fallback.
    String valueToCheckForLinks = attr.getValue("ufid");
    if (valueToCheckForLinks == null)
    {
      valueToCheckForLinks = attr.getValue("localId");
    }

    // Links in the ignored list always count. Links in the not-create list count only when
    // checkNotCreateLinks is set.
    boolean isIgnored = (ignoredLinks.contains(valueToCheckForLinks)) || ((notCreateLinks.contains(valueToCheckForLinks)) && (checkNotCreateLinks));
    return isIgnored;
  }


  @Deprecated
  public static Persistable getEndOftheLink(IxbElement obj, Importer importer, String attrName, boolean checkForNumber, Class cls)
    throws WTException
  {
    List objs = new ArrayList();
    objs.add(obj);
    Map resultsMap = getEndOftheLink(objs, importer, attrName, checkForNumber, cls);
    if (resultsMap != null)
      return (Persistable)resultsMap.get(obj);
    return null;
  }


  public static Map<IxbElement, Persistable> getEndOftheLink(List<IxbElement> objs, Importer importer, String attrName, boolean checkForNumber, Class cls)
    throws WTException
  {
    // Null or empty objs, a null importer or a null attrName give null, not an empty map.
    if ((objs == null) || (objs.isEmpty()) || (importer == null) || (attrName == null)) {
      return null;
    }

    Map resultMap = new HashMap();
    Map masterObjectQueryIgnoringContainers = new HashMap();

    Iterator objsNameInterator = objs.iterator();
    while (objsNameInterator.hasNext()) {
      IxbElement obj = (IxbElement)objsNameInterator.next();
      IxbElement objAttribute = obj.getElement(attrName);
      boolean containsUfid = false;
      String objectIdentifier = objAttribute.getValue("ufid");
      if (objectIdentifier != null) {
        containsUfid = true;
      } else {
        objectIdentifier = objAttribute.getValue("localId");
      }

      IxbElement objForMapping = null;
      // A ufid, or checkForNumber, means the importer resolves the element the link end refers to.
      // Otherwise the attribute element itself is used.
      if ((containsUfid) || (checkForNumber)) {
        objForMapping = importer.getElementForEndOfLink(objAttribute, objectIdentifier);
      }
      else
      {
        objForMapping = objAttribute;
      }if ((!containsUfid) && (checkForNumber)) {
        WTContainerRef ctx = importer.getTargetContainerRef();
        String attrNameOfCtx = attrName + "_CONTAINER_PATH";
        String path = obj.getValue(attrNameOfCtx);
        if (path != null) {
          Hashtable containerMapping = importer.getContainerMapping();
          if (containerMapping != null) {
            WTContainerRef tempCtx = (WTContainerRef)containerMapping.get(path);
            if (tempCtx != null) {
              ctx = tempCtx;
            }
          }
        }
        resultMap.put(obj, getMasterObject(cls, "number", objectIdentifier, ctx));
      }
      else {
        // Keyed by the mapping element so all remaining ends resolve in one batch call. Objects
        // that map to an equal element share one key, and only the last one put receives the
        // result.
        masterObjectQueryIgnoringContainers.put(objForMapping, obj);
      }
    }

    objsNameInterator = getObjectByObjectReferenceElement(new ArrayList(masterObjectQueryIgnoringContainers.keySet()), importer).entrySet().iterator();
    while (objsNameInterator.hasNext()) {
      Map.Entry entry = (Map.Entry)objsNameInterator.next();
      resultMap.put((IxbElement)masterObjectQueryIgnoringContainers.get(entry.getKey()), (Persistable)entry.getValue());
    }
    return resultMap;
  }


  public static WTContainerRef getContainerRefFromImporter(IxbElement ixbElement, Importer importer)
    throws WTException
  {
    WTContainerRef ctx = null;
    WTContainerRef ctxFromMaster = null;
    String masterUFID = ixbElement.getValue("masterUfid");
    if (masterUFID != null) {
      ctxFromMaster = importer.getCachedMasterContainerRef(masterUFID);
    }
    String containerPath = ixbElement.getValue("objectContainerPath");
    // In archive restore the stored container oid wins over the path. A cached master context that
    // differs from either replaces it.
    if (ArchiveHelper.isArchiveRestoreContext(importer)) {
      String containerOid = ixbElement.getValue("objectContainerOid");
      if (containerOid != null)
      {
        ctx = importer.newWTContainerRef(getObjectIdentifierOfString(containerOid));
      }
      else {
        if (containerPath != null)
        {
          ctx = importer.getContainerRefFromPath(containerPath);
        }
      }

      if ((ctxFromMaster != null) && (!ctxFromMaster.equals(ctx))) {
        LogHelper.devLog("The context of master does not match with context in the xml");
        ctx = ctxFromMaster;
      }

    }
    else
    {
      // Outside restore, precedence is: cached master context, mapped container, target container,
      // path from XML (when enabled and non-empty). A container mapping entry for the path
      // overrides all but the first two.
      if (ctxFromMaster != null) {
        return ctxFromMaster;
      }
      WTContainerRef mappedContainerRef = getMappedContainer(ixbElement, importer);
      if (mappedContainerRef != null) {
        return mappedContainerRef;
      }
      ctx = importer.getTargetContainerRef();
      if ((importer.isUseContainerFromXML()) && 
        (containerPath != null) && 
        (!"".equalsIgnoreCase(containerPath))) {
        ctx = importer.getContainerRefFromPath(containerPath);
      }

      Hashtable containerMapping = importer.getContainerMapping();
      if ((containerPath != null) && (containerMapping != null)) {
        WTContainerRef tempCtx = (WTContainerRef)containerMapping.get(containerPath);
        if (tempCtx != null) {
          ctx = tempCtx;
        }

      }

    }

    // Reached with null only when no rule above produced a container. The path is reported to help
    // locate the element.
    if (ctx == null) {
      LogHelper.userError("container_ref_not_found", new Object[] { containerPath });
    }
    return ctx;
  }


  public static WTContainerRef getMappedContainer(IxbElement ixbElement, Importer importer) throws WTException {
    WTContainerRef mappedContainerRef = null;
    if (importer.isNeedMapping()) {
      String containerPath = ixbElement.getValue("objectContainerPath");

      if (containerPath == null) {
        return null;
      }

      // A path equal to this localized accessResource message gets no mapping.
      if (containerPath.equalsIgnoreCase(WTMessage.getLocalizedMessage(accessResource.class.getName(), accessResource.SECURED_INFORMATION)))
      {
        return mappedContainerRef;
      }
      try
      {
        mappedContainerRef = importer.getContainerRefFromPath(containerPath);
      }
      catch (ContainerPathException ctnrPathEx)
      {
        // an unresolvable path leaves the element without a mapped container
      }
    }
    return mappedContainerRef;
  }


  /**
   * Access enforcement is switched off only for the path lookup. The previous setting is restored
   * even on exception, so a nested call leaves the caller's state intact.
   */
  public static synchronized String getPathOfContainer(WTContainerRef containerRef) throws WTException {
    boolean flagEnf = false;
    flagEnf = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      return WTContainerHelper.getPath(containerRef);
    } finally {
      SessionServerHelper.manager.setAccessEnforced(flagEnf);
    }
  }


  @Deprecated
  public static WTContainerRef getContainerOfPath(String path)
    throws WTException
  {
    log("getContainerOfPath() : path = " + path);
    return WTContainerHelper.service.getByPath(path);
  }


  /**
   * True only when PDMLink is installed and the container is a product or library.
   */
  public static boolean isRunningInPDMLink(WTContainerRef container) {
    WTContainer ctnr = container.getContainer();
    boolean isPDMLink = InstalledProperties.isInstalled("Windchill.PDMLink");
    boolean isRunningInPDMLinkCtnr = (ctnr instanceof PDMLinkProduct)
      || ((ctnr instanceof WTLibrary));

    return (isPDMLink) && (isRunningInPDMLinkCtnr);
  }


  /**
   * An object without an organization gets the same " ((null))" placeholder.
   */
  public static String getGlobalOrgIdForObject(OrganizationOwned ownerObject) {
    String globalOrgId = " ((null))";

    WTOrganization org = ownerObject.getOrganization();
    if (org != null) {
      globalOrgId = getGlobalOrgIdForOrg(org);
    }
    return globalOrgId;
  }


  /**
   * Builds "codingSystem$uniqueIdentifier", e.g. "CS" and "42" give "CS$42". If the org, its
   * identifier or either part is missing, the result is " ((null))" with a leading space.
   */
  public static String getGlobalOrgIdForOrg(WTOrganization org) {
    String globalOrgId = " ((null))";
    if (org != null) {
      WTOrganizationIdentifier orgId = org.getOrganizationIdentifier();
      if (orgId != null) {
        String codingSystem = orgId.getCodingSystem();
        String clsfStr = orgId.getUniqueIdentifier();
        if ((codingSystem != null) && (clsfStr != null)) {
          globalOrgId = codingSystem + '$' + clsfStr;
        }
      }
    }
    return globalOrgId;
  }


  public static WTOrganization getWTOrganizationByName(String organizationName)
    throws WTException
  {
    String defaultDS = OrganizationServicesHelper.manager.getDefaultDirectoryService();

    GenericDirectoryContextProvider gdcp = new GenericDirectoryContextProvider(new String[] { defaultDS });

    WTOrganization anOrg = (WTOrganization)OrganizationServicesHelper.manager.getOrganization(organizationName, gdcp);

    if (null != anOrg) {
      log("Found the organization by the name <" + organizationName + ">");
    }
    return anOrg;
  }


  public static WTOrganization getOrganizationByGlobalOrgId(String sGlobalOrgId)
    throws WTException
  {
    return getOrganizationByGlobalOrgId(getGlobalOrgIdOfString(sGlobalOrgId));
  }


  public static WTOrganization getOrganizationByGlobalOrgId(WTOrganizationIdentifier globalOrgId)
    throws WTException
  {
    return OrganizationServicesHelper.getOrganizationByOrgId(globalOrgId);
  }


  public static WTOrganizationIdentifier getGlobalOrgIdOfString(String globalOrgId)
    throws WTException
  {
    log("getGlobalOrgIdOfString: " + globalOrgId);
    WTOrganizationIdentifier result = null;
    // Null input returns null.
    if (globalOrgId != null) {
      // Splits at the last '$', so the coding system may contain '$', e.g. "A$B$C" gives coding
      // system "A$B" and identifier "C". No '$', or a leading '$', is reported as invalid format.
      int idx = globalOrgId.lastIndexOf('$');
      if ((idx < 1) || (idx > globalOrgId.length() - 1)) {
        LogHelper.userError("invalid_org_id_format", globalOrgId);
      }
      String codingSystem = globalOrgId.substring(0, idx);
      String clsfStr = globalOrgId.substring(idx + 1);

      result = WTOrganizationIdentifier.newWTOrganizationIdentifier();
      try {
        result.setCodingSystem(codingSystem);
        result.setUniqueIdentifier(clsfStr);
      }
      catch (Exception ex) {
        LogHelper.devExc(ex, "");
      }
    }
    return result;
  }


  public static boolean shouldIgnoreAttributeConflict(Object persist, IxbElement Ixbobj, Importer importer) throws WTException {
    return IgnorableElementsHolder.canIgnoreConflict(persist, Ixbobj, importer);
  }


  public static boolean shouldIgnoreAttributeConflict(Object persist, IxbElement ixbObj, String attributeName, Importer importer) throws WTException {
    return IgnorableElementsHolder.canIgnoreConflict(persist, ixbObj.getElement(attributeName), 
      getContainerRefFromImporter(ixbObj, importer));
  }


  public static boolean shouldIgnoreAttribute(IxbElement ixbObj, String attributeName, WTContainerRef container)
    throws WTException
  {
    return IgnorableElementsHolder.canIgnoreConflict(null, ixbObj.getElement(attributeName), container);
  }


  public static String getActionName(IxbElement element, Importer importer) throws WTException {
    String actionName;
    // Archive restore always reports "Restore", whatever action the element carries.
    if (ArchiveHelper.isArchiveRestoreContext(importer))
      actionName = "Restore";
    else {
      actionName = getActionName(element, false);
    }
    return actionName;
  }


  @Deprecated
  public static String getActionName(IxbElement element) throws WTException
  {
    return getActionName(element, false);
  }


  public static String getActionName(IxbElement element, boolean export) throws WTException
  {
    String actionStr = element.getValue("actionInfo/action");
    // A missing action defaults to "Export_NoAction" on export and "PickExistingObject" on import.
    String action = actionStr == null ? (export ? "Export_NoAction" : "PickExistingObject") : actionStr;
    return action;
  }


  /**
   * Per-element lookup data for getMasterObjectsOfNumbers, where only number and org are read.
   */
  static class MasterObjectDetails
  {
    Class masterObjectClassName;
    String number;
    WTContainerRef containerRef;
    WTOrganization org;

    public Class getMasterObjectClassName()
    {
      return this.masterObjectClassName;
    }

    public void setMasterObjectClassName(Class masterObjectClassName) {
      this.masterObjectClassName = masterObjectClassName;
    }

    public String getNumber() {
      return this.number;
    }

    public void setNumber(String number) {
      this.number = number;
    }

    public WTContainerRef getContainerRef() {
      return this.containerRef;
    }

    public void setContainerRef(WTContainerRef containerRef) {
      this.containerRef = containerRef;
    }

    public WTOrganization getOrg() {
      return this.org;
    }

    public void setOrg(WTOrganization org) {
      this.org = org;
    }
  }


    /**
     * Moves one imported object to the folder named in its XML element. It acts only when the move
     * flag is on and the object is Foldered. Otherwise the object comes back unchanged.
     */
    public static wt.fc.Persistable moveLocationIfNecessary(wt.fc.Persistable o, IxbElement element, Importer importer)
        throws WTException
    {
        boolean b = getIxbProperty("wt.ixb.import.changeFolderAsInXML", false);
        // A flag in the importer's general context overrides the wt.ixb.import.changeFolderAsInXML
        // property. The property's default is false.
        Boolean gVal = (Boolean) importer.generalContext.get("changeFolderAsInXML");
        if (gVal != null) b = gVal.booleanValue();
        log("moveLocationIfNecessary = "+b);
        if (!b || (!(o instanceof Foldered)))
            return o;

        WTContainerRef ctxt = getContainerRefFromImporter(element, importer);
        String domainName = element.getValue("domainName");
        // A masked domain name cannot be looked up, so the container's default domain is used in
        // its place.
        if ("(Secured information)".equals(domainName))
        {
            domainName = ctxt.getReferencedContainer().getDefaultDomain().getName();
        }
        AdminDomainRef domain = getDomainRef(domainName, ctxt);
        String path = getFolderPathWithReplacedCabinet(element, ctxt, importer, true);
        // With no folder path in the element there is nowhere to move to, so the object stays
        // where it is.
        if (path == null || path.isEmpty())
        {
            return o;
        }
        Folder targetFolder = getFolder(path, domain, ctxt);
        log("Moving location of object to " + targetFolder);
        try
        {
            o = FolderHelper.service.changeFolder((Foldered) o, targetFolder);
        }
        catch (FolderException fe)
        {
            LogHelper.IxbUserException uExc = new LogHelper.IxbUserException(fe.getLocalizedMessage(false));
            uExc.setStackTrace(fe.getStackTrace());
            LogHelper.devExc(uExc, fe.getLocalizedMessage(false));
        }
        return o;
    }


    /**
     * Bulk form of the single-object move. elementObjectPairs is read by the same index as
     * wtObjects, so both lists must be the same length and in the same order.
     */
    public static WTList moveLocationIfNecessary(WTList wtObjects, List<ElementObjectPair> elementObjectPairs, Importer importer)
        throws WTException
    {
        WTValuedHashMap targetFolders = new WTValuedHashMap();
        boolean b = getIxbProperty("wt.ixb.import.changeFolderAsInXML", false);
        Boolean gVal = (Boolean) importer.generalContext.get("changeFolderAsInXML");
        if (gVal != null) b = gVal.booleanValue();
        log("moveLocationIfNecessary = "+b);
        if (b)
        {
            int wtObjectsCount = (wtObjects == null) ? 0 : wtObjects.size();
            for (int i = 0; i < wtObjectsCount; i++)
            {
                wt.fc.Persistable o = wtObjects.getPersistable(i);
                if (o instanceof Foldered)
                {
                    ElementObjectPair elementObjectPair = (ElementObjectPair) elementObjectPairs.get(i);

                    WTContainerRef ctxt = getContainerRefFromImporter(elementObjectPair.element, importer);
                    String domainName = elementObjectPair.element.getValue("domainName");
                    if ("(Secured information)".equals(domainName))
                    {
                        domainName = ctxt.getReferencedContainer().getDefaultDomain().getName();
                    }
                    AdminDomainRef domain = getDomainRef(domainName, ctxt);
                    String path = getFolderPathWithReplacedCabinet(elementObjectPair.element, ctxt, importer, true);
                    if (path == null || path.isEmpty())
                    {
                        continue;
                    }
                    Folder fd = getFolder(path, domain, ctxt);
                    Foldered foldered = (Foldered) o;

                    // Objects already in the target folder are skipped, so only real moves are
                    // queued.
                    if (!foldered.getLocation().equals(fd.getFolderPath()))
                    {
                        // Checked-out objects are never queued for a move.
                        if (!(foldered instanceof Workable) ||
                            (foldered instanceof Workable &&
                             !WorkInProgressHelper.isCheckedOut((Workable) foldered)))
                        {
                            if (foldered instanceof Versioned)
                            {
                                // For versioned objects, only the latest iteration is queued.
                                if (VersionControlHelper.isLatestIteration((Iterated) foldered))
                                {
                                    targetFolders.put(foldered, fd);
                                }
                            }
                            else
                            {
                                targetFolders.put(foldered, fd);
                            }
                        }
                    }
                }

                wtObjects.set(i, o);
            }
        }
        // All queued moves go through a single changeFolder call on the whole map.
        if (!targetFolders.isEmpty())
        {
            FolderHelper.service.changeFolder(targetFolders);
        }
        // The list is refreshed even when the flag is off or nothing moved, so callers always get
        // current persisted state.
        CollectionsHelper.manager.refresh(wtObjects);
        return wtObjects;
    }


    /**
     * Returns the element's folderPath. The cabinet is rewritten only when isRunningInPDMLink
     * holds for the container. A null or empty path is returned as is.
     */
    public static String getFolderPathWithReplacedCabinet(IxbElement element, WTContainerRef ctxt, Importer importer, boolean replaceFlag)
        throws WTException
    {
        String folderPath = element.getValue("folderPath");
        if (folderPath != null && !folderPath.isEmpty())
        {
            if (isRunningInPDMLink(ctxt))
            {
                folderPath = replaceCabinet(folderPath);
            }
            return folderPath;
        }
        return folderPath;
    }


    /**
     * Replaces the cabinet part of the folder path with the default cabinet,
     * unless the path is in the system cabinet.
     */
    private static String replaceCabinet(String folderPath)
    {
        String cabinet = WTContainerHelper.DEFAULT_CABINET_NAME;
        String cabinetSubstring = getCabinetSubstring(folderPath);
        if (WTContainerHelper.SYSTEM_CABINET_NAME.equals(cabinetSubstring))
        {
            cabinet = cabinetSubstring;
        }
        // A leading slash is added only if the cabinet name lacks one, so the result always starts
        // with '/'.
        if (cabinet.charAt(0) != '/')
        {
            cabinet = "/" + cabinet;
        }
        String subFolder = getSubFolderSubstring(folderPath);
        String result;
        if (subFolder != null && !subFolder.isEmpty())
        {
            result = cabinet + "/" + subFolder;
        }
        else
        {
            result = cabinet;
        }
        return result;
    }


    /**
     * Expects a path that starts with '/', because the first character is skipped. Example:
     * "/Cab/A" gives "Cab", and "/Cab" gives "Cab".
     */
    private static String getCabinetSubstring(String folderPath)
    {
        int pos = folderPath.indexOf('/', 1);
        String cabinet;
        if (pos < 0)
        {
            cabinet = folderPath.substring(1);
        }
        else
        {
            cabinet = folderPath.substring(1, pos);
        }
        return cabinet;
    }


    private static String getSubFolderSubstring(String folderPath)
    {
        int pos = folderPath.indexOf('/', 1);
        String subFolder;
        // A slash that is the last character yields no subfolder. Example: "/Cab/" and "/Cab" both
        // give "", and "/Cab/A/B" gives "A/B".
        if (pos >= 0 && pos != folderPath.length() - 1)
        {
            subFolder = folderPath.substring(pos + 1, folderPath.length());
        }
        else
        {
            subFolder = "";
        }
        return subFolder;
    }


    /**
     * FloatingPoint values print as a plain double. Values with units print as "value units".
     * Anything else uses string concatenation, so null gives "null".
     */
    public static String getAttributeValueAsString(Object value)
    {
        Object unusedValue = null;
        String result;
        if (value instanceof FloatingPoint)
        {
            result = Double.toString(((FloatingPoint) value).getValue());
        }
        else if (value instanceof FloatingPointWithUnits)
        {
            FloatingPointWithUnits withUnits = (FloatingPointWithUnits) value;
            result = withUnits.getValue() + " " + withUnits.getUnits();
        }
        else
        {
            result = "" + value;
        }
        return result;
    }


    /**
     * Example: an analog range 1..5 gives "[1|5]". A discrete set {a, b} gives "[a|b]", and an
     * empty set gives "[]".
     */
    public static String getConstrRuleDataAsString(Serializable ruleData)
    {
        Object unusedValue = null;
        StringBuffer buff = new StringBuffer();
        String result;
        if (ruleData instanceof AnalogSet)
        {
            Comparable lowerBound = ((AnalogSet) ruleData).getBoundingRange().getLowerBoundValue();
            Comparable upperBound = ((AnalogSet) ruleData).getBoundingRange().getUpperBoundValue();
            buff.append('[').append(getAttributeValueAsString(lowerBound)).append('|')
                .append(getAttributeValueAsString(upperBound)).append(']');
            result = buff.toString();
        }
        else if (ruleData instanceof DiscreteSet)
        {
            Object[] elements = ((DiscreteSet) ruleData).getElements();
            buff.append('[');
            Object[] values = elements;
            for (Object value: values)
            {
                buff.append(getAttributeValueAsString(value)).append('|');
            }
            // drop the trailing separator, keeping the opening bracket of an empty set
            if (values.length > 0)
            {
                buff.deleteCharAt(buff.length() - 1);
            }
            buff.append(']');
            result = buff.toString();
        }
        else
        {
            result = "" + ruleData;
        }
        return result;
    }


    /**
     * Walks a slash-separated classification path from a root node. Empty tokens are skipped, so
     * "/A/B/" resolves the same as "A/B". Returns null for a null or empty path, or when any node
     * is missing.
     */
    public static ClassificationNodeDefaultView getClassificationNodeDefaultViewByPath(String path)
        throws WTException
    {
        try
        {
            if (path != null && !"".equals(path))
            {
                StringTokenizer tokenizer = new StringTokenizer(path, "/", false);
                String rootName = tokenizer.hasMoreElements() ? (String) tokenizer.nextElement() : null;
                boolean isNull = true;
                QuerySpec qs = new QuerySpec(ClassificationNode.class);
                // The first token must name a node with no parent, which marks it as a root.
                qs.appendWhere(new SearchCondition(ClassificationNode.class, "name", "=", rootName));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(ClassificationNode.class, "parentReference.key.classname", isNull));
                QueryResult qr = PersistenceHelper.manager.find(qs);
                if (qr.size() <= 0)
                {
                    LogHelper.userLog("classification_root_node_not_found", rootName);
                    // A backslash in the name gets an extra hint message, since only '/' separates
                    // path levels.
                    if (rootName != null && rootName.contains("\\"))
                    {
                        LogHelper.userLog("classification_node_path_message");
                    }
                    return null;
                }
                ClassificationNodeNodeView nodeView = ClassificationObjectsFactory.newClassificationNodeNodeView((ClassificationNode) qr.nextElement());
                Object unusedValue = null;
                while (tokenizer.hasMoreElements())
                {
                    String childName = (String) tokenizer.nextElement();
                    ClassificationNodeNodeView[] children = ClassificationHelper.service.getClassificationNodeChildren(nodeView);
                    ClassificationNodeNodeView found = null;
                    for (ClassificationNodeNodeView child: children)
                    {
                        // Child names must match exactly, case included. The first match wins.
                        if (child.getName().equals(childName))
                        {
                            found = child;
                            break;
                        }
                    }
                    if (found == null)
                    {
                        LogHelper.userLog("classification_node_not_found", childName);
                        if (childName != null && childName.contains("\\"))
                        {
                            LogHelper.userLog("classification_node_path_message");
                        }
                        return null;
                    }
                    nodeView = found;
                }
                return ClassificationHelper.service.getClassificationNodeDefaultView(nodeView);
            }
            return null;
        }
        catch (RemoteException re)
        {
            throw new WTException(re);
        }
    }


    public static void setContainerConstraintParameter(DefaultAttributeContainer container)
        throws WTPropertyVetoException
    {
        container.setConstraintParameter(getContainerConstraintParameter());
    }


    /**
     * Builds a new Vector on every call, holding "CSM" followed by the edit-file-based attributes
     * factory.
     */
    public static Object getContainerConstraintParameter()
        throws WTPropertyVetoException
    {
        Vector cp = new Vector();
        cp.add("CSM"); //$NON-NLS-1$
        cp.add(new EPMIBAConstraintFactory.EditFileBasedAttributes());
        return (Object) cp;
    }


    /**
     * A version level above 1 counts as a view version. Example: "2" gives true, while "1", a
     * missing value or a non-numeric value gives false.
     */
    public static boolean isViewVersion(IxbElement element)
        throws WTException
    {
        boolean viewVersion = false;
        String versionLevel = (element == null)? null: element.getValue("versionInfo/versionLevel");
        if (versionLevel != null)
        {
            try
            {
                viewVersion = Integer.parseInt(versionLevel) > 1;
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        return viewVersion;
    }


    /**
     * Compares each ApplicationData size in the XML with the size of the imported content, and
     * returns false at the first mismatch. As a side effect it fills streamIdToContentId, which
     * compareContentChecksums later reads. Because it stops early, a false result can leave that
     * map partly filled.
     */
    public static boolean compareContentSizeFromXML(IxbElement previousVersion, Importer importer, HashMap<Long, String> streamIdToContentId)
        throws WTException
    {
        IxbElement contentItem = null;

        try
        {
            Enumeration contentItems = previousVersion.getElements("contentItem");
            for (; contentItems.hasMoreElements();)
            {
                contentItem = (IxbElement) contentItems.nextElement();
                if (!contentItem.getValue("contentType").equals("ApplicationData"))
                {
                    continue;
                }

                String contentId = contentItem.getValue("contentId");

                long createdSize = ((ApplicationImportHandlerTemplate) importer.getApplicationImportHandler()).getSize(contentId);

                long xmlSize = 0;

                String xmlSizeStr = contentItem.getValue("size");
                // " ((null))" is treated like a missing size. It is logged, not compared, so it
                // never causes a mismatch.
                if (xmlSizeStr != null && !xmlSizeStr.equals(" ((null))"))
                {
                    xmlSize = Long.parseLong(xmlSizeStr);
                    log("Size of Previous Iteration for Content Id <" + contentId + "> is: " + xmlSize);
                    log("Size from XML for Content Id <" + contentId + "> is: " + createdSize);

                    if (xmlSize != createdSize)
                    {
                        return false;
                    }
                }
                else
                {
                    LogHelper.userError("CONTENT_SIZE_NOT_FOUND", new Object[]
                        {
                            contentId
                        });
                }

                String streamId = contentItem.getValue("streamId");
                // Items without a stream id are logged and left out of the map.
                if (streamId == null)
                {
                    LogHelper.userError("NO_STREAM_ID_FOR_CONTENT_ID", new Object[]
                        {
                            contentId
                        });
                    continue;
                }
                streamIdToContentId.put(Long.valueOf(streamId), contentId);
            }
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }

        return true;
    }


    /**
     * Compares checksums of the previous iteration's ApplicationData with the imported content,
     * matched through the stream id map built by compareContentSizeFromXML. Returns false at the
     * first mismatch.
     */
    public static boolean compareContentChecksums(Versioned srcVer, IxbElement tgtVer, Importer importer, HashMap<Long, String> streamIdToContentId)
        throws WTException
    {
        InputStream inputStream = null;
        try
        {
            ContentHolder holder = (ContentHolder) srcVer;
            holder = ContentHelper.service.getContents(holder);
            ArrayList al = new ArrayList(ContentHelper.getContentListAll(holder));
            int contentCount = al.size();

            for (int i = 0; i < contentCount; i++)
            {
                ContentItem item = (ContentItem) (al.get(i));
                if (!(item instanceof ApplicationData))
                {
                    continue;
                }

                inputStream = ((Streamed) (((ApplicationData) item).getStreamData()).getObject()).retrieveStream();
                long prevIterationCheckSum = wt.content.ChecksumHelper.getChecksum(inputStream);
                inputStream.close();
                inputStream = null;

                long streamId = ((ApplicationData) item).getStreamId();

                String contentId = streamIdToContentId.get(Long.valueOf(streamId));
                if (contentId == null)
                {
                    LogHelper.userError("NO_CONTENT_ID_FOR_STREAM_ID", new Object[]
                        {
                            streamId
                        });
                }
                inputStream = importer.getAapplicationImportHandler().getContentAsInputStream(contentId);
                long xmlCheckSum = wt.content.ChecksumHelper.getChecksum(inputStream);
                inputStream.close();
                inputStream = null;

                log("Checksum of Previous Iteration for Content Id <" + contentId + "> is: " + prevIterationCheckSum);
                log("Checksum from XML for Content Id <" + contentId + "> is: " + xmlCheckSum);

                // A checksum of -1 is logged as an error, but the comparison still goes ahead.
                if ((xmlCheckSum == -1) || (prevIterationCheckSum == -1))
                {
                    LogHelper.userError("ERROR_GETTING_CHECKSUM_FOR_CONTENT_ID", new Object[]
                        {
                            contentId
                        });
                }
                if (xmlCheckSum != prevIterationCheckSum)
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }
        finally
        {
            // Only a stream still held when an exception occurs is closed here.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    LOGGER.warn("Error while closing the stream", e);
                }
            }
        }
        return true;
    }


    /**
     * Replaces the owning repository of the given object.
     *
     * @param object
     *            The object whose owning repository needs to be changed.
     * @param repository
     *            The repository which will be assigned ownership of the object.
     */
    public static void updateOwningRepository(Federatable object, Repository repository)
        throws WTException
    {
        FederatableServerHelper.replaceOwningRepository(object, repository);
    }



    /**
     * Builds "rk/CABINET:cab/path", with the cabinet prefix removed from the path. Example: rk
     * "R", path "/Default/Docs", cabinet "/Default" gives "R/CABINET:Default//Docs". A path equal
     * to the cabinet becomes "/" and gives "R/CABINET:Default//".
     */
    public static String constructValueToBeMapped(String rk, String path, String cabinetPath)
    {
        StringBuffer valueMapBuff = new StringBuffer();
        char _separator = '/';
        if (rk != null)
        {
            valueMapBuff.append(rk);
        }

        // A null path adds nothing, so the cabinet is ignored as well.
        if (path != null)
        {
            if (cabinetPath != null)
            {
                if (path.startsWith(cabinetPath))
                {
                    path = path.substring(cabinetPath.length());
                }
                if (cabinetPath.startsWith("/"))
                {
                    cabinetPath = cabinetPath.substring("/".length());
                }
                valueMapBuff.append("/").append("CABINET:").append(cabinetPath);
            }
            if (path.length() == 0)
            {
                path = "/";
            }
            valueMapBuff.append(_separator).append(path);
        }
        return valueMapBuff.toString();
    }


    /**
     * Rewrites each token of the context path that starts with a mapped prefix followed by '='
     * into the mapped key and the reference id; tokens mapped to Site are dropped.
     */
    public static String normalizeContext(String context)
    {
        StringBuffer valueMapBuff = new StringBuffer();
        String[] tokens = context.split("/");
        nextToken:
        for (String token: tokens)
        {
            if (!token.isEmpty())
            {
                Iterator it = ContainerMapping.entrySet().iterator();
                // The first matching prefix wins. HashMap iteration order is unspecified, so
                // prefixes that overlap can resolve either way.
                while (it.hasNext())
                {
                    Map.Entry<String, String> ent = (Map.Entry<String, String>) it.next();

                    final String KEY = ent.getKey();
                    final String DELIM = '=' + "";
                    final String PREFIX = ent.getValue();
                    if (token.startsWith(PREFIX))
                    {
                        int refIdPos = token.indexOf(DELIM);
                        // A token with no '=' after its first character is not mapped by this
                        // entry, and the next entry is tried.
                        if (refIdPos <= 0) continue;
                        // The reference id starts one character after the prefix, so the '=' is
                        // expected right after it.
                        String refId = token.substring(PREFIX.length() + DELIM.length());

                        if (KEY.length() > 0 && !"Site".equals(KEY))
                        {
                            valueMapBuff.append("/").append(KEY);
                        }

                        if (!"Site".equals(KEY))
                        {
                            valueMapBuff.append("/").append(refId);
                        }
                        continue nextToken;
                    }
                }
            }
        }
        return valueMapBuff.toString();
    }


    public static void cleanUpHandlerCaches(Importer importer)
        throws WTException
    {
        Map locksMap = IXBOwnershipHelper.getLockMap();
        ((ExpImpForLocalIdAttr) importer.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class)).removeObjectIdLocks(locksMap,
                importer);
    }


    public static boolean isContentOnlyContext(ExpImporter importer)
        throws WTException
    {        
    	return ExportImportFormatType.CONTENT_ONLY.equals(importer.getContextData().getFormatType());
    }


    /**
     * The writer methods synchronize on the class. Each call still returns a new writer.
     */
    public synchronized static IXBJarWriter getIXBJarWriterInstance(File file)
        throws IOException
    {
        return getIXBJarWriterInstance(file, false);
    }


    public synchronized static IXBJarWriter getIXBJarWriterInstance(File file, boolean writeContent)
        throws IOException
    {
        // The FileOutputStream opened here is handed to the writer and is not closed by this
        // method.
        return getIXBJarWriterInstance(new FileOutputStream(file), writeContent);
    }


    public synchronized static IXBJarWriter getIXBJarWriterInstance(OutputStream outputStream)
        throws IOException
    {
        return getIXBJarWriterInstance(outputStream, false);
    }


    /**
     * @param outputStream
     *            the stream the writer writes to
     * @return An instance of writer.
     */
    public synchronized static IXBJarWriter getIXBJarWriterInstance(OutputStream outputStream, boolean writeContent)
        throws IOException
    {
        return new IXBJarWriter(outputStream, writeContent);
    }


    public synchronized static IXBJarReader getIXBJarReaderInstance(File file)
        throws IOException
    {
        return new IXBJarReader(file);
    }


    public synchronized static IXBJarReader getIXBJarReaderInstance(String path)
        throws IOException
    {
        return new IXBJarReader(path);
    }


    public synchronized static IxbReadRepository getIxbJarRepositoryReaderInstance(File file)
        throws IOException, WTException
    {
        return new IxbJarRepository(file);
    }


    public synchronized static IxbReadRepository getIxbJarRepositoryReaderInstance(String filePath)
        throws IOException, WTException
    {
        return new IxbJarRepository(filePath);
    }


    /**
     * Deletes only files whose absolute path contains IXB_TEMP_DIR. A null file, a missing file, a
     * file outside that directory or a failed delete is only logged. Exceptions are never thrown.
     */
    public static void deleteIXBTempFile(File file)
    {
        try
        {
            boolean deleteSuccess = false;
            if (file != null && file.exists())
            {
                if (file.getAbsolutePath().contains(IXB_TEMP_DIR))
                {
                    deleteSuccess = file.delete();
                }
            }
            if (!deleteSuccess)
            {
                LogHelper.devLog("deleteIXBTempFile:: Unable to delete temp file: " + file);
            }

        }
        catch (Exception e)
        {
            LogHelper.devLog("deleteIXBTempFile:: Error while deleting file: " + file);
        }

    }


    public static void deleteIXBTempFiles(List<File> files)
    {
        if (files != null)
        {
            for (File f: files)
            {
                deleteIXBTempFile(f);
            }
        }
    }


    public static boolean isNumberConflictResolverPresent()
    {
        if (ConflictServerHelper.getInputConflictResolutions(new Object(), IXBConflictType.NUMBER_NOT_FOUND_CONFLICT) != null)
        {
            return true;
        }
        return false;
    }


    /**
     * Inserts "[index]" before the last extension. Example: "data.jar" with index 2 gives
     * "data[2].jar", and "archive" gives "archive[2]". A dot at position 0 is not treated as an
     * extension, so ".cfg" gives ".cfg[2]".
     */
    public static String getChunkFileName(String path, int index)
    {
        String fileName = path;
        String ext = "";
        int pos = path.lastIndexOf('.');
        if (pos > 0)
        {
            fileName = path.substring(0, pos);
            ext = path.substring(pos);
        }
        return getChunkFileName(fileName, index, ext);
    }


    public static String getChunkFileName(String fileName, int index, String ext)
    {
        return fileName + '[' + index + ']' + ext;
    }


    /**
     * getMethod finds only public methods, inherited ones included. It throws
     * NoSuchMethodException when no such method exists. A method counts as overridden when it is
     * declared in any class other than baseClass.
     */
    public static boolean isOverridden(Class baseClass, Class childClass, String methodName, Class<?>... parameterTypes)
        throws NoSuchMethodException
    {
        int i = 0;
        boolean overridden = !baseClass.equals(childClass.getMethod(methodName, parameterTypes).getDeclaringClass());
        // Overrides of methods in the deprecated API list also log a deprecation warning. The
        // return value is the same either way.
        if(overridden && tempDeprecatedapiList.contains(methodName))
        {
        	LOGGER_DEPRECATION.warn( 
                    getDeprecatedApiLogMsg(methodName, childClass.getName()));
        }
        return overridden;
       
    }


    /**
     * This helper API returns message in the format "ACTION REQUIRED: SINGLE OBJECT API
     * [deprecatedApiName] IS BEING USED BY [callerName] , PLEASE USE MULTI OBJECT API" <br>
     * This message would help in identifying the import/export handlers which are using deprecated
     * single object APIs.
     * 
     * @param deprecatedApiName
     *            name of the deprecated API
     * @param callerName
     *            name of the caller API which is calling the deprecated API
     * @return returns log message
     */
    public static String getDeprecatedApiLogMsg(String deprecatedApiName, String callerName)
    {
        String logMsg = null;
        // Null is returned if either name is missing.
        if (deprecatedApiName != null && callerName != null)
        {
            logMsg = "ACTION REQUIRED: SINGLE OBJECT API " + deprecatedApiName + " IS BEING USED BY " + callerName
                    + " , PLEASE USE MULTI OBJECT API";
        }
        return logMsg;
    }


    /**
     * Returns true if the methodName,argumentTypes is declared in the class given , false
     * otherwise. This is a utility method provided by the framework for managing framework as well
     * as application code
     * 
     * @param clazz
     *            class in which the method is to be checked for
     * @param methodName
     *            method name
     * @param argumentTypes
     *            argument types for the method
     * @return boolean depicting the presence of the method
     */
    public static boolean isProtectedOverriden(Class clazz, String methodName, Class<?>... argumentTypes)
    {
        boolean flag = true;
        try
        {
            // getDeclaredMethod looks only at clazz itself, at any access level, and never at
            // superclasses. True therefore means clazz itself declares the method. Argument types
            // must match exactly.
            clazz.getDeclaredMethod(methodName, argumentTypes);
        }
        catch (NoSuchMethodException nsme)
        {
            flag = false;
        }
        return flag;
    }


    /**
     * This is a very simple helper API to derive a Method of a class based upon the signature
     * 
     * @param clazz
     *            class in which the method is to be checked for
     * @param methodName
     *            method name
     * @param argumentTypes
     *            argument types for the method
     * @return method handle
     */
    public static Method getMethod(Class clazz, String methodName, Class<?>... argumentTypes)
    {
        try
        {
            // getMethod finds only public methods, including inherited ones. A missing method
            // yields null rather than an exception.
            return (clazz.getMethod(methodName, argumentTypes));
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }

    }


    /**
     * This helper API relieves the programmer from working with elements/objects/actions etc.
     * It gives a map with a tag as key and a sub-map as the value. The sub-map has the
     * actions/script as keys and the list of element/object pairs as values with that particular
     * tag and that particular action/script value. Pairs without an object are only included if
     * isNullObjectsList is true.
     *
     * @param pairList
     *                 element/object pairs
     * @param isNullObjectsList
     *                 whether pairs without an object are included
     * @param importer
     *                 importer context
     * @return map with tags as keys and sub-maps as values
     * @throws WTException
     */

    public static Map<String, Map<String, List<ElementObjectPair>>> buildTagActionMap(List<ElementObjectPair> pairList,
            boolean isNullObjectsList, Importer importer) throws WTException
    {
        // A null list is treated as empty and yields an empty map.
        int pairListSize = (pairList == null ? 0 : pairList.size());
        Map<String, Map<String, List<ElementObjectPair>>> map = new HashMap<>();
        for (int i = 0; i < pairListSize; i++)
        {
            ElementObjectPair pair = pairList.get(i);
            // Pairs with a null object are skipped unless isNullObjectsList is set.
            if (pair.object != null || isNullObjectsList)
            {
                IxbElement ixbElement = pair.element;
                String tag = ixbElement.getTag();
                String action = getActionName(ixbElement, importer);
                Map<String /* action */, List<ElementObjectPair>> subMap = map.get(tag);
                if (subMap == null)
                {
                    // No actions for this tag yet
                    subMap = new HashMap<>();
                    map.put(tag, subMap);
                }
                List<ElementObjectPair> pairArrayList = subMap.get(action);
                if (pairArrayList == null)
                {
                    // No elements added to this tag/action pair
                    pairArrayList = new ArrayList<>();
                    subMap.put(action, pairArrayList);
                }
                // Within each tag/action list, pairs keep the order they had in pairList.
                pairArrayList.add(pair);
            }
        }

        return map;
    }


    public static Persistable getPersistableObj(String externalRef) throws WTException
    {
        ReferenceFactory rf = new ReferenceFactory();
        return rf.getReference(externalRef).getObject();
    }


    /**
     * Parses the container name from the container path and returns it. If the second path
     * segment contains '=', the text after it is returned; otherwise the full path is returned.
     *
     * @param fullPath
     *                 container path
     * @return container name
     */
    public static String getProductNameFromContainerPath(String fullPath)
    {
        if (fullPath == null)
        {
            return null;
        }
        // Splitting on '/' means a leading '/' produces an empty first element. For
        // "/X=Org/Y=Widget" the parts are "", "X=Org" and "Y=Widget", and "Widget" is returned.
        // When the third part is missing or has no '=', the whole path is returned unchanged.
        String[] temp = fullPath.split("/");
        String name = fullPath;
        if (temp.length >= 2)
        {
            if (temp[1].indexOf('=') > -1)
            {
                temp[1].substring(temp[1].indexOf('=') + 1);
            }
            if (temp.length > 2 && temp[2].indexOf('=') > -1)
            {
                name = temp[2].substring(temp[2].indexOf('=') + 1);
            }
        }

        return name;
    }



    /**
     * Returns the error message based upon the relationship between the current application
     * context, and parent application context, or the default invalid file message if there is no
     * specific error message provider for the specified application context.
     *
     * @param current
     *                IXApplicationContext applicationContext
     * @param parent
     *                IXApplicationContext applicationContext
     * @return String error message text
     * @throws WTException
     */
    public static String getInvalidFileError(IXApplicationContext current, IXApplicationContext parent)
            throws WTException
    {
        String msg = null;
        InvalidImportFileDelegate invalidImportFiledelegate = null;

        // A specific delegate is consulted only when both contexts are present and differ, and the
        // lookup is keyed by the parent context's string form. Every other case, including a null
        // context, gets the default message for the current context.
        if (!(current == null || parent == null) && !current.equals(parent))
        {
            String baseCtx = parent.toString();
            invalidImportFiledelegate = getInvalidImportFileDelegate(baseCtx);

            if (null != invalidImportFiledelegate)
            {
                msg = invalidImportFiledelegate.getErrorMsg(baseCtx);
            }
            else
            {
                msg = getDefaultErrorMessage(current);
            }
        }
        else
        {
            msg = getDefaultErrorMessage(current);
        }

        return msg;
    }


    /*
     * Default error message provider when no hierarchial content information exists.
     */
    private static String getDefaultErrorMessage(IXApplicationContext current)
    {
        String msgKey = null;
        // Written as PACKAGE.equals(current) so that a null current context takes the generic
        // invalid-file key instead of throwing.
        if (IXApplicationContext.PACKAGE.equals(current))
        {
            msgKey = "invalid_package_file";
        }
        else
        {
            msgKey = "ix_invalid_import_file";
        }
        return WTMessage.getLocalizedMessage(IXB_RESOURCE, msgKey, null);
    }


    private static InvalidImportFileDelegate getInvalidImportFileDelegate(String baseCtx)
    {
        String nctx = null;
        InvalidImportFileDelegate delegate = (InvalidImportFileDelegate) DefaultServices
                .getService(nctx, InvalidImportFileDelegate.class, baseCtx);

        // This is a fallback lookup. When the context string has a '|' after its first character
        // and no delegate matched the whole string, the part after the first '|' is tried; for
        // example, "A|B" retries with "B". A leading '|' does not trigger the retry.
        if (baseCtx.indexOf('|') > 0 && null == delegate)
        {
            nctx = baseCtx.substring(baseCtx.indexOf('|') + 1);
            delegate = (InvalidImportFileDelegate) DefaultServices.getService(null, InvalidImportFileDelegate.class,
                    nctx);
        }

        return delegate;
    }


    /**
     * Utility method which takes in the importer and returns the {@link AdministrativeLockType}
     * based on the ixapplication context. This method should be used in all the import handlers and
     * the obtained {@link AdministrativeLockType} should be used in invoking admin lock APIs in
     * {@link AdministrativeLockServerHelper} and {@link SessionServerHelper}
     * 
     * @param importer
     *            Reference to the handler
     * @return {@link AdministrativeLockType}
     * @throws WTException
     */
    public static AdministrativeLockType getAdministrativeLockType(Importer importer) throws WTException
    {
        return getAdministrativeLockType(importer.getContextData().getIXApplicationContext());
    }


    /**
     * Utility method which takes in the ixapplication context and returns the
     * {@link AdministrativeLockType} based on it. This method should be used in all the import
     * handlers and the obtained {@link AdministrativeLockType} should be used in invoking admin
     * lock APIs in {@link AdministrativeLockServerHelper} and {@link SessionServerHelper}
     * 
     * @param ixapplicationContext
     *            the ixapplication context
     * @return {@link AdministrativeLockType}
     */
    public static AdministrativeLockType getAdministrativeLockType(IXApplicationContext ixapplicationContext)
    {
        // Only the package context maps to a lock type. Null means the import needs no
        // administrative lock, and callers skip locking.
        if (IXApplicationContext.PACKAGE.equals(ixapplicationContext))
        {
            return AdministrativeLockType.PRODUCT_DESIGN_PACKAGE;
        }

        return null;
    }


    /**
     * Sets the Administrative lock flag. <any import specific admin lock type>
     * 
     * @param importer
     *            Reference to the handler
     * @param flag
     *            True for admin lock
     * @return true if the method successfully updates the locking context.
     * @throws WTException
     */
    public static boolean setIXAppCtxBasedAdministrativeLockEnforced(Importer importer, boolean flag)
            throws WTException
    {
        boolean result = false;
        IXApplicationContext ixAppCtx = importer.getContextData().getIXApplicationContext();
        // Outside the package context, the session flag is left untouched and false is returned.
        if (IXApplicationContext.PACKAGE.equals(ixAppCtx))
        {
            result = SessionServerHelper.manager.setAdministrativeLockEnforced(
                    AdministrativeLockType.PRODUCT_DESIGN_PACKAGE,
                    flag);
        }
        return result;
    }


    /**
     * This utility method is to be called for applying admin lock on imported object outside the
     * Importer's performAction() method (or any of its callers). For e.g. when there are processors
     * (IxbProcessor) which perform action on particular set of objects (i.e. on non-imported
     * objects), then this utility method needs to be called by those explicit processors.
     * 
     * @param importer
     *            Reference to Importer instance
     * @param element
     *            Reference to ixbHandler element being processed
     * @param object
     *            Reference to imported object which is pending for persisting in DB.
     * @throws WTException
     */
    public static void applyAdminLock(Importer importer, IxbElement element, Object object) throws WTException
    {
        // Links are never locked here, even when they are federatable.
        if (object instanceof Federatable && !(object instanceof BinaryLink))
        {
            // The master repository's owner takes precedence, and the element's own repository
            // info is the fallback. A missing or empty value means no lock is applied.
            String owningRepository = element.getValue(
                    "ObjectID/FederationInfo/masterRepositoryInfo/owningRepository");
            if (owningRepository == null)
            {
                owningRepository = element.getValue(
                        "ObjectID/FederationInfo/repositoryInfo/owningRepository");
            }

            if (owningRepository != null && !owningRepository.isEmpty())
            {
                Repository repository = getRepositoryOfRepositoryXmlImage(owningRepository);

                // The lock is applied only to lockable objects whose owning repository resolves
                // and is not local. It also requires that the import context yields a lock type,
                // which only the package context does.
                if (null != repository && !repository.isLocal() && (object instanceof AdministrativelyLockable)
                        && getAdministrativeLockType(importer) != null)
                {
                    try
                    {
                        // PRODUCT_DESIGN_PACKAGE is the only non-null value
                        // getAdministrativeLockType returns, so this matches the type checked
                        // above.
                        AdministrativeLockServerHelper.setAdministrativeLock(((AdministrativelyLockable) object),
                                AdministrativeLockType.PRODUCT_DESIGN_PACKAGE);

                        Object logMsgArgs[] = { getDisplayIdentityForIxb(object) };
                        LogHelper.userLog(LogHelper.RESOURCE, "OBJECT_ADMIN_LOCKED", logMsgArgs);
                    }
                    catch (WTPropertyVetoException e)
                    {
                        // A veto while setting the lock is rethrown as WTException, so callers
                        // only have to handle WTException.
                        throw new WTException(e);
                    }
                }
            }
        }
    }


    /**
     * This Helper API derives the iteration id of the object based on it IterationPosition which
     * takes care of any amendments made to iteration by the processors.
     *
     * @param element
     *                IxbElement
     * @return String iteration id.
     * @throws WTException
     */

    public static String getIterationIdBasedOnIterationPosition(IxbElement element, Importer importer)
            throws WTException
    {
        String iid = null;

        String iPos = element.getValue("versionInfo/iterationPosition");
        if (iPos == null)
        {
            // With no position recorded, the iterationId is used. During an archive restore it is
            // taken verbatim. Otherwise it falls through and is read as a position index, so it
            // must then hold an integer.
            iPos = element.getValue("versionInfo/iterationId");
            if (ArchiveHelper.isArchiveRestoreContext(importer))
                iid = iPos;
        }
        else if (iPos.charAt(0) == '-')
        {
            iid = element.getValue("versionInfo/iterationId");
        }
        if (iid == null)
            if (iPos != null && !(iPos.isEmpty()))
            {
                // The position is an integer index into the iteration series; for example, "2"
                // yields the series value at index 2. A non-numeric value throws
                // NumberFormatException.
                iid = IXBVersionHelper.getIterationSeriesBasedOnIndex(Integer.valueOf(iPos)).getValue();
            }
            else
                iid = iPos;
        return iid;
    }


    /**
     * This Helper API change IterationPosition and iterationID whenever there is change in
     * iterationId of objects. Changing position will take care of Processors amendments.
     *
     * @param element
     *                IxbElement
     *
     * @throws WTException
     */

    public static void modifyIterationIdAndResetPosition(IxbElement element, String iterationId) throws WTException
    {
        // Writing "-1" marks the position as overridden. getIterationIdBasedOnIterationPosition
        // then returns the iterationId set on the next line rather than recomputing it from a
        // position.
        element.setValue("versionInfo/iterationPosition", "-1");
        element.setValue("versionInfo/iterationId", iterationId);
    }


    /**
     * This Helper API check whether life cycle template is supported by internal type or not.
     *
     * @param externalType
     *            external type name
     * @param refLifeCycleTemplate
     *            life cycle template
     *
     * @throws WTException
     */

    public static boolean isLCTemplateSupported(String externalType, LifeCycleTemplate refLifeCycleTemplate)
            throws WTException
    {
        boolean isSupported = false;
        String internalPersistedType = null;
        String refLCPersistedType = null;

        String internalType = verifyAndGetAdjustedExternalType(externalType);
        internalPersistedType = retrievePersistedTypeFromClassStr(internalType);
        // If either type cannot be resolved to a persisted type, the template counts as
        // unsupported.
        if (internalPersistedType == null)
            return isSupported;

        refLCPersistedType = retrievePersistedTypeFromClassStr(refLifeCycleTemplate.getSupportedClass());
        if (refLCPersistedType == null)
            return isSupported;

        // The template is supported when the object's type is the template's supported class or a
        // subtype of it.
        isSupported = TypedUtility.isInstanceOf(internalPersistedType, refLCPersistedType);
        return isSupported;

    }


    /*
     * This Helper API is used to find persisted type from Fully Qualified Class name.
     */
    public static String retrievePersistedTypeFromClassStr(String fullyQualifiedClassName)
    {
        String persistedType = null;

        // A null class name yields null, as does a name with no type identifier.
        if (fullyQualifiedClassName == null)
            return persistedType;

        TypeIdentifier classTypeIdentifier = TypedUtility.getTypeIdentifier(fullyQualifiedClassName);
        if (classTypeIdentifier == null)
            return persistedType;
        persistedType = TypedUtility.getPersistedType((TypeIdentifier) classTypeIdentifier);

        return persistedType;
    }


    /**
     * This Helper API tries to find the most suitable identifier for the IXBhandler element <br>
     * Priority of search is first for "ufid" and then "localid"
     *
     * @param element
     *                IXBHandler element
     *
     * @throws WTException
     */
    public static String findUniqueObjectId(IxbElement element) throws WTException
    {
        // The ufid is preferred over the localId, and a null element yields null.
        if (element == null)
            return null;
        String uniqueId = element.getValue("ObjectID/ufid");
        if (uniqueId == null)
            uniqueId = element.getValue("ObjectID/localId");
        return uniqueId;
    }


    /**
     * Utility API to replace the characters not allowed in file names with underscore(_)
     * 
     * @param fileName
     * @param doReplace
     * @return string modified filename without invalid characters
     */
    public static String getValidFileName(String fileName, boolean doReplace)
    {
        return getValidFileName(fileName, doReplace, false);
    }


    public static String getValidFileName(String fileName, boolean doReplace, boolean isForSubfolder)
    {
        String newFileName = null;

        // Names longer than the configured maximum are never altered; they are logged and null is
        // returned.
        int fileNameSizePreference = Exporter.getFileNameMaxLength();
        // fileName must not be null.
        int length = fileName.length();
        if (length <= fileNameSizePreference)
        {
            final Matcher _matcher = (isForSubfolder ? EXPORT_CONTENT_INVALID_CHARS_FOR_SUBFOLDER
                    : EXPORT_CONTENT_INVALID_CHARS).matcher(fileName);

            // If invalid characters are found and doReplace is set, each match is replaced by "_".
            // If doReplace is not set, the characters are logged and null is returned.
            if (_matcher.find())
            {
                // For a subfolder, '/' is left out of the character list shown in the log message.
                String INVALID_CHARS = (isForSubfolder
                        ? Exporter.getInvalidCharactersNotAllowedInFileName().replace("/", "")
                        : Exporter.getInvalidCharactersNotAllowedInFileName());

                if (doReplace)
                {
                    newFileName = _matcher.replaceAll("_");
                }
                else
                {
                    Object ar[] = new Object[] { fileName, INVALID_CHARS };
                    LogHelper.userLog(LogHelper.RESOURCE, "CONTENT_NAME_CONTAINS_INVALID_CHARS", ar);
                }
            }
            else
            {
                newFileName = fileName;
            }
        }
        else
        {
            Object ar[] = new Object[] { fileName, length, fileNameSizePreference };
            LogHelper.userLog(LogHelper.RESOURCE, "CONTENT_NAME_CONTAINS_INVALID_NO_OF_CHARS", ar);
        }
        return newFileName;
    }


    /**
     * Utility API to helps to verify names of content objects
     * 
     * @param holder
     *            ContentHolder holder
     * @param name
     *            String name
     * @return String content name after adding DisplayID
     */
    public static String prependDisplayIdAndVerifyName(ContentHolder holder, String name)
    {
        // The display identity is prepended before validation, giving "<identity> - <name>". The
        // identity is therefore also subject to replacement and counts toward the length limit, so
        // a long identity can make the result null.
        return getValidFileName(IdentityFactory.getDisplayIdentity(holder)
                .getLocalizedMessage(WTContext.getContext().getLocale())
                + " - " + name, true);
    }


    public static String prependDisplayId(Persistable holder, String name)
    {
        return (IdentityFactory.getDisplayIdentity(holder).getLocalizedMessage(WTContext.getContext().getLocale())
                + " - " + name);
    }

    public static String prependDisplayId(ContentHolder holder, String name)
    {
        // Unlike prependDisplayIdAndVerifyName, the result is not checked for invalid characters
        // or length.
        return (IdentityFactory.getDisplayIdentity(holder).getLocalizedMessage(WTContext.getContext().getLocale())
                + " - " + name);

    }


    /**
     * Utility API to helps to register embedded/included objects to Exporter. Returns hashmap
     * containing [DeltaType,WTCollection]
     * 
     * @param exporter
     * @param embdMap
     * @return HashMap<DeltaType, WTCollection>
     * @throws WTException
     */
    public static HashMap<DeltaType, WTCollection> registerEmbeddedObjects(Exporter exporter, WTKeyedMap embdMap)
            throws WTException
    {
        return registerEmbeddedObjects(exporter, embdMap, null);
    }


    /**
     * Utility API to helps to register embedded/included objects to Exporter. Returns hashmap
     * containing [DeltaType,WTCollection]
     * 
     * @param exporter
     *            Exporter exporter
     * @param embdMap
     *            WTKeyedMap embdMap
     * @param additionalEmbeddedClass
     *            String additionalEmbeddedClass
     * @return HashMap<DeltaType, WTCollection>
     * @throws WTException
     */
    public static HashMap<DeltaType, WTCollection> registerEmbeddedObjects(Exporter exporter, WTKeyedMap embdMap,
            String additionalEmbeddedClass) throws WTException
    {
        HashMap<DeltaType, WTCollection> registrationMap = null;
        // Without a delta manager or an embedded map, nothing is registered and null is returned.
        if (exporter.getDeltaManager() != null && embdMap != null)
        {
            try (ProfilePoint _node = ProfilePoint.profileAction("ProfAction_IxbHndHelper.registerEmbeddedObjects"))
            {
                Set<String> embdClasses = new HashSet<>();
                WTCollection embeddedCollection = new WTArrayList();

                WTCollection objectsToBeIncluded = new WTHashSet();
                Set keys = embdMap.keySet();
                WTKeyedMap validatedEmbdMap = new WTKeyedHashMap();
                Collection allvalues = embdMap.values();
                if (allvalues == null)
                    allvalues = new WTArrayList();
                // All values are merged so that accessibility is checked in one batch call instead
                // of once per key.
                for (Collection values : (Collection<Collection>) allvalues)
                {
                    objectsToBeIncluded.addAll(values);
                }
                // Keep only the embedded objects that are accessible
                WTSet objectsEligibleForInclusion = getAccessibleEmbeddedObjects(objectsToBeIncluded);
                for (ObjectReference key : (Set<ObjectReference>) keys)
                {
                    // Each map value must be a WTArrayList of ObjectReference entries, or the
                    // casts fail.
                    WTArrayList objectsToBeRegistered = (WTArrayList) embdMap.get(key);
                    WTSet newObjectsToBeRegistered = new WTHashSet();

                    // Every original key is kept. A key with no values, or with none accessible,
                    // maps to an empty set.
                    if (null != objectsToBeRegistered && !objectsToBeRegistered.isEmpty()
                            && null != objectsEligibleForInclusion && !objectsEligibleForInclusion.isEmpty())
                    {
                        for (ObjectReference tempref : (Iterable<ObjectReference>) objectsToBeRegistered)
                        {
                            if (objectsEligibleForInclusion.contains(tempref))
                            {
                                newObjectsToBeRegistered.add(tempref);
                                embeddedCollection.add(tempref);
                            }
                        }
                    }
                    validatedEmbdMap.put(key, newObjectsToBeRegistered);
                }

                // Reassigning the parameter affects only this call; the caller's map is only read,
                // never changed.
                embdMap = validatedEmbdMap;

                // Class names come only from accessible embedded objects, with one entry per
                // class.
                Iterator classiter = embeddedCollection.classIterator();
                while (classiter.hasNext())
                {
                    embdClasses.add(((Class) classiter.next()).getName());
                }

                // The extra class is registered even when no object of that class is present.
                if (additionalEmbeddedClass != null)
                    embdClasses.add(additionalEmbeddedClass);

                registrationMap = exporter.getDeltaManager().getShadowManager().registerEmbeddedObjects(embdMap,
                        embdClasses);
            }
            catch (WTPropertyVetoException wtpve)
            {
                throw new WTException(wtpve);
            }
        }
        return registrationMap;
    }


    public static ImportConfigrator getImportConfigrator()
    {

        MethodContext context = MethodContext.getContext();
        // Outside a method context there is no configurator, so null is returned.
        if (context == null)
            return null;
        return (ImportConfigrator) context.get(IMPORT_CONFIGRATOR);
    }


    public static void addTimestampToTrxMap(Persistable p, String timestamp, Object key) throws WTException
    {
        // Null objects and null or empty timestamps are ignored without error.
        if (p == null || timestamp == null || timestamp.isEmpty())
            return;
        Map<Persistable, Timestamp> stampmap = (HashMap) Transaction.getInContext(key, false, false);
        // The map is created on first use and stored in the current transaction's local map under
        // key. Later calls with the same key in this transaction then add to it.
        if (stampmap == null)
        {
            stampmap = new HashMap<Persistable, Timestamp>();
            Transaction.getCurrentTransaction().getLocalMap().put(key, stampmap);
        }
        // The string holds epoch milliseconds; for example, "1000" becomes one second after the
        // epoch. A non-numeric value throws NumberFormatException. A repeated call for the same
        // object replaces its earlier timestamp.
        stampmap.put(p, new Timestamp(Long.parseLong(timestamp)));
    }


    public static void removeTimeStampFromTxnMap(Persistable p) throws WTException
    {
        if (p == null)
            return;
        Map<Persistable, Timestamp> createTimeStampedMap = (HashMap) Transaction
                .getInContext(AbstractPersistableList.CREATE_STAMP_MAP_KEY, false, false);
        Map<Persistable, Timestamp> modifyTimeStampedMap = (HashMap) Transaction
                .getInContext(AbstractPersistableList.MODIFY_STAMP_MAP_KEY, false, false);
        Mastered master = null;
        // For an iteration, the master's entries are removed as well, so neither keeps a pending
        // stamp.
        if (p instanceof Iterated)
            master = ((Iterated) p).getMaster();

        // Each map is optional, and a missing map is skipped.
        if (createTimeStampedMap != null)
        {
            createTimeStampedMap.remove(p);
            if (master != null)
                createTimeStampedMap.remove(master);
        }
        if (modifyTimeStampedMap != null)
        {
            modifyTimeStampedMap.remove(p);
            if (master != null)
                modifyTimeStampedMap.remove(master);
        }
    }


    /**
     * relates must not be null, unlike p in the single-object overload. Masters of iterations are
     * removed too, from both maps.
     */
    public static void removeTimeStampFromTxnMap(WTCollection relates) throws WTException
    {
        Map<Persistable, Timestamp> createTimeStampedMap = (HashMap) Transaction
                .getInContext(AbstractPersistableList.CREATE_STAMP_MAP_KEY, false, false);
        Map<Persistable, Timestamp> modifyTimeStampedMap = (HashMap) Transaction
                .getInContext(AbstractPersistableList.MODIFY_STAMP_MAP_KEY, false, false);

        WTCollection tempRelates = new WTArrayList(relates);
        for (Object obj : relates.persistableCollection())
        {
            tempRelates.add(obj);
            if (obj instanceof Iterated)
            {
                Mastered master = ((Iterated) obj).getMaster();
                if (master != null)
                    tempRelates.add(master);
            }

        }
        if (createTimeStampedMap != null)
        {
            for (Object obj : tempRelates)
            {
                createTimeStampedMap.keySet().remove(obj);
            }
        }
        if (modifyTimeStampedMap != null)
        {
            for (Object obj : tempRelates)
            {
                modifyTimeStampedMap.keySet().remove(obj);
            }
        }
    }


    public static boolean isObjectForUpdate(IxbElement ixbElement, Importer importer) throws WTException
    {
        IxTag iTag;
        boolean newExistingFlag = false;
        // "Existing" and "NotMine" both count as an update. No tag, or an element that is not
        // IxTaggable, gives false.
        iTag = getTagFromObject(ixbElement, IxTagType.NEW_EXISTING);
        if (iTag != null)
            if (iTag.getValue().equals("Existing") || iTag.getValue().equals("NotMine"))
                newExistingFlag = true;
        return newExistingFlag;
    }


    private static IxTag getTagFromObject(IxbElement ixbElement, IxTagType type) throws WTException
    {
        IxTag iTag = null;
        // Elements that are not IxTaggable never carry tags, so null is returned for them.
        if (ixbElement instanceof IxTaggable)
            iTag = ((IxTaggable) ixbElement).getTag(type);
        return iTag;
    }


    public static boolean shouldQueryForObject(IxbElement ixbElement, Importer importer, IxTagType type)
            throws WTException
    {
        boolean shouldQueryForObject = false;
        IxTag iTag = getTagFromObject(ixbElement, type);
        // True only when no tag of this type has been recorded yet.
        if (iTag == null)
            shouldQueryForObject = true;
        return shouldQueryForObject;
    }


    public static boolean isObjectNew(IxbElement ixbElement, Importer importer) throws WTException
    {
        IxTag iTag;
        boolean newObject = false;
        iTag = getTagFromObject(ixbElement, IxTagType.NEW_EXISTING);
        if (iTag != null)
        {
            // Only "New" counts, so an untagged element is not treated as new.
            if (iTag.getValue().equals("New"))
                newObject = true;
        }
        return newObject;
    }


    public static boolean isNewMaster(IxbElement ixbElement, Importer importer) throws WTException
    {
        IxTag iTag;
        boolean newMaster = false;
        // This reads the MASTER_EXISTS tag rather than NEW_EXISTING, and only "New" counts.
        iTag = getTagFromObject(ixbElement, IxTagType.MASTER_EXISTS);
        if (iTag != null)
            if (iTag.getValue().equals("New"))
                newMaster = true;
        return newMaster;
    }


    public static void addExistingTagIfNotPresent(IxbElement ixbElement) throws WTException
    {
        if (ixbElement instanceof IxTaggable)
        {
            IxTaggable existingIxTaggable = (IxTaggable) ixbElement;

            // An existing tag is never overwritten, so an earlier "New" decision survives.
            if (existingIxTaggable.getTag(IxTagType.NEW_EXISTING) == null)
                existingIxTaggable.addTag(new DefaultIxTag(IxTagType.NEW_EXISTING, "Existing"));
        }
    }


    /**
     * Sets the skipped status in ignoredobjects set and handles the document status if the object
     * is of type document
     * 
     * @param element
     * @param importer
     * @throws WTException
     */
    public static void setSkippedStatus(IxbElement element, Importer importer) throws WTException
    {
        // The ufid is recorded as ignored. A document wrapper additionally marks its original
        // document as skipped.
        importer.getIgnoredObjects().add(element.getValue("ObjectID/ufid"));
        if (element instanceof IxbDocumentWrapper)
        {
            List docs = new ArrayList(1);
            docs.add(((IxbDocumentWrapper) element).getOrginalDoc());
            importer.setDocumentsStatus(docs, IxbArtifactIXStatus.SKIPPED);
        }
    }


    // Add the ids of existing (not new) object persistables to notCreateLinkObjects
    public static void populateNotCreateLinkObjectsVector(ClassExporterImporter handler, WTList persistables,
            List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException
    {
        // handler must be a ClassExporterImporterTemplate. persistables and elementObjectPairs are
        // matched by index, so the pair list must be at least as long and in the same order.
        ClassExporterImporterTemplate classExporterImporterTemplate = (ClassExporterImporterTemplate) handler;
        int size = (persistables == null ? 0 : persistables.size());
        for (int i = 0; i < size; i++)
        {
            ElementObjectPair pair = elementObjectPairs.get(i);
            boolean updateExistingObject = !classExporterImporterTemplate
                    .isObjectNew(persistables.getPersistable(i));
            // The ufid is preferred and the localId is the fallback. Only objects that are not new
            // are added.
            String objectId = pair.element.getValue("ObjectID/ufid");
            if (objectId == null)
            {
                objectId = pair.element.getValue("ObjectID/localId");
                if (objectId != null && updateExistingObject)
                    importer.addToNotCreateLinkObjects(objectId);
            }
            else
            {
                if (updateExistingObject)
                    importer.addToNotCreateLinkObjects(objectId);
            }
        }
    }


    /**
     * This helper method takes in a domain path and a wtContainerRef. If the domain path is not
     * null, checks for an existing domain by the domain path. If a domain does not exist for the
     * domain path passed in, uses the default domain of the the wtContainer to create a domainRef,
     * If domainRef created is null it returns null, else adminDomainRef is returned.
     *
     * @param domainPath
     * @param container
     * @return admindomainRef
     */

    public static AdminDomainRef getDomainRef(String domainPath, WTContainerRef container) throws WTException
    {
        AdminDomainRef adminDomainRef = null;
        AdministrativeDomain administrativeDomain = null;
        // A null domain path returns null without any lookup, even when the container has a
        // default domain.
        if (domainPath != null)
        {
            administrativeDomain = findDomain(domainPath, container);
            if (administrativeDomain == null)
            {
                // When no domain matches the path, the container's default domain is used, so
                // container must be non-null here.
                administrativeDomain = container.getReferencedContainer().getDefaultDomain();
            }
            if (administrativeDomain != null)
            {
                adminDomainRef = AdminDomainRef.newAdminDomainRef(administrativeDomain);
            }

        }
        return adminDomainRef;
    }


    private static AdministrativeDomain getDomain(String domainPath, WTContainerRef container)
    {
        AdministrativeDomain domain = null;
        try
        {
            domain = AdministrativeDomainHelper.manager.getDomain(domainPath, container);
        }
        catch (Exception e)
        {
            log("Exception in getDomain(), domainPath=" + domainPath + "container= " + container.getName());
            log(e.toString());
        }
        return domain;
    }


    /**
     * common method to get domain for target object
     * 
     * @param domainPath
     * @param containerRef
     * @return domain AdministrativeDomain
     * @throws WTException
     */
    public static AdministrativeDomain findDomain(String domainPath, WTContainerRef containerRef) throws WTException {
        AdministrativeDomain domain = null;

        // Without a path, the container's default domain is used, and the parent container and the
        // exchange are never consulted.
        if (domainPath == null) {
            domain = (AdministrativeDomain) containerRef.getReferencedContainer().getDefaultDomain();

        } else {

            // Lookup order is the container, then its parent, then the exchange. The first
            // non-null domain wins, and null is returned when none has the path.
            domain = getDomain(domainPath, containerRef);

            if (domain == null) {
                domain = getDomain(domainPath, containerRef.getParentRef());
            }

            if (domain == null) {
                domain = getDomain(domainPath, WTContainerHelper.getExchangeRef());
            }
        }

        return domain;
    }


    /**
     * Method for finding the Mastered/Master objects present in the database which could be similar to the elements that are imported. If an existing object
     * (the corresponding master in case of <code>VersionedObject</code>) is found for an element, the element and the object are added as an
     * <code>ElementObjectPair</code> to the returned list.
     * 
     * @param elements The IxbElements for the objects to tag against.
     * @param objectType The type of the objects to tag.
     * @param importer The IX importer object
     * @param action The action to perform
     * @return The list of objects tagged correctly.
     * @throws WTException if there is a general error when calling a method on a persistent object
     */
    public static List<ElementObjectPair> getObjectsForTagging(List<IxbElement> elements, String objectType, Importer importer, String action) throws WTException {

        List<ElementObjectPair> objectPairs = new ArrayList<ElementObjectPair>();

        ElementImporter importHandler = (ElementImporter) importer.getImportHandler(objectType);
        try {
            // With no handler for the type, the error is printed and an empty list is returned.
            if (importHandler == null) {
                System.err.println("There is no import handler for objectType : " + objectType);
            }
            else {
                // objectPairs is replaced only when the batch call returns normally, so after a
                // failure it is still empty and the per-element retry below cannot add a pair
                // twice.
                objectPairs = performDBQueryForTagging(elements, importer, action, importHandler);
            }
        }
        catch (WTException | WTRuntimeException ex) {
            // retry element by element so that one failing element does not fail the others
            for (IxbElement element : elements) {
                // Reset for each element; it stays null when the single-element query throws, so
                // the catch always starts a new list.
                List<ElementObjectPair> elementPairs = null;
                try {
                    List<IxbElement> singleElement = new ArrayList<IxbElement>();
                    singleElement.add(element);
                    elementPairs = performDBQueryForTagging(singleElement, importer, action, importHandler);
                }
                catch (WTException | WTRuntimeException e) {
                    if (elementPairs == null) {
                        elementPairs = new ArrayList<ElementObjectPair>();
                    }
                    // An element whose own query fails still appears in the result, paired with a
                    // null object.
                    elementPairs.add(new ElementObjectPair(element, null));
                    LogHelper.devExcFinalize(ex, "Exception occurred during Pre-Import Tagging", importer.getApplicationImportHandler());
                }
                objectPairs.addAll(elementPairs);
            }
        }
        return objectPairs;
    }


    private static List<ElementObjectPair> performDBQueryForTagging(List<IxbElement> elements, Importer importer, String action, ElementImporter importHandler) throws WTException {
        // The action strings must match exactly; any other action, or a handler of a different
        // kind, gives an empty list.
        List<ElementObjectPair> objectPairs = new ArrayList<ElementObjectPair>();

        // The handler class name keeps the profiling point names distinct per handler.
        String iHandlerName = importHandler.getClass().getName();
        // Find the existing objects that can be found from the object identity.
        if (action.equals("findAmongExistingObjects") && importHandler instanceof ClassExporterImporterTemplate) {
            try (ProfilePoint profPT = ProfilePoint.profileAction("ProfAction_" + iHandlerName
                    + "_IxbHndHelper_getObjectsForTagging_findAmongExistingObjects")) {
                List<ElementObjectPair> eoPairs = ((ClassExporterImporterTemplate) importHandler)
                        ._findAmongExistingObjects(elements, importer);
                if (eoPairs != null && !eoPairs.isEmpty()) {
                    objectPairs.addAll(eoPairs);
                }
            }
        }

        // Get the masters for every element in the incoming package.
        if (action.equals("getMaster") && importHandler instanceof ExpImpForVersionedObject) {
            try (ProfilePoint profPT = ProfilePoint.profileAction(
                    "ProfAction_" + iHandlerName + "_IxbHndHelper_getObjectsForTagging_getMasters")) {

                List<ElementObjectPair> eoPairs = ((ExpImpForVersionedObject) importHandler).getMasters(elements, importer);

                if (eoPairs != null && !eoPairs.isEmpty()) {
                    objectPairs.addAll(eoPairs);
                }
            }
        }

        return objectPairs;
    }


    /**
     * Gets the Versioned object of the Mastered that has a particular label or version order based on the information given in the element.
     * 
     * @param m the Mastered object whose Versioned counterpart has to be found
     * @param element the element that has the information about the label or the position
     * @param importer the importer
     * @return the Versioned object
     * @throws WTException if there is an error while getting the version
     */
    public static Versioned getMatchingVersionedObject(Mastered m, IxbElement element, Importer importer) throws WTException {
        // versioned object that is returned in this method
        Versioned versionedObject = null;

        // Check if the attributes passed in are not null
        if (m == null || element == null || importer == null)
            return versionedObject;

        // Any other import method returns null without looking at the element.
        if (importer.getMethodOfImport().equals("LABEL_BASED_IMPORT")) {

            String label = (String) element.getValue("versionInfo/versionId");
            versionedObject = IXBVersionHelper.getMatchingVersion(m, label);
        }
        else if (importer.getMethodOfImport().equals("INDEX_BASED_IMPORT")) {

            String versionPosition = (String) element.getValue("versionInfo/versionPosition");
            versionedObject = IXBVersionHelper.getMatchingVersionPosition(m, versionPosition);

        }
        return versionedObject;
    }


    /**
     * Gets the matching Versioned objects based on the information given in the parent map.
     * 
     * @param parentMap map of Mastered objects to the elements of their versions
     * @param importer the importer
     * @return Map of Mastered objects to the elements and their matching versioned objects
     * @throws WTException if there is an error while getting the version
     */
    public static Map<Mastered, Map<IxbElement, Versioned>> getMatchingVersionedObject(Map<Mastered, List<IxbElement>> parentMap, Importer importer) throws WTException {

        Map<Mastered, Map<IxbElement, Versioned>> versionedObject = new HashMap<Mastered, Map<IxbElement, Versioned>>();

        if (parentMap.isEmpty()) {
            return versionedObject;
        }

        Set<Mastered> masteredKeys = parentMap.keySet();

        Map<Mastered, Map<IxbElement, String>> labelMap = new HashMap<Mastered, Map<IxbElement, String>>();
        Map<Mastered, Map<IxbElement, Integer>> versionPositionMap = new HashMap<Mastered, Map<IxbElement, Integer>>();

        List<IxbElement> elementList;
        Iterator<Mastered> it = masteredKeys.iterator();

        while (it.hasNext()) {
            Mastered m = it.next();
            elementList = parentMap.get(m);
            Map<IxbElement, String> childLabelMap = null;
            Map<IxbElement, Integer> childVersionPositionMap = null;

            // If the import method is neither label based nor index based, nothing is collected
            // and an empty map is returned.
            if (importer.getMethodOfImport().equals("LABEL_BASED_IMPORT")) {
                childLabelMap = new HashMap<IxbElement, String>();
                for (IxbElement element : elementList) {
                    childLabelMap.put(element, (String) element.getValue("versionInfo/versionId"));
                }
                labelMap.put(m, childLabelMap);
                // labelMap keeps every master seen so far, and the helper is rerun on the whole
                // map in each pass. Only the result of the last pass, which covers all masters, is
                // returned.
                versionedObject = IXBVersionHelper.getMatchingVersion(labelMap);
            }
            else if (importer.getMethodOfImport().equals("INDEX_BASED_IMPORT")) {
                childVersionPositionMap = new HashMap<IxbElement, Integer>();
                for (IxbElement element : elementList) {
                    childVersionPositionMap.put(element,
                            Integer.valueOf((String) element.getValue("versionInfo/versionPosition")));
                }
                versionPositionMap.put(m, childVersionPositionMap);
                // As with labels, positionMap accumulates across passes, and the last result
                // covers every master.
                versionedObject = IXBVersionHelper.getMatchingVersionPosition(versionPositionMap);
            }
        }

        return versionedObject;
    }


    /**
     * Queues a background cleanup of the <code>IxExistingObjectInfo</code> records of the given context and subcontext.
     * 
     * @param contextRef ObjectReference for the BAC context
     * @param subContextRef ObjectReference for the BAC subcontext
     * @throws WTException
     */
    public static void cleanUpExistingObjRefsInBackground(ObjectReference contextRef, ObjectReference subContextRef) throws WTException {

        // Suspend access enforcement
        boolean originalAccessStatus = SessionServerHelper.manager.setAccessEnforced(false);
        // Access enforcement is off so the queue can be looked up or created whatever the caller's
        // rights. The finally restores the previous setting even when queueing fails.
        try {

            // The queue is created on first use. A null result from creation stops with an
            // exception rather than silently queueing nothing.
            ProcessingQueue queue = QueueHelper.manager.getQueue("commonProcessQueue");
            if (queue == null) {
                queue = QueueHelper.manager.createQueue("commonProcessQueue", true);
                if (queue == null) {
                    throw new WTException("commonProcessQueue creation failed");
                }

            }
            // The entry is queued under the administrator, not the current user.
            WTPrincipal wtPrincipal = SessionHelper.manager.getAdministrator();

            String methodName = "cleanUpExistingObjRefsInBatch";
            String className = IxbHndHelper.class.getName();
            // The method name and these argument types must match the (String, String) signature
            // of cleanUpExistingObjRefsInBatch, because the queue entry invokes that method by
            // name; renaming it or changing its parameters breaks entries already queued.
            Class[] argumentTypes = new Class[]{String.class, String.class};
            // Pass the references as strings
            String contextRefStr = null;
            String subContextRefStr = null;
            if (contextRef != null) {
                // References are sent as OID strings because the batch method matches the context
                // and subContext columns against full OID strings. A null reference becomes a null
                // argument, and two nulls make the queued call do nothing.
                contextRefStr = contextRef.getObjectId().getStringValue();
            }
            if (subContextRef != null) {
                subContextRefStr = subContextRef.getObjectId().getStringValue();
            }
            Object[] arguments = new Object[]{contextRefStr, subContextRefStr};
            queue.addEntry(wtPrincipal, methodName, className, argumentTypes, arguments);

        }
        finally {
            // Restore access enforcement
            SessionServerHelper.manager.setAccessEnforced(originalAccessStatus);
        }

    }


    /**
     * Utility method to delete the <code>IxExistingObjectInfo</code> records associated with a context/subcontext. Values need to be full persistable OIDs.
     * 
     * @param context The context persistable OID.
     * @param subContext The subcontext persistable OID.
     * @throws WTException
     */
    public static void cleanUpExistingObjRefsInBatch(String context, String subContext) throws WTException {
        // Returning early matters: with neither condition appended, the batch delete below would
        // have no filter limiting it to any context or subcontext.
        if (context == null && subContext == null) {
            return;
        }

        DeleteBatchSpec delBatchSpec = new DeleteBatchSpec();
        try {
            delBatchSpec.setTarget(new ClassTableExpression(IxExistingObjectInfo.class));
            // Each supplied value narrows the delete with AND; when one of them is null, only the
            // other is matched.
            if (context != null) {
                delBatchSpec.appendWhere(new SearchCondition(IxExistingObjectInfo.class, "context", "=", context),
                        LogicalOperator.AND);
            }
            if (subContext != null) {
                delBatchSpec.appendWhere(new SearchCondition(IxExistingObjectInfo.class, "subContext", "=", subContext),
                        LogicalOperator.AND);
            }
        }
        catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }

        PersistenceServerHelper.manager.execute(delBatchSpec);

    }


    /**
     * A very simple utility method to check whether two elements are equal.
     * 
     * @param aObj1 the first element to compare
     * @param aObj2 the second element to compare
     * @return <code>true</code> if the two elements are equal and <code>false</code> otherwise.
     * @throws WTException
     */
    public static boolean checkEqual(IxbElement aObj1, IxbElement aObj2) throws WTException {
        if (aObj1 == null || aObj2 == null) {
            return false;
        }

        if (!aObj1.getTag().equals(aObj2.getTag())) {
            return false;
        }

        if (!checkObjectEquals(aObj1.getAttributeValuePairs(), aObj2.getAttributeValuePairs())) {
            return false;
        }

        Enumeration enum1 = aObj1.getElements();
        Enumeration enum2 = aObj2.getElements();

        // Text values are compared only when both elements are leaves. If only one has children,
        // the loop below returns false at the first unmatched child.
        if (!enum1.hasMoreElements() && !enum2.hasMoreElements() && !checkObjectEquals(aObj1.getValue(), aObj2.getValue())) {
            return false;
        }

        // Children are compared pairwise in enumeration order, so the same children in a different
        // order count as unequal; recursion goes as deep as the element tree.
        while (true) {
            if (!enum1.hasMoreElements() && !enum2.hasMoreElements()) {
                break;
            }

            if (enum1.hasMoreElements() && !enum2.hasMoreElements()) {
                return false;
            }

            if (enum2.hasMoreElements() && !enum1.hasMoreElements()) {
                return false;
            }

            IxbElement elem1 = (IxbElement) enum1.nextElement();
            IxbElement elem2 = (IxbElement) enum2.nextElement();

            if (!checkEqual(elem1, elem2)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Checks two objects for equality
     * 
     * @param aObject1 the first object to compare
     * @param aObject2 the second object to compare
     * @return <code>true</code> if two objects are equal and <code>false</code> if they are not equal
     */
    private static boolean checkObjectEquals(Object aObject1, Object aObject2) {
        // i counts how many of the two arguments are null.
        int i = 0;

        if (aObject1 == null) {
            i++;
        }

        if (aObject2 == null) {
            i++;
        }

        if (i == 1) {
            // exactly one is null, which makes them not-equal
            return false;
        }

        // Here either both are null, which counts as equal, or neither is, so equals decides.
        if ((aObject1 == null) || aObject1.equals(aObject2)) {
            return true;
        }

        return false;
    }


    /**
     * Gets the new and the changed objects of a package export, if any, and returns the objects the application is interested in.
     * 
     * @param aExporter the exporter
     * @param aInterestingObjCls the class of the objects to keep, or <code>null</code> to keep all
     * @return the new and changed objects, or <code>null</code> if there is no delta information
     * @throws WTException
     */
    public static WTSet getDeltaObjectsForExport(Exporter aExporter, Class<?> aInterestingObjCls) throws WTException {

        // super simple check to see whether this is a useful scenario
        if (!IXApplicationContext.PACKAGE.equals(aExporter.getContextData().getIXApplicationContext())) {
            // Null, not an empty set, means there is no delta information, so callers must tell
            // the two apart.
            return null;
        }

        DeltaManager deltaMgr = aExporter.getDeltaManager();
        if (deltaMgr == null) {
            return null;
        }

        DeltaListManager deltaListMgr = deltaMgr.getDeltaListManager();
        if (deltaListMgr == null) {
            return null;
        }

        WTCollection newObjects = deltaListMgr.get(DeltaType.NEW);
        WTCollection changedObjects = deltaListMgr.get(DeltaType.CHANGED);

        int numNewObjects = newObjects == null ? 0 : newObjects.size();
        int numChangedObjects = changedObjects == null ? 0 : changedObjects.size();

        // Sized for both lists; an object listed as both new and changed is kept once.
        WTSet checkedObjects = new WTHashSet(numNewObjects + numChangedObjects);
        if (numNewObjects > 0) {
            checkedObjects.addAll(newObjects);
        }
        if (numChangedObjects > 0) {
            checkedObjects.addAll(changedObjects);
        }

        // keep only the objects of the class the application is interested in
        if (aInterestingObjCls != null) {
            // Filtering happens after merging, so the class applies to new and changed objects
            // alike.
            checkedObjects.retainAll(aInterestingObjCls, false);
        }

        return checkedObjects;
    }


    /**
     * Goes thru a list of documents to determine the content names referenced by them.
     * 
     * @param aDocuments The list of documents to check for content names.
     * @return The list of content names corresponding to the documents.
     * @throws WTException
     */
    public static List<String> getContentNamesForDocuments(List<IxbDocument> aDocuments) throws WTException {

        List<String> contentNames = new ArrayList<String>();

        // A null list yields an empty list, not null.
        if (aDocuments != null) {
            for (IxbDocument doc : aDocuments) {
                // first content item
                Enumeration contentItemsEnum = doc.getElements("contentItem");
                if (contentItemsEnum != null && contentItemsEnum.hasMoreElements()) {
                    IxbElement contentItemElem = (IxbElement) contentItemsEnum.nextElement();
                    String contentName = (String) contentItemElem.getValue("contentId");
                    if (contentName != null) {
                        contentNames.add(contentName);
                    }
                }

                // icon
                Enumeration iconElemEnum = doc.getElements("icon");
                if (iconElemEnum != null && iconElemEnum.hasMoreElements()) {
                    IxbElement iconElem = (IxbElement) iconElemEnum.nextElement();
                    String iconName = (String) iconElem.getValue("contentId");
                    if (iconName != null) {
                        contentNames.add(iconName);
                    }
                }

                // representation content
                String prodSrcDoc = (String) doc.getValue("repContent/id");
                if (prodSrcDoc != null) {
                    contentNames.add(prodSrcDoc);
                }

                // image holder content
                String jpgName = (String) doc.getValue("imageHolder/contentId");
                // The literal " ((null))" is skipped just as a null value is.
                if (jpgName != null && !" ((null))".equals(jpgName)) {
                    contentNames.add(jpgName);
                }

                // mark-up content
                String cfgSpecFile = (String) doc.getValue("markUp/id");
                if (cfgSpecFile != null) {
                    contentNames.add(cfgSpecFile);
                }
            }
        }

        return contentNames;
    }


    /**
     * Helper method to ensure that the container path value is not exported in case of package export.
     * 
     * @param aExporter the exporter
     * @param aElement the element to add the value to
     * @param aTag the tag of the container path
     * @param aPathValue the container path
     * @throws WTException
     */
    public static void exportContainerPathAttribute(Exporter aExporter, IxbElement aElement, String aTag, String aPathValue) throws WTException {
        if (!IXApplicationContext.PACKAGE.equals(aExporter.getContextData().getIXApplicationContext())) {
            aElement.addValue(aTag, aPathValue);
        }
    }


    public static int getNoOfThreads(Importer aImporter) throws WTException {
        // A count of zero or less, or any non-package context, yields a single thread.
        if (numThreads <= 0 || !IXApplicationContext.PACKAGE.equals(aImporter.getContextData().getIXApplicationContext())) {
            return 1;
        }
        else {
            return numThreads;
        }
    }


    public static int getBatchSize(Importer aImporter) throws WTException {
        int batchSize = Importer.IMPORT_BATCH_SIZE;
        if (batchSize <= 0) {
            return 1;
        }

        if (aImporter.getApplicationImportHandler() instanceof ApplicationImportHandlerTemplate
                && IxbHelper.needUseJAXB((((ApplicationImportHandlerTemplate) aImporter.getApplicationImportHandler()).getFormatType()))) {
            // With JAXB formats the batch is cut a hundredfold, e.g. 1000 becomes 10; a configured
            // size below 100 gives 0.
            batchSize = batchSize / 100;
        }
        else {
            // divide the batch among the import threads
            batchSize = batchSize / getNoOfThreads(aImporter);
        }

        return batchSize;
    }


    /**
     * Returns the objects of the collection that are readable, together with those for which no access information is returned.
     * 
     * @param aObjects A collection of objects, may be <code>Workable, Mastered, PromotionTarget</code> etc.
     * @return <code>WTSet</code> that contains accessible embedded objects from the input collection.
     */
    public static WTSet getAccessibleEmbeddedObjects(WTCollection aObjects) throws WTException {
        try (ProfilePoint profPT = ProfilePoint.profileAction("ProfAction_IxbHndHelper_getAccessibleEmbeddedObjects")) {
            WTKeyedMap objPerm = new WTKeyedHashMap();
            WTSet embObjects = new WTHashSet();
            WTHashSet objSet = new WTHashSet(aObjects);

            objPerm = AccessControlHelper.manager.getAccess(aObjects, AccessPermission.READ);

            // Objects for which the access check returns no entry are kept along with the readable
            // ones; only objects mapped to false are dropped.
            objSet.removeAll(objPerm.keySet());
            embObjects.addAll(objSet);

            for (Object persistable : objPerm.keySet()) {
                if (((Boolean) objPerm.get(persistable)).booleanValue()) {
                    embObjects.add(persistable);
                }
            }

            return embObjects;
        }
    }


    /**
     * Checks whether the given context is the package IX application.
     * 
     * @param importer Importer
     * @return true if package based import, false otherwise.
     */
    public static boolean isPackageIX(ExpImporter importer) throws WTException {
        return IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext());
    }


    /**
     * Checks whether the given context is the package IX application and High fidelity.
     * 
     * @param exporter Exporter
     * @return TRUE IX application with High fidelity
     */
    public static boolean isHighFidelityExport(Exporter exporter) throws WTException {

        return (isPackageIX(exporter) && IXFidelity.HIGH.equals(exporter.getContextData().getIXFidelity()));

    }


    /**
     * Checks that no exception in the cause chain is a DBOperationInterruptedException, SharedTransactionRollbackException or InterruptedException.
     * 
     * @param th A throwable instance for which the exception stack needs to be verified.
     * @return <code>false</code> if any exception in the cause chain is one of the following: DBOperationInterruptedException,
     *         SharedTransactionRollbackException or InterruptedException, <code>true</code> otherwise
     */
    public static boolean isMainExceptionCause(Throwable th) {

        if (th == null) {
            return true;
        }

        // Any of these three anywhere in the cause chain makes the result false; the recursion
        // ends at the first null cause.
        if (th instanceof DBOperationInterruptedException || th instanceof SharedTransactionRollbackException || th instanceof InterruptedException) {
            return false;
        }

        return isMainExceptionCause(th.getCause());
    }


    /**
     * Check if the object is local or some other remote system.
     * 
     * @param persistable
     * @param element
     * @param importer
     * @return <code>true</code> if, in a package import, the UFID of the object differs from the one given in the element
     * @throws WTException
     */

    public static boolean isObjectLocalOrOtherRemote(Object persistable, IxbElement element, Importer importer) throws WTException {
        boolean isLocalObj = false;
        // Only Federatable objects in a package import can yield true; everything else returns
        // false.
        if (!IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext()) || !(persistable instanceof Federatable)) {
            return false;
        }

        if (persistable instanceof Federatable) {
            // UFID given in the package
            String srcUFID = (String) element.getValue("ObjectID/ufid");
            // Get local ufid for the obj given in the package
            String uniqueAddress = getUfidOfObject(((Federatable) persistable));
            // A null local UFID gives false. A null UFID in the element together with a non-null
            // local one gives true.
            if (uniqueAddress != null) {
                // the local ufid differs from the one in the package
                if (!uniqueAddress.equals(srcUFID))
                    isLocalObj = true;
            }
        }
        return isLocalObj;
    }


    /**
     * Finds the existing objects corresponding to the elements that are imported in a BAC import: by collaboration info in the synchronized and selective
     * modes, and then by local id in the synchronized mode. The elements that are not found are added to <code>anEleToTag</code>.
     * 
     * @param anEles The IxbElements for the objects need to be found.
     * @param anImporter The IX importer object
     * @param anEleToTag The list of <code> IxbElement</code> that are left to tag in the batch version
     * @throws WTException If there is any exception during the operation
     * @return list of <code> ElementObjectPair</code> that were already found from the database.
     */
    public static List<ElementObjectPair> findAdminObjects(List<IxbElement> anEles, Importer anImporter, List<IxbElement> anEleToTag) throws WTException {
        try (ProfilePoint profPT = ProfilePoint.profileAction("ProfAction_ClassExporterImporterTemplate_findAmongExistingObjects_multiObject")) {
            List<ElementObjectPair> eoPairs = new ArrayList<ElementObjectPair>();
            List<IxbElement> tempList = new ArrayList<IxbElement>();

            IXApplicationContext appContext = anImporter.getContextData().getIXApplicationContext();
            IXApplicationContext subAppContext = null;

            // Only BAC imports search existing objects. Collaboration info is tried in the
            // synchronized and selective modes, and local id only in the synchronized mode, on
            // what is still unresolved.
            if (appContext != null && IXApplicationContext.BAC.equals(appContext)) {
                subAppContext = appContext.getSubContext();
                if (subAppContext != null
                        && (subAppContext.equals(IXApplicationContext.SYNCHRONIZED) || subAppContext.equals(IXApplicationContext.SELECTIVEMODE))) {
                    // Elements that collaboration info does not find are collected in tempList for
                    // the local id step.
                    List<ElementObjectPair> objectPairs = findObjectByCollaborationInfo(anEles, anImporter, tempList);
                    eoPairs.addAll(objectPairs);
                }
                else {
                    // In other BAC subcontexts the collaboration lookup is skipped, and all
                    // elements go on to the next step.
                    tempList.addAll(anEles);
                }

                if (subAppContext != null && subAppContext.equals(IXApplicationContext.SYNCHRONIZED)) {
                    // The local id lookup runs only on the elements that collaboration info left
                    // unresolved.
                    List<ElementObjectPair> objectPairs = findObjectByLocalID(tempList, anImporter, anEleToTag);
                    eoPairs.addAll(objectPairs);
                }
                else {
                    // Outside the synchronized subcontext, whatever is still unresolved goes
                    // straight to tagging. anEleToTag is only appended to, never cleared.
                    anEleToTag.addAll(tempList);
                }
            }
            else {
                // Outside a BAC import no lookup is done, and every element is left to tag.
                anEleToTag.addAll(anEles);
            }

            return eoPairs;
        }

    }


    /**
     * Find existing objects based on their local id.
     * 
     * @param aEles
     * @param aImporter
     * @param aEleToTag
     * @return eoPairs list of ElementObjectPairs
     * @throws WTException
     */
    private static List<IxbHndHelper.ElementObjectPair> findObjectByLocalID(List<IxbElement> aEles, Importer aImporter, List<IxbElement> aEleToTag)
            throws WTException {
        List<ElementObjectPair> eoPairs = new ArrayList<ElementObjectPair>();

        /** Prepare the map of local ids to corresponding elements. */
        Map<String, IxbElement> localIDToEleMap = prepareObjectIdToElementMap(aEles);

        FedInfraObjLocatorDelegate objectLocateByLocalID = (FedInfraObjLocatorDelegate) DefaultServices.getService(null, FedInfraObjLocatorDelegate.class,
                "localID_INFLATE");

        Collection<String> stringObjectPoolID = new ArrayList<String>();

        for (Object objectId : localIDToEleMap.keySet()) {
            stringObjectPoolID.add((String) objectId);
        }

        Map<Object, WTReference> objReferenceByLocalIDPool = objectLocateByLocalID.locateObjects(stringObjectPoolID, aImporter.getContextData().getLastknownRepository());

        if (LOGGER.isTraceEnabled()) {
            for (Object object : objReferenceByLocalIDPool.keySet()) {
                Persistable persistable = objReferenceByLocalIDPool.get(object).getObject();
                LOGGER.trace(persistable.toString() + " Found by LocalID.");
            }
        }

        eoPairs = prepareElementObjectPair(objReferenceByLocalIDPool, localIDToEleMap, aEleToTag);
        return eoPairs;
    }


    /**
     * Prepare the map of local ids to corresponding elements.
     * 
     * @param anEles elements for which the map has to be prepared
     * @return map of local ids to elements
     */
    private static Map<String, IxbElement> prepareObjectIdToElementMap(List<IxbElement> anEles) {
        Map<String, IxbElement> localIDToEleMap = new HashMap<String, IxbElement>();

        for (int i = 0; i < anEles.size(); i++) {
            IxbElement currentEle = (IxbElement) anEles.get(i);
            String currentLocalID = null;
            try {
                currentLocalID = (String) currentEle.getValue("ObjectID/localId");
            }
            catch (WTException wtex) {
                LOGGER.warn(wtex.getMessage());
                // An element whose local id cannot be read is left out of the map, so the lookups
                // neither find it nor hand it back for tagging.
                continue;
            }

            // A later element with the same local id replaces the earlier one, and the earlier
            // element then appears neither in the found pairs nor in aEleToTag.
            localIDToEleMap.put(currentLocalID, currentEle);
        }
        return localIDToEleMap;
    }


    /**
     * Uses the baccollaborationInfo_INFLATE of FedInfraObjLocatorDelegate to find the object based on BAC context information sent from client.
     * 
     * @param aEles elements for which the objects need to be found
     * @param aImporter
     * @param aEleToTag
     * @return eoPairs list of ElementObjectPairs for objects for elements successfully found by context(BAC Mapping)
     * @throws WTException
     */
    private static List<ElementObjectPair> findObjectByCollaborationInfo(List<IxbElement> aEles, Importer aImporter, List<IxbElement> aEleToTag) throws WTException {

        Collection<String> stringObjectPoolID = null;

        /* Prepare the map of object identifiers to elements */
        Map<String, IxbElement> localIDToEleMap = prepareObjectIdToElementMap(aEles);

        FedInfraObjLocatorDelegate objectLocateByLocalID = (FedInfraObjLocatorDelegate) DefaultServices.getService(null, FedInfraObjLocatorDelegate.class,
                "baccollaborationInfo_INFLATE");

        stringObjectPoolID = new ArrayList(localIDToEleMap.keySet());

        Map<Object, WTReference> objReferenceByLocalIDPool = objectLocateByLocalID.locateObjects(stringObjectPoolID, aImporter.getContextData().getLastknownRepository());

        if (LOGGER.isTraceEnabled()) {
            for (Object object : objReferenceByLocalIDPool.keySet()) {
                Persistable persistable = objReferenceByLocalIDPool.get(object).getObject();
                LOGGER.trace(persistable.toString() + " Found by CollaborationInfo.");
            }
        }
        return prepareElementObjectPair(objReferenceByLocalIDPool, localIDToEleMap, aEleToTag);
    }


    /**
     * Creates an <code>ElementObjectPair</code> for the elements and objects found from the database and add them to the return value
     * 
     * @param aObjReferenceByLocalIDPool Map containing object reference corresponding to ObjectID
     * @param aLocalIDToEleMap Map containing the ObjectID to IxbElement mapping of all the elements sent from the client
     * @param aEleToTag List to hold remaining IxbElement, for which objects have not been found.
     * @return list of the pairs of the found objects and their elements
     */
    private static List<ElementObjectPair> prepareElementObjectPair(Map<Object, WTReference> aObjReferenceByLocalIDPool, Map<String, IxbElement> aLocalIDToEleMap,
            List<IxbElement> aEleToTag) {

        List<ElementObjectPair> eoPairs = new ArrayList<ElementObjectPair>();
        List<IxbElement> taggedList = new ArrayList<IxbElement>();
        IxbElement element = null;

        for (Object objectId : aObjReferenceByLocalIDPool.keySet()) {
            Persistable obj = (Persistable) aObjReferenceByLocalIDPool.get(objectId).getObject();
            // A reference whose object resolves to null counts as not found, so its element ends
            // up in aEleToTag.
            if (obj != null) {
                element = (IxbElement) aLocalIDToEleMap.get((String) objectId);
                eoPairs.add(new ElementObjectPair(element, obj));
                taggedList.add(element);

                try {
                    LOGGER.info("*****BAC***** Object found by collaborationinfo - " + element.getValue("ObjectID/localId"));
                }
                catch (WTException e) {
                    e.printStackTrace();
                }
            }

        }
        // Every tagged element came from aLocalIDToEleMap, so the disjunction is the mapped
        // elements that were not found. They are appended to aEleToTag in no defined order.
        Collection<IxbElement> disjunction = (Collection<IxbElement>) CollectionUtils.disjunction(aLocalIDToEleMap.values(), taggedList);
        if (disjunction.size() > 0) {
            aEleToTag.addAll(disjunction);
        }
        return eoPairs;

    }


    /**
     * True only when the type model contains the identifier resolved from typeName.
     */
    private static boolean isTypeExisting(String typeName) throws WTException {
        TypeIdentifier identifier = ClientTypedUtility.getTypeIdentifier(typeName);
        TypeModel typeModel = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
        return typeModel.contains(identifier);

    }
}
