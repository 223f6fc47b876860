package wt.ixb.publicforhandlers;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomain;
import wt.delta.DeltaListManager;
import wt.delta.DeltaManager;
import wt.delta.DeltaType;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fedInfra.delegate.FedInfraObjLocatorDelegate;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.tag.IxExistingObjectInfo;
import wt.ixb.util.IXBVersionHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pds.DBOperationInterruptedException;
import wt.pom.concurrent.SharedTransactionRollbackException;
import wt.query.ClassTableExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.services.ac.DefaultServices;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.ClientTypedUtility;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Mastered;
import wt.vc.Versioned;

/**
 * Helper class for handlers and management handlers of all IX applications.
 *
 */
public class IxbHndHelper extends IxbHndCommonHelper implements IxbHndHelperConstants {

    private static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");

    /**
     * Configured number of import threads; used only for package import.
     */
    private static int numThreads;

    /**
     * Inner class that holds one element and its corresponding object.
     */
    public static class ElementObjectPair {

        /**
         * Both fields are public and mutable. object may be null for an element with no existing
         * object, as getObjectsForTagging produces.
         */
        public IxbElement element;
        public Object object;

        public ElementObjectPair() {
            // default constructor
        }

        /**
         * Creates a pair of the given element and object.
         * 
         * @param anElement the element
         * @param anObject the object corresponding to the element
         */
        public ElementObjectPair(IxbElement anElement, Object anObject) {
            element = anElement;
            object = anObject;
        }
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
