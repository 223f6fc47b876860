package wt.ownership.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.org.ixb.handlers.forattributes.FindPrincipalReferenceStatus;
import wt.org.ixb.handlers.forattributes.WTPrincipalReferenceAction;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * The annotation registers this class as the attribute handler for Ownable objects, so every
 * export and import of an Ownable routes ownership through here.
 */
@ExportableType(handlerType = "Attribute", className = Ownable.class, generateCode = false)
public class ExpImpForOwnershipAttr extends _ExpImpForOwnershipAttr {

    /**
     * The logger is keyed by this class name, so its log level can be tuned apart from other
     * handlers.
     */
    private static final Logger logger = LogR.getLogger(ExpImpForOwnershipAttr.class.getName());
    private static final String className = ExpImpForOwnershipAttr.class.getName();

    /**
     * Bundle name used for the exception thrown when an ownerRef cannot be resolved to a
     * principal.
     */
    private static final String IXB_EXCEPTION_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

    /**
     * Export the ownership element into XML.
     * Nothing is exported for low fidelity; the ownerRef element is only added when the object has an owner.
     *
     * @param ownable The ownable being exported to XML.
     * @param attrElem The element to which the ownership element is added.
     * @param exporter The current exporter, from which you can get additional contextual information.
     *
     * @throws wt.util.WTException
     *
     */
    @Override
    public void exportAttribute( Object ownable, IxbElement attrElem, Exporter exporter) throws WTException {

        if (logger.isInfoEnabled())
            logger.info("exportAttribute() start: class=" + className);

        if (logger.isDebugEnabled())
            logger.debug("Fidelity is " + exporter.getContextData().getIXFidelity());

        // Low fidelity skips ownership entirely, so the XML then carries no ownership element and
        // a later import leaves the owner unchanged.
        if (!IXFidelity.LOW.equals(exporter.getContextData().getIXFidelity())) {

            WTPrincipalReference principalRef = OwnershipHelper.getOwnerReference((Ownable) ownable);

            // The ownership element is written even when there is no owner; on import an empty
            // ownership element releases the owner of a persisted owned object.
            IxbElement ownershipElem = attrElem.addElement("ownership");
            // A reference without a key names no principal, so it is treated like no owner at all.
            if(principalRef != null && principalRef.getKey() != null) {
                IxbElement ownerRefElem = ownershipElem.addElement("ownerRef");
                IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, principalRef, ownerRefElem, exporter);
            }
        }
    }


    /**
     * For an individual object, this method calls checkConflictForAttributeBatch with a single pair.
     * Nothing is checked when there is no ownership element.
     *
     * @param bizObj The object being compared to the existing owner.
     * @param attrElem The element containing the ownership element.
     * @param importer The importer object that has important details within it about the import, such as the ixb packet being imported.
     *
     * @throws wt.util.WTException
     *
     */
    @Override
    public void checkConflictForAttribute( Object bizObj, IxbElement attrElem, Importer importer) throws WTException {

        IxbElement ownershipElem = attrElem.getElement("ownership");
        // Without an ownership element the import changes nothing, so there is nothing to check.
        if(ownershipElem == null)
            return;

        List<IxbHndHelper.ElementObjectPair> attrList = new ArrayList<IxbHndHelper.ElementObjectPair>(1);
        attrList.add(new IxbHndHelper.ElementObjectPair(attrElem, bizObj));
        // Passing null actions means no prior conflict resolutions are applied to this single
        // check.
        checkConflictForAttributeBatch(attrList, importer, null, null);
    }

    /**
     * Check each existing object to see whether the owner of that object matches the owner in the XML,
     * and if not, check whether the user has permission to change the ownership, and if not, report a conflict.
     *
     * @param attrList A list of pairs with each pair consisting of the element containing the ownership
     * portion of the import XML, and the corresponding existing object in the system that will be checked to match with
     * its ownership.
     *
     * @param importer The importer object that has important details within it about the import, such as the Ixb packet being imported.
     *
     * @throws wt.util.WTException
     *
     */
    @Override
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> attrList, Importer importer,
                                               ElementImporter elementImporter) throws WTException
    {
        checkConflictForAttributeBatch(attrList, importer, elementImporter, null);
    }

    /**
     * Collects the ownerRef elements and lets ExpImpForWTPrincipalReferenceAttr resolve them, then reports
     * a conflict for every persisted object whose owner would change but which the current user may not administer
     * and does not own. Existing owned objects without an ownerRef element get a conflict as well.
     */
     public static void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> attrList, Importer importer,
                                               ElementImporter elementImporter, ConflictResolutions actions) throws WTException
    {

        if (logger.isInfoEnabled())
            logger.info("checkConflictForAttributeBatch() start: class=" + className);

        // Read once for the whole batch; an object whose owner is the session user may have its
        // ownership changed without administrative access.
        WTPrincipalReference currentSessionUserRef =  getCurrentPrincipalReference(); 

        int size = attrList.size();
        List<IxbHndHelper.ElementObjectPair> principalRefPairs = new ArrayList<IxbHndHelper.ElementObjectPair>(size);
        List<IxbHndHelper.ElementObjectPair> ownerPairs = new ArrayList<IxbHndHelper.ElementObjectPair>(size);
        List<WTPrincipalReference> existingRefs = new ArrayList<WTPrincipalReference>(size);

        // The three lists are filled in step, so index i in each refers to the same input pair;
        // the loop after the delegate call depends on that alignment.
        for( int i = 0; i < size; i++ ) {

            IxbHndHelper.ElementObjectPair attrPair = attrList.get(i);
            IxbElement attrElem = attrPair.element;
            Object bizObj =  attrPair.object;

            IxbElement ownershipElem = attrElem.getElement("ownership");
            if (ownershipElem != null) {
                IxbElement principalRefElem = ownershipElem.getElement("ownerRef");


                if( principalRefElem != null ) {
                    WTPrincipalReference existingRef = null;
                    if(bizObj instanceof Ownable)
                        existingRef = OwnershipHelper.getOwnerReference((Ownable) bizObj);

                    // A null object is a new object with no current owner; non-Ownable objects are
                    // skipped because they cannot carry ownership.
                    if(bizObj == null || bizObj instanceof Ownable) {
                        existingRefs.add(existingRef);
                        ownerPairs.add(attrPair);
                        // The pair's object starts as the current owner and is replaced by the
                        // resolved reference or action during the delegate check.
                        principalRefPairs.add(new IxbHndHelper.ElementObjectPair(principalRefElem.getElement("WTPrincipalReference"), existingRef));
                    }
                } else if(bizObj != null && bizObj instanceof Ownable && PersistenceHelper.isPersistent(bizObj) &&
                    OwnershipHelper.isOwned( (Ownable) bizObj )) {

                    if (elementImporter != null)
                        importer.generalConflictSet.setCurrentObjectID(elementImporter.getObjectDisplayID(attrElem, importer));

                    String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
                    WTPrincipalReference existingRef = OwnershipHelper.getOwnerReference((Ownable) bizObj);

                    // Without administrative access and without being the owner, the user may not
                    // release ownership; otherwise the release is still reported as a resolvable
                    // conflict.
                    if (!hasAccess(bizObj, AccessPermission.ADMINISTRATIVE) && !currentSessionUserRef.equals(existingRef)) {
                        Object[] objArray = {currentObjectID};
                        importer.generalConflictSet.addConflict(IXBConflictType.NOT_AUTHORIZED,
                                new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                        "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP", objArray, "ownership", null, currentObjectID, false),
                                attrElem, importer, null);
                    } else {
                        // The third slot stays null because there is no incoming participant to
                        // show.
                        Object[] objArray = {importer.generalConflictSet.getCurrentObjectID(), existingRef.getName(), null};
                        IXBImpConflict conflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                "EXISTING_OBJECT_PARTICIPANT_CONFLICT", objArray, null, null, currentObjectID, true);
                        importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                                conflict, attrElem, importer, null);
                    }
                }
            }
        }

        // Returning early avoids calling the delegate with empty lists.
        if (ownerPairs.size() == 0) {
            logger.debug("There were no objects passed in that contained a WTPrincipalReference element for ownerRef, so no checks for conflicts need to be done.");
            return;
        }

        // After this call each principalRefPairs object holds what the XML resolved to, which may
        // be a WTPrincipalReference, an action or null.
        ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(ownerPairs, importer, elementImporter, principalRefPairs, actions);

        for( int i = 0; i < principalRefPairs.size(); i++ ) {

            Object proposedRef = principalRefPairs.get(i).object;
            IxbElement attrElem = ownerPairs.get(i).element;

            if (elementImporter != null)
                importer.generalConflictSet.setCurrentObjectID(elementImporter.getObjectDisplayID(attrElem, importer));

            // Actions and nulls fail this test, so only a concrete new owner is checked for
            // authorization here.
            if (proposedRef instanceof WTPrincipalReference) {
                WTPrincipalReference principalRef = (WTPrincipalReference) proposedRef;
                // An unchanged owner needs no permission, so it never raises a conflict.
                if (principalRef != null && !principalRef.equals(existingRefs.get(i))) {
                    Object bizObj = ownerPairs.get(i).object;
                    String currentObjectID = importer.generalConflictSet.getCurrentObjectID();
                    // New objects are not persisted and get their owner without any access check.
                    if (bizObj != null && PersistenceHelper.isPersistent(bizObj)
                            && !hasAccess(bizObj, AccessPermission.ADMINISTRATIVE)
                            && !currentSessionUserRef.equals(OwnershipHelper.getOwnerReference((Ownable) bizObj))) {
                        Object[] objArray = {currentObjectID};
                        importer.generalConflictSet.addConflict(IXBConflictType.NOT_AUTHORIZED,
                                new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                        "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP", objArray, "ownerRef", null, currentObjectID, false),
                                attrElem, importer, null);
                    }
                }
            }
        }

        logger.info("checkConflictForAttributeBatch() end");
    }

    
    /**
     * Imports whatever ownership exists in the XML
     * if it is different from the ownership of the object in the system.
     * If there is no ownership element in the xml, the ownership is left unchanged;
     * an empty ownership element releases the ownership of an existing owned object.
     *
     * @param bizObj The ownable object for whose parameter the ownership should be compared.
     * @param ownershipElem The element containing the ownership element.
     * @param importer The importer object that has important details like "idRegistry" and "idMapping", and the Ixb packet being imported.
     *
     * @return the ownable object with the imported ownership applied.
     *
     * @throws wt.util.WTException
     * @see #checkConflictForAttributeBatch
     *
     */
    @Override
    public Object importAttribute( Object bizObj, IxbElement ownershipElem, Importer importer ) throws WTException {

        if (logger.isInfoEnabled())
            logger.info("importAttribute() start: class=" + className);

        // The ownership element sits under the element passed in, so the parameter is reassigned
        // to that child.
        Ownable ownable = (Ownable) bizObj;
        ownershipElem = ownershipElem.getElement("ownership");

        IxbElement principalRefElem;
        if(ownershipElem == null) {
            logger.debug("No ownership element specified in the import file.");
            return ownable;
        }

        if (logger.isDebugEnabled())
            logger.debug("The xml being imported is, " + ownershipElem.store(""));


        // Persisted objects change owner through the ownership service, new ones by setting the
        // owner directly.
        boolean isPersistent = PersistenceHelper.isPersistent(ownable);

        principalRefElem = ownershipElem.getElement("ownerRef");
        if(principalRefElem != null) {

            Object principalRef;
            principalRef = getPrincipalReference(ownable, principalRefElem, importer);

            // An ownerRef that resolves to nothing aborts the import of this object rather than
            // silently dropping the owner.
            if( principalRef == null ) {
                logger.error("The ownership element is not empty, but the imported principalRef is null." +
                             " The xml being imported is,\n " + principalRefElem.store("") );
                Object[] objArray = {importer.generalConflictSet.getCurrentObjectID(), "ownerRef"};
                throw new WTException(IXB_EXCEPTION_RESOURCE, "PARTICIPANT_NOT_FOUND_EXCEPTION", objArray);
            }
            else if (principalRef instanceof WTPrincipalReference) {
                WTPrincipalReference ref = (WTPrincipalReference) principalRef;
                WTPrincipal principal = ref.getPrincipal();

                if(isPersistent) {
                    if( !OwnershipHelper.isOwned(ownable)) {
                        // Nothing to release when the object has no owner yet.
                        ownable = assignOwnership(ownable, ref , false);
                        logger.debug("The imported ownership was set to the persisted and non-owned object.");
                    }
                    else if(!OwnershipHelper.isOwnedBy(ownable, principal)) {
                        // An existing owner must be released before the new one is assigned; an
                        // object already owned by this principal is left as is.
                        ownable = assignOwnership(releaseOwnership(ownable, false), ref, false);
                        logger.debug("Replaced the existing ownership with the one imported.");
                    }
                } else {
                    OwnershipHelper.setOwner(ownable, principal);
                    logger.debug("The imported ownership was set to non-persisted object.");
                }
            }
            else if (principalRef instanceof WTPrincipalReferenceAction) {
                // Other actions leave the ownership as it is.
                if(principalRef == WTPrincipalReferenceAction.CLEAR_ATTRIBUTE) {
                    if(isPersistent && OwnershipHelper.isOwned(ownable)) {
                        ownable = releaseOwnership(ownable, false);
                        logger.debug("Cleared the ownership from the persisted and owned object since the " +
                                    "WTPrincipalReferenceAction was CLEAR_ATTRIBUTE.");
                    }
                }
            }            
        } else {
            // Reached when the ownership element is present but has no ownerRef; a non-persisted
            // or unowned object is left alone.
            if(isPersistent && OwnershipHelper.isOwned(ownable)) {
            ownable = releaseOwnership(ownable, false);
            logger.debug("Cleared the ownership from the persisted and owned object " +
                         "since the ownership element exists but is empty.");
            }
        }

        logger.info("importAttribute() end");
        return ownable;
    }

    /**
     * Imports the ownership for each pair by calling importAttribute and stores the result as the pair's object.
     *
     * @param attrList A list of pairs with each pair consisting of the element containing the Ownership part of the import XML,
     * and the corresponding existing object in the system.
     * @param importer The importer object that has important details within it about the import,
     * such as the ixb packet being imported.
     *
     * @throws wt.util.WTException
     * @see #importAttribute
     *
     */
    @Override
    public void importAttributeBatch( List<IxbHndHelper.ElementObjectPair> attrList, Importer importer ) throws WTException {

        if (logger.isInfoEnabled())
            logger.info("importAttributeBatch() start: class=" + className);

        if (attrList == null)
            return;

        // Each pair's object is replaced in place by the object importAttribute returns, which the
        // ownership service may have swapped for a new instance.
        Iterator<IxbHndHelper.ElementObjectPair> itr = attrList.listIterator();
        while(itr.hasNext()) {
            IxbHndHelper.ElementObjectPair attrObjPair = itr.next();
            // Sets the current object id so that errors and conflicts raised for this pair name
            // the right object.
            importer.setCurrentObjId(attrObjPair.element);
            attrObjPair.object = importAttribute(attrObjPair.object, attrObjPair.element, importer);
        }

        if (logger.isInfoEnabled())
            logger.info("importAttributeBatch end");
    }

    /**
     * Registers the owners of the ownable delta objects being exported as embedded objects of those objects.
     * Nothing is done without a delta manager or for low fidelity.
     *
     * @param exportObjects: the collection of persisted objects being exported to XML.
     *
     * @param exporter: the exporter object through which you can ascertain context about the
     * export.
     *
     * @see wt.ownership.Ownership#getOwner()
     * @throws WTException if an exception is thrown by the IXB Framework.
     *
     */
    @Override
    public void prepareAttributeForExport(WTCollection exportObjects, Exporter exporter) throws WTException {

        // Embedded owners are only needed when exporting deltas at more than low fidelity.
        if (exporter.getDeltaManager() == null || IXFidelity.LOW.equals(exporter.getContextData().getIXFidelity()))
            return;

        WTKeyedMap referencedObjMap = new WTKeyedHashMap();
        Iterator<ObjectReference> objRefItr = exporter.getDeltaObjectsToBeExported().subCollection(Ownable.class).referenceIterator();

        while (objRefItr.hasNext()) {

            ObjectReference objRef = objRefItr.next();
            Ownable def = (Ownable)objRef.getObject();
            if (def != null) {
                Ownership ownership = def.getOwnership();
                if (ownership != null) {
                    WTPrincipalReference principalRef = ownership.getOwner();
                    // Only references whose class is known are registered, so the owner can be
                    // exported as an embedded object.
                    if (principalRef != null && principalRef.getReferencedClass() != null) {
                        WTArrayList refList = (WTArrayList)referencedObjMap.get(objRef);
                        if (refList == null) {
                            refList = new WTArrayList();
                            referencedObjMap.put(objRef, refList);
                        }
                        refList.add(principalRef);
                    }
                }
            }
        }

        if (!referencedObjMap.isEmpty())
            IxbHndHelper.registerEmbeddedObjects(exporter, referencedObjMap);
    }

    /**
     * Finds the owner principal reference in the ownerRef element of the pair's element,
     * stores it as the pair's object and reports the status of the search.
     *
     * @param attrObjPair contains a reference to the element,
     * and receives the found principal reference as its object.
     *
     * @param importer is the importer for the deployment.
     *
     * @return FindPrincipalReferenceStatus for the principal reference search,
     * PRINCIPAL_NOT_SPECIFIED if there is no ownerRef element.
     *
     * @throws WTException if there was any genuine problem in trying to find the WTPrincipalReference
     *
     */
    public static FindPrincipalReferenceStatus getOwnerFromXML(IxbHndHelper.ElementObjectPair attrObjPair, Importer importer) throws WTException {

        IxbElement attrElem = attrObjPair.element;
        IxbElement ownerRefElem = attrElem.getElement("ownerRef");
        if(ownerRefElem == null) {
            attrObjPair.object = null;
            return FindPrincipalReferenceStatus.PRINCIPAL_NOT_SPECIFIED;            
        }            
        IxbElement principalRefElem = ownerRefElem.getElement("WTPrincipalReference");
        // The delegate stores its result in the temporary pair, which is copied back so the caller
        // sees it on its own pair.
        IxbHndHelper.ElementObjectPair tempAttrObjPair = new IxbHndHelper.ElementObjectPair(principalRefElem, null);
        FindPrincipalReferenceStatus result = 
                ExpImpForWTPrincipalReferenceAttr.getPrincipalReferenceFromXML(tempAttrObjPair, importer);
        attrObjPair.object = tempAttrObjPair.object;
        return result;
    }

    /**
     * Imports the principal reference from the WTPrincipalReference element below the given element,
     * without creating the principal if it does not exist.
     *
     * @param bizObj is the object being imported whose ownership is being imported.
     *
     * @param attrElem is the ownerRef element containing the WTPrincipalReference element.
     *
     * @param importer is the importer for the deployment.
     *
     * @return the imported principal reference, or a WTPrincipalReferenceAction, or null.
     *
     * @throws WTException.
     *
     */
    protected Object getPrincipalReference(Object bizObj, IxbElement attrElem, Importer importer) throws WTException {

        IxbElement principalRefElem = attrElem.getElement("WTPrincipalReference");
        // The flag tells the principal import not to create a missing principal; a missing owner
        // then resolves to null, and importAttribute reports it as not found.
        importer.generalContext.put("PRINCIPAL_REF_CREATE_IF_NEEDED", Boolean.FALSE);
        return IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, bizObj, principalRefElem, importer);
    }

    /**
     * The boolean is passed through unchanged to the ownership service; both callers in this class
     * pass false.
     */
    protected Ownable assignOwnership(Ownable ownable, WTPrincipalReference ref, boolean useCOIForThisOperation) throws WTException {
        return OwnershipHelper.service.assignOwnership(ownable, ref, useCOIForThisOperation);
    }

    protected Ownable releaseOwnership(Ownable ownable, boolean useCOIForThisOperation) throws WTException {
        return OwnershipHelper.service.releaseOwnership(ownable, useCOIForThisOperation);
    }

    protected static WTPrincipalReference getCurrentPrincipalReference() throws WTException {
        return SessionHelper.manager.getPrincipalReference();
    }

    protected static boolean hasAccess(Object obj, AccessPermission permission) throws WTException {
        return AccessControlHelper.manager.hasAccess(obj, permission);
    }
    
}
