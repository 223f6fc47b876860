package wt.ixb.publicforhandlers;
import com.ptc.core.meta.common.TypeIdentifier;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.content.ContentHolder;
import wt.delta.DeltaType;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.ixb.staging.IxbArtifactIXStatus;
import wt.facade.ixb.tag.DefaultIxTag;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagType;
import wt.facade.ixb.tag.IxTaggable;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.adminlock.AdministrativeLockServerHelper;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.parallelImport.ImportConfigrator;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbDocumentWrapper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.util.IXBVersionHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.method.MethodContext;
import wt.pds.AbstractPersistableList;
import wt.pom.Transaction;
import wt.services.ac.DefaultServices;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.ufid.Federatable;
import wt.ufid.Repository;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Helper class containing API's commonly used by import handlers
 * 
 */
public class IxbHndHelper extends IxbHndCommonHelper implements IxbHndHelperConstants
{
    /**
     * Resource bundle used for the localized default error messages.
     */
    private static String IXB_RESOURCE = ixbResource.class.getName();

    private static Pattern EXPORT_CONTENT_INVALID_CHARS;

    private static Pattern EXPORT_CONTENT_INVALID_CHARS_FOR_SUBFOLDER;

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

    public static class ElementObjectPair
    {
        public IxbElement element;

        public Object object;

        public ElementObjectPair()
        {

        }

        public ElementObjectPair(IxbElement element, Object object)
        {
            this.element = element;
            this.object = object;
        }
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

    public static final Object IMPORT_CONFIGRATOR;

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

}
