package wt.epm.annotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.ndi.EPMNDStructureAnnotation;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Annotate the given member link as per the annotation specified by the client.
 */
class EPMAnnotationProcessor {
    /**
     * Stores the final result(EPMMemberLinks) after annotations.
     */
    private WTCollection memberLinksCollection = new WTHashSet();

    /**
     * Store the non persistent link vs Annotation mapping.
     */
    private Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> nonPersistentMemberLinks = new HashMap<>();

    /**
     * Store the persistent annotated links mapping vs Annotation.
     */
    private Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> persistentLinksWithAnnotation = new HashMap<>();

    /**
     * Store the persistent unannotated links that are suppressed vs Annotation.
     */
    private Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> persistentSuppressedLinksWithoutAnnotation = new HashMap<>();

    /**
     * Store the persistent unannotated links that are not suppressed vs Annotation.
     */
    private Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> persistentUnsuppressedLinksWithoutAnnotation = new HashMap<>();

    /**
     * It is a map which stores the Doc vs AnnotationType(Used to check whether doc is suppressed or not while processing remove member annotation).
     */
    private WTKeyedMap docVsAnnotationTypeMap = null;

    /**
     * It is a map which contain MemberLink  vs List of StructureAnnotation(list input to APIs).
     */
    private WTKeyedMap annotationApiInput = new WTKeyedHashMap();

    /**
     * It is a collection of persistent annotated member link.
     */
    private WTCollection persistentAnnotatedMemberLinks = new WTHashSet();

    /**
     * Collection to store the ignored member links.
     */
    private WTCollection ignoredMemberLinks = new WTHashSet();

    /**
     * Holds Persistent link to combination of old and new annotation. Used to replace exisitng annotation with new one.
     */
    private WTKeyedHashMap annotatable2changedAnnotation = new WTKeyedHashMap();

    /**
     * Store the Member Link to be aborted for annotation.
     */
    private Collection<EPMMemberLink> abortAnnotationApiInput = new HashSet<>();

    /**
     * It collects the aborted links.
     */
    private WTCollection abortAnnotationApiOutput = new WTHashSet();

    /**
     * To store Annotation result with a category so that client can display different category accordingly.
     */
    Map<EPMClientAnnotationHelper.LinkCategory, WTCollection> statusVsMemberLinks = new HashMap<>();

    /*
    This mapping contains only persistent annotated links and their first annotation.
    */
    private Map<EPMMemberLink, EPMStructureAnnotation> annotatable2Annotations;

    private static final int DEP_T_NON_PLACED_MEMBER = 131072;

    private static final int DEP_T_MEMBER = 2;

    private static final EPMLogger logger = EPMLogger.getLogger(EPMAnnotationProcessor.class);

    /**
     * To process annotation.
     * @param addAnnotationInput input collection of links with annotation.
     * @return processed links, excluding the ignored ones
     * @throws WTException
     */
    WTCollection processAnnotation(Map<EPMStructureAnnotationType, WTCollection> addAnnotationInput) throws WTException {
        // checkAnnotatedLinks runs first, so any unsupported type or already-annotated link throws
        // before a transaction is opened and nothing is grouped or changed.
        WTCollection ignoredAndChangedCollection = processAnnotations(checkAnnotatedLinks(addAnnotationInput));
        // Ignored links are also put into memberLinksCollection by processAnnotations, so they are
        // taken out here; the caller gets only links that were annotated or aborted.
        ignoredAndChangedCollection.removeAll(ignoredMemberLinks);
        return ignoredAndChangedCollection;
    }

    /**
     * Validates the requested annotation types and rejects links that are already annotated.
     * @param addAnnotationInput
     * @throws WTException
     */
    private Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> checkAnnotatedLinks(Map<EPMStructureAnnotationType, WTCollection> addAnnotationInput) throws WTException {

        Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> newAddAnnotationInput = new HashMap<>();
        Set<Map.Entry<EPMStructureAnnotationType, WTCollection>> annotations = addAnnotationInput.entrySet();
        for (Map.Entry<EPMStructureAnnotationType, WTCollection> annotation : annotations) {

            EPMStructureAnnotationType annotationType = annotation.getKey();
            if (annotationType == null) {
                throw new WTException("EPMStructureAnnotationType is invalid");
            }
            // Only REMOVE, ADD_UNPLACED and ADD_PACKAGED get through this entry point; every other
            // type, including SUPPRESS, RESUME and UPDATE_PACKAGED, is rejected with message 301.
            boolean nonOverideable = false;
            if (annotationType.equals(EPMStructureAnnotationType.REMOVE) || annotationType.equals(EPMStructureAnnotationType.ADD_UNPLACED) || annotationType.equals(
                                                                                                      EPMStructureAnnotationType.ADD_PACKAGED)) {
                nonOverideable = false;
            } else {
                nonOverideable = true;
            }

            if (nonOverideable) {
                Object[] args = {annotationType};
                WTMessage message = new WTMessage(EPMResource.class.getName(), EPMResource.ANNOTATION_NOT_SUPPORTED, args);
                throw new EPMNonOverrideableConflictException(Collections.EMPTY_LIST, message);
            }

            // The lookup is by the key just read, so it returns the same collection as
            // annotation.getValue().
            WTCollection annotatableInput = addAnnotationInput.get(annotationType);
            Iterator annotatableIT = annotatableInput.persistableIterator();
            EPMMemberLink annotatable;
            while (annotatableIT.hasNext()) {
                annotatable = (EPMMemberLink) annotatableIT.next();
                // Any link that already carries an annotation fails the whole request, so on this
                // path the annotated-link branches of processAnnotations are never reached.
                if (annotatable.isAnnotated()) {
                    WTMessage message = new WTMessage(EPMResource.class.getName(), EPMResource.LINK_ALREADY_ANNOTATED, null);
                    throw new EPMNonOverrideableConflictException(Collections.EMPTY_LIST, message);
                }
            }
            // The input is copied into a plain HashSet so that later grouping works on
            // EPMMemberLink objects and does not touch the caller's WTCollection.
            newAddAnnotationInput.put(annotationType, new HashSet(annotatableInput.persistableCollection()));

        }
        return newAddAnnotationInput;
    }

    /**
     * Process the given annotation for incoming member links.
     * @param addAnnotationInput cllection containing EPMMemberLink-Annotable and value
     * @throws WTException
     */
    WTCollection processAnnotations(Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> addAnnotationInput) throws WTException {
        Transaction trx = null;
        try {
            long start = System.currentTimeMillis();
            // Every step below runs in one transaction. Service calls made during grouping, such
            // as aborting an annotation or deleting an ADD link, are undone together with the rest
            // if a later step throws.
            trx = new Transaction();
            trx.start();

            /*
              Iterating the incoming map(EPMMemberLink, EPMStructureAnnotation) separating the persistents and non persistents.
              */
            Set<Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>>> annotations = addAnnotationInput.entrySet();
            for (Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>> annotation : annotations) {
                //Validate the incoming annotation
                EPMStructureAnnotationType annotationType = annotation.getKey();
                // Unsupported types are rejected before any link of that type is grouped.
                isSupportedAnnotation(annotationType);
                groupMemberLinksBasedOnType(annotationType, annotation.getValue());
            }
            //Process the non persistent links.
            processNonPersistentLinks();

            //Check for any Persistent link is having remove annotation.
            collectPersistentLinksWithRemoveAnnotation();//Collect the Persistent links(with REMOVE annotation).

            //Process the persistent unannotated links.
            processUnsuppressedPersistentLinks();
            // This runs after collectPersistentLinksWithRemoveAnnotation because the REMOVE
            // branches here and in the unsuppressed step read docVsAnnotationTypeMap, which is
            // still null before that call.
            processSuppressedPersistentLinks();
            //Processing Persistent Links with Annotation.
            processPersistentLinksWithAnnotation();

            /*
             *abort the member link annotation
             */
            long begin = System.currentTimeMillis();
            // Aborts are sent in one batch before new annotations are added. A link collected here
            // by a REMOVE or RESUME request has only its old annotation dropped and does not get a
            // new one.
            abortAnnotation(abortAnnotationApiInput);
            if (logger.isDebugEnabled()) {
                logger.debug("Time for aborting annotation" + (System.currentTimeMillis() - begin));
            }
            memberLinksCollection.addAll(abortAnnotationApiOutput);
            statusVsMemberLinks.put(EPMClientAnnotationHelper.LinkCategory.ABORTED, abortAnnotationApiOutput);
            WTCollection annotationResult = new WTHashSet();
            /*
             *Process the annotation
             */
            begin = System.currentTimeMillis();
            // The add service is called only when at least one link was prepared, so an
            // all-ignored request makes no service call.
            if (!annotationApiInput.isEmpty()) {
                annotationResult.addAll(EPMAnnotationHelper.service.addStructureAnnotations(annotationApiInput));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Time for applying annotation" + (System.currentTimeMillis() - begin));
            }

            // Replacements go through the change service and not the add service, so one
            // annotation is swapped for another on the same link. Only ADD_UNPLACED links moved to
            // UPDATE_PACKAGED end up here.
            if (!annotatable2changedAnnotation.isEmpty()) {
                begin = System.currentTimeMillis();

//          Replaces the existing annotation by Removing the existing and adding the new annotation.
                annotationResult.addAll(EPMAnnotationHelper.service.changeStructureAnnotations(annotatable2changedAnnotation));
                if (logger.isDebugEnabled()) {
                    logger.debug("Memberlinks marked for annotation replacement :" + annotatable2changedAnnotation);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Time for annotation processing " + (System.currentTimeMillis() - begin));
                }
            }
            //storing Category vs MemberLinks for the client to process on that.
            statusVsMemberLinks.put(EPMClientAnnotationHelper.LinkCategory.ANNOTATED, annotationResult);
            memberLinksCollection.addAll(annotationResult);

            //storing Category vs MemberLinks for the client to process on that.
            statusVsMemberLinks.put(EPMClientAnnotationHelper.LinkCategory.IGNORED, ignoredMemberLinks);
            memberLinksCollection.addAll(ignoredMemberLinks);
            // trx is cleared only after a successful commit, so the finally block rolls back on
            // any exception thrown above, including the conflict exceptions raised for invalid
            // requests.
            trx.commit();
            trx = null;
            if (logger.isDebugEnabled()) {
                logger.debug("Time for annotation processing " + (System.currentTimeMillis() - start));
            }
            // The result holds aborted, annotated and ignored links together; statusVsMemberLinks
            // keeps them apart by category.
            return memberLinksCollection;
        } finally {
            if (trx != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("AnnotatonProcessing::Rollback transaction");
                }
                // Rollback happens only when commit was not reached.
                trx.rollback();
            }
        }
    }

    /**
     * To store the operation result with a category. It will help client to get the result operation wise.
     * @param addAnnotationInput
     * @return
     * @throws WTException
     */
    Map<EPMClientAnnotationHelper.LinkCategory, WTCollection> processAnnotationsByCategory(Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> addAnnotationInput) throws
            WTException {
        // The returned map is filled as a side effect of processAnnotations, so the combined
        // collection it returns is not needed here.
        processAnnotations(addAnnotationInput);
        return statusVsMemberLinks;
    }


    /**
     * Output is collected in abortAnnotationApiOutput and not returned, so the caller can record
     * it under the ABORTED category.
     */
    private void abortAnnotation(Collection<EPMMemberLink> links) throws WTException {
        /**
         * This can be called even if there is no members to abort.
         * In such cases, don't invoke the api.
         */
        if (!links.isEmpty()) {
            WTHashSet linksSet = new WTHashSet();
            linksSet.addAll(links);
            abortAnnotationApiOutput.addAll
                    ((EPMAnnotationHelper.service.abortAnnotation(linksSet)).persistableCollection());
        }
    }

    /**
     * It will collect the Persistent member links with remove annotation,so that their corresponding EPMDocuments will be used to check
     * whether that doc is suppressed or not.
     */
    private void collectPersistentLinksWithRemoveAnnotation() throws WTException {
        // This set gathers the parent documents of every persistent link that asks for REMOVE,
        // annotated or not. The parent lookup is then done in one batch.
        WTHashSet usedBys = new WTHashSet();
        collectPersistentLinksWithRemoveAnnotation(persistentSuppressedLinksWithoutAnnotation, usedBys);
        collectPersistentLinksWithRemoveAnnotation(persistentUnsuppressedLinksWithoutAnnotation, usedBys);
        collectPersistentLinksWithRemoveAnnotation(persistentLinksWithAnnotation, usedBys);
        // Later REMOVE handling reads this map per parent. A missing entry means the parent has no
        // REMOVE-related annotation, and the request is rejected with message 301.
        docVsAnnotationTypeMap = EPMOperationWrapper.getRemoveAnnotation(usedBys);

    }

    private void collectPersistentLinksWithRemoveAnnotation(Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> persistentLinks,
                                                            WTCollection usedBys) {
        Set<Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>>> elements = persistentLinks.entrySet();
        for (Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>> element : elements) {
            if (element.getKey().equals(EPMStructureAnnotationType.REMOVE)) {
                Collection<EPMMemberLink> memberLinks = element.getValue();
                for (EPMMemberLink memberLink : memberLinks) {
                    // Only the parent (usedBy) side is needed, because a REMOVE request is decided
                    // by the state of the parent document.
                    EPMDocument root = memberLink.getUsedBy();
                    usedBys.add(root);

                }
            }
        }
    }

    /**
     * Grouping the member links which belongs to the same annotation action so that processing it will be easy for different annotation type.
     * @param type
     * @param links
     * @throws WTException
     */
    private void groupMemberLinksBasedOnType(EPMStructureAnnotationType type, Collection<EPMMemberLink> links) throws WTException {
        // Each link goes into exactly one of four groups, keyed by the requested type: persistent
        // annotated, persistent suppressed unannotated, persistent unsuppressed unannotated, or
        // non-persistent.
        for (EPMMemberLink link : links) {
            /*
            1 Store the annotated persistent links in one collection.
            2 Store the suppressed persistent links in one collection.
            3 Store the UnSuppressed persistent links in one collection.
            4 Store the non persistent leafs in one collection.
            */
            if (PersistenceHelper.isPersistent(link)) {
                //Persistent annotated link
                if (link.isAnnotated()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(type+"  Adding memberLink: "+link+" to persistentLinksWithAnnotation collection ");
                    }
                    addMemberLinkToCollection(type, persistentLinksWithAnnotation, link);//Collecting persistent links with annotation.
                    persistentAnnotatedMemberLinks.add(link);//Collecting persistent annotated member links
                } else { //Persistent unannotated links
                    if (link.isSuppressed()) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(type+"  Adding memberLink: "+link+" to persistentSuppressedLinksWithoutAnnotation collection ");
                        }
                        addMemberLinkToCollection(type, persistentSuppressedLinksWithoutAnnotation, link);//persistent suppressed unannotaed links
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace(type+"  Adding memberLink: "+link+" to persistentUnsuppressedLinksWithoutAnnotation collection ");
                        }
                        addMemberLinkToCollection(type, persistentUnsuppressedLinksWithoutAnnotation, link);//persistent unsuppressed unannotaed links
                    }
                }
            } else {
                //Those are non persistent links.
                if (logger.isTraceEnabled()) {
                    logger.trace(type+"  Adding memberLink: "+link+" to nonPersistentMemberLinks collection ");
                }
                addMemberLinkToCollection(type, nonPersistentMemberLinks, link);
            }
        }
    }

    /**
     * To collect the links into collection based on type
     * @param type
     * @param mapToBeUsed
     * @param link
     * @throws WTException
     */
    private void addMemberLinkToCollection(EPMStructureAnnotationType type, Map<EPMStructureAnnotationType, Collection<EPMMemberLink>> mapToBeUsed,
                                           EPMMemberLink link) throws WTException {
        // The per-type bucket is created on first use. Because it is a HashSet, the same link
        // requested twice under one type is held once.
        Collection links = mapToBeUsed.get(type);
        if (links == null) {
            links = new HashSet();
            mapToBeUsed.put(type, links);
        }
        links.add(link);

    }

    /**
     * Process the all non persistent links.
     * @throws WTException
     */
    private void processNonPersistentLinks() throws WTException {
        Set<Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>>> elements = nonPersistentMemberLinks.entrySet();
        for (Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>> element : elements) {
            EPMStructureAnnotationType type = element.getKey();
            Collection<EPMMemberLink> memberLinks = element.getValue();
            // A new unplaced member is stored as required and fixed, and gets the unplaced
            // dependency type and placed=false.
            if (type.equals(EPMStructureAnnotationType.ADD_UNPLACED)) {
                setDepType(memberLinks, DEP_T_NON_PLACED_MEMBER);
                setPlaced(memberLinks, false);
                setRequired(memberLinks, true);
                setFixed(memberLinks, true);
                // Defaults are filled only where missing. An existing child name or quantity on
                // the link is kept.
                setAsStoredChildName(memberLinks);
                setQuantity(memberLinks);
                prepareAnnotationsAPIInput(memberLinks, EPMStructureAnnotationType.ADD_UNPLACED);
            } else {
                if (type.equals(EPMStructureAnnotationType.ADD_PACKAGED)) {
                    // A packaged member gets the member dependency type and is placed, unlike
                    // ADD_UNPLACED.
                    setDepType(memberLinks, DEP_T_MEMBER);
                    setPlaced(memberLinks, true);
                    setRequired(memberLinks, true);
                    setFixed(memberLinks, true);
                    setQuantity(memberLinks);
                    setAsStoredChildName(memberLinks);
                    prepareAnnotationsAPIInput(memberLinks, EPMStructureAnnotationType.ADD_PACKAGED);
                } else {

                    /*
                     * The remaining annotations are not allowed on non persistent links.
                     */

                    if (type.equals(EPMStructureAnnotationType.REMOVE)) {
                        throwException("303", type);
                    } else {
                        if (type.equals(EPMStructureAnnotationType.SUPPRESS)) {
                            throwException("303", type);
                        } else {
                            if (type.equals(EPMStructureAnnotationType.RESUME)) {
                                throwException("303", type);
                            } else {
                                if (type.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                                    throwException("303", type);
                                }
                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * This always throws and never returns normally. The conflict exception carries an empty list,
     * so no link is named in it.
     */
    private void throwException(String resourceKey, EPMStructureAnnotationType annotationType) throws EPMNonOverrideableConflictException {
        Object[] args = {annotationType};
        WTMessage message = new WTMessage(EPMResource.class.getName(), resourceKey, args);
        throw new EPMNonOverrideableConflictException(Collections.EMPTY_LIST, message);
    }

    /**
     * The loop stops at the first veto, so links before it keep the new value until the
     * transaction rolls back. The veto's own message is not kept in the new exception.
     */
    private void setDepType(Collection<EPMMemberLink> links, int depType) throws WTException {
        try {
            for (EPMMemberLink link : links) {
                link.setDepType(depType);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException("Veto Exception while setting dependency type");
        }
    }

    private void setRequired(Collection<EPMMemberLink> links, boolean required) throws WTException {
        try {
            for (EPMMemberLink link : links) {
                link.setRequired(required);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException("Veto Exception while setting required flag");
        }
    }

    private void setAsStoredChildName(Collection<EPMMemberLink> links) throws WTException {
        try {
            for (EPMMemberLink link : links) {
                // Only links with no name are filled, using the CAD name of the child master. This
                // assumes getUses() is an EPMDocumentMaster.
                if (link.getAsStoredChildName() == null) {
                    link.setAsStoredChildName(((EPMDocumentMaster) link.getUses()).getCADName());
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException("Veto Exception while setting asStoredChildName");
        }
    }

    private void setFixed(Collection<EPMMemberLink> links, boolean fixed) throws WTException {
        try {
            for (EPMMemberLink link : links) {
                link.setFixed(fixed);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException("Veto Exception while setting Fixed flag");
        }
    }

    private void setQuantity(Collection<EPMMemberLink> links) throws WTException {
        for (EPMMemberLink link : links) {
            // A missing quantity defaults to 1 each, for example Quantity 1.0 EA. An existing
            // quantity is left unchanged.
            if (link.getQuantity() == null) { //if the link has no quantity, default to one of type EA.
                link.setQuantity(Quantity.newQuantity(1.0, QuantityUnit.EA));
            }
        }
    }

    private void setPlaced(Collection<EPMMemberLink> links, boolean placed) throws WTException {
        try {
            for (EPMMemberLink link : links) {
                link.setPlaced(placed);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException("Veto Exception while setting placed flag");
        }
    }

    /**
     * Process all the unsuppressed links which do not have any annotations on them.
     * @throws WTException
     */
    private void processUnsuppressedPersistentLinks() throws WTException {
        Set<Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>>> elements = persistentUnsuppressedLinksWithoutAnnotation.entrySet();
        for (Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>> element : elements) {
            EPMStructureAnnotationType type = element.getKey();
            Collection<EPMMemberLink> memberLinks = element.getValue();
            // Add types apply only to links that are not yet stored. A stored link that is neither
            // annotated nor suppressed is rejected with message 302.
            if (type.equals(EPMStructureAnnotationType.ADD_UNPLACED)) {
                throwException("302", type);
            } else {
                if (type.equals(EPMStructureAnnotationType.ADD_PACKAGED)) {
                    throwException("302", type);
                } else {
                    if (type.equals(EPMStructureAnnotationType.REMOVE)) {
                        /*
                         * For remove annoation check whether the parent doc is suppressed or not and this can be done using docVsAnnotationTypeMap.
                         */
                        for (EPMMemberLink link : memberLinks) {
                            EPMDocument parentDoc = (EPMDocument) link.getUsedBy();
                            EPMStructureAnnotationType parentAnnType = (EPMStructureAnnotationType) docVsAnnotationTypeMap.get(parentDoc);
                            //Need this to handle a remove annotation on persistent member link in which parents has no remove annotation.
                            if (parentAnnType == null) {
                                throwException("301", type);
                            } else if (parentAnnType.equals(EPMStructureAnnotationType.SUPPRESS)) {
                                prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.SUPPRESS);
                            } else {
                                prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.REMOVE);
                            }
                        }
                    } else {
                        if (type.equals(EPMStructureAnnotationType.SUPPRESS)) {
                            prepareAnnotationsAPIInput(memberLinks, EPMStructureAnnotationType.SUPPRESS);
                        } else {
                            // A link that is not suppressed cannot be resumed, so RESUME fails
                            // with 302.
                            if (type.equals(EPMStructureAnnotationType.RESUME)) {
                                throwException("302", type);
                            } else {
                                if (type.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                                    //Only fixed links can be updated to packaged,
                                    //others are rejected with an exception.
                                    for (EPMMemberLink link : memberLinks) {
                                        EPMDocument parentDoc = (EPMDocument) link.getUsedBy();
                                        // Only fixed links can become packaged. They are switched
                                        // to the member dependency type and placed before the
                                        // annotation is recorded, so the new state is saved with
                                        // it.
                                        if (link.isFixed()) {
                                            try {
                                                link.setDepType(DEP_T_MEMBER);
                                                link.setPlaced(true);
                                                prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.UPDATE_PACKAGED);
                                            } catch (WTPropertyVetoException e) {
                                                throw new WTException("Veto Exception while setting dependency type");
                                            }
                                        } else {
                                            throwException("302", type);
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Process all the unannotated supressed links.
     * @throws WTException
     */
    private void processSuppressedPersistentLinks() throws WTException {

        Set<Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>>> elements = persistentSuppressedLinksWithoutAnnotation.entrySet();
        for (Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>> element : elements) {
            EPMStructureAnnotationType type = element.getKey();
            Collection<EPMMemberLink> memberLinks = element.getValue();
            // A suppressed stored link cannot take an add annotation, so it fails with message
            // 304.
            if (type.equals(EPMStructureAnnotationType.ADD_UNPLACED)) {
                throwException("304", type);
            } else {
                if (type.equals(EPMStructureAnnotationType.ADD_PACKAGED)) {
                    throwException("304", type);

                } else {
                    if (type.equals(EPMStructureAnnotationType.REMOVE)) {
                        // A link that is already suppressed under a suppressed parent is left
                        // ignored. Under any other listed parent it is removed, and with no parent
                        // entry the request fails with 301.
                        for (EPMMemberLink link : memberLinks) {
                            EPMDocument parentDoc = (EPMDocument) link.getUsedBy();
                            EPMStructureAnnotationType parentAnnType = (EPMStructureAnnotationType) docVsAnnotationTypeMap.get(parentDoc);
                            //Need this to handle a remove annotation on persistent member link in which parents has no remove annotation.

                            if (parentAnnType == null) {
                                throwException("301", type);
                            } else if (parentAnnType.equals(EPMStructureAnnotationType.SUPPRESS)) {
                                ignoredMemberLinks.add(link);
                            } else {
                                prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.REMOVE);
                            }
                        }
                    } else {
                        if (type.equals(EPMStructureAnnotationType.RESUME)) {
                            // RESUME is valid only here, on suppressed links that carry no
                            // annotation.
                            prepareAnnotationsAPIInput(memberLinks, EPMStructureAnnotationType.RESUME);
                        } else {
                            if (type.equals(EPMStructureAnnotationType.SUPPRESS)) {
                                // The link is already suppressed, so no annotation is added and it
                                // is reported as ignored.
                                ignoredMemberLinks.addAll(new WTHashSet(memberLinks));
                            } else {
                                if (type.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                                    //Only fixed links can be updated to packaged,
                                    //others are rejected with an exception.
                                    for (EPMMemberLink link : memberLinks) {
                                        if (link.isFixed()) {
                                            try {
                                                link.setDepType(DEP_T_MEMBER);
                                                link.setPlaced(true);
                                                prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.UPDATE_PACKAGED);
                                            } catch (WTPropertyVetoException e) {
                                                throw new WTException("Veto Exception while setting dependency type");
                                            }
                                        } else {
                                            throwException("302", type);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Process the all the annotated ones.
     * @throws WTException
     */
    private void processPersistentLinksWithAnnotation() throws WTException {

        // This must run before any per-link handler below, because each one reads
        // annotatable2Annotations. Only the first annotation of each link is used.
        annotatable2Annotations = getStructureAnnotationsForLinks(persistentAnnotatedMemberLinks);

        Set<Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>>> elements = persistentLinksWithAnnotation.entrySet();
        for (Map.Entry<EPMStructureAnnotationType, Collection<EPMMemberLink>> element : elements) {
            EPMStructureAnnotationType type = element.getKey();
            Collection<EPMMemberLink> memberLinks = element.getValue();
            // These are independent ifs on a single key. Each map entry matches at most one
            // branch, and types with no branch are skipped.
            if (type.equals(EPMStructureAnnotationType.ADD_UNPLACED) || type.equals(EPMStructureAnnotationType.ADD_PACKAGED)) {
                processPersistentLinksWithAnnotationForADD(memberLinks);
            }
            if (type.equals(EPMStructureAnnotationType.REMOVE) || type.equals(EPMStructureAnnotationType.SUPPRESS)) {
                processPersistentLinksWithAnnotationForREMOVE(type, memberLinks);
            }
            if (type.equals(EPMStructureAnnotationType.RESUME)) {
                processPersistentLinksWithAnnotationForRESUME(memberLinks);
            }
            if (type.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                processAnnotatedLinksForUPDATE_PACKAGED(memberLinks);
            }
        }

    }

    /**
     * @param memberLinks
     * @throws WTException
     */
    private void processPersistentLinksWithAnnotationForADD(Collection<EPMMemberLink> memberLinks) throws WTException {
        for (EPMMemberLink memberLink : memberLinks) {
            processPersistentLinkWithAnnotationForADD(memberLink);
        }
    }

    /**
     * Performing UPDATE_PACKAGED on the links which has been annotated.
     * @param annotatedLinks
     * @throws WTException
     */
    private void processAnnotatedLinksForUPDATE_PACKAGED(Collection<EPMMemberLink> annotatedLinks) throws WTException {
        for (EPMMemberLink annotatedLink : annotatedLinks) {
            processAnnotatedLinkForUPDATE_PACKAGED(annotatedLink);
        }
    }

    /**
     * Process the links which have been already annotated.
     * @param link
     * @throws WTException
     */
    private void processPersistentLinkWithAnnotationForADD(EPMMemberLink link) throws WTException {
        // This reads the existing annotation, not the requested one. A link that has no annotation
        // mapped here gives null and throws NullPointerException.
        EPMStructureAnnotation epmStructureAnnotation = annotatable2Annotations.get(link);
        EPMStructureAnnotationType type = epmStructureAnnotation.getAnnotationType();
        isSupportedAnnotation(type);
        /*
         * Aborting the supressed links to make that member resumed and this case
         * we have to consider links with other than UPDATE_PACKAGED and ADD_XXXX
         * If it is associated with UPDATE_PACKAGED and ADD_XXXX we are just ignoring
         * them(Ignore different kind of annotation for the Member if it is parentPresent and annotated).
         */
        if (type.equals(EPMStructureAnnotationType.REMOVE) || type.equals(EPMStructureAnnotationType.SUPPRESS)) {
            //If it is removed or suppressed, abort the existing annotation.
            abortAnnotationApiInput.add(link);
        }
        // An add request on a link that already holds RESUME, UPDATE_PACKAGED or an add annotation
        // changes nothing and is reported as ignored.
        if (type.equals(EPMStructureAnnotationType.RESUME) || type.equals(EPMStructureAnnotationType.UPDATE_PACKAGED) || type.equals(
                                                                                                                                     EPMStructureAnnotationType.ADD_UNPLACED) || type.equals(
                                                                                                                                                                                             EPMStructureAnnotationType.ADD_PACKAGED)) {
            ignoredMemberLinks.add(link);
        }

    }

    /**
     * Applies UPDATE_PACKAGED on annotated persistent links, depending
     * on the annotation they already carry.
     */
    private void processAnnotatedLinkForUPDATE_PACKAGED(EPMMemberLink annotatedLink) throws WTException {
        EPMStructureAnnotation epmStructureAnnotation = annotatable2Annotations.get(annotatedLink);
        EPMStructureAnnotationType annotationType = epmStructureAnnotation.getAnnotationType();
        isSupportedAnnotation(annotationType);
        // An existing REMOVE, SUPPRESS or RESUME on a fixed link is aborted right away, not in the
        // later batch, so the returned link can be made packaged in the same run.
        if (annotationType.equals(EPMStructureAnnotationType.REMOVE) || annotationType.equals(EPMStructureAnnotationType.SUPPRESS) || annotationType.equals(
                                                                                                                                                        EPMStructureAnnotationType.RESUME)) {
            if (annotatedLink.isFixed()) {
                try {
                    // The service result is used from here on, because later changes must apply to
                    // the link it returns.
                    EPMMemberLink link = (EPMMemberLink) EPMAnnotationHelper.service.abortAnnotation(annotatedLink);
                    link.setDepType(DEP_T_MEMBER);
                    link.setPlaced(true);
                    prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.UPDATE_PACKAGED);
                } catch (WTPropertyVetoException e) {
                    throw new WTException("Veto Exception while setting dependency type");
                }
            } else {
                throwException("312", EPMStructureAnnotationType.UPDATE_PACKAGED);
            }
        } else {
            if (annotationType.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                //ignore this link since this link has already annotated.
                ignoredMemberLinks.add(annotatedLink);
            } else {
                // An unplaced add on a fixed link is turned into a packaged add by replacing the
                // annotation in place, not by aborting it. Aborting an add annotation would delete
                // the link.
                if (annotationType.equals(EPMStructureAnnotationType.ADD_UNPLACED)) {
                    /*
                    1 Validate link is fixed or not.
                    2 If fixed, prepare for update.
                    2.1 Create StructureAnnotation for ADD_PACKAGED.
                    2.2 Set the link & annotation for Replacement.
                     */
                    if (!annotatedLink.isFixed()) {
                        throwException("312", EPMStructureAnnotationType.UPDATE_PACKAGED);
                    } else {
                        try {
                            annotatedLink.setDepType(DEP_T_MEMBER);
                            annotatedLink.setPlaced(true);
                            EPMStructureAnnotation annToBeReplaced = annotatable2Annotations.get(annotatedLink);
                            WTKeyedHashMap epmStrAnn2AnnApi = new WTKeyedHashMap();
                            // The inner map goes from the current annotation to its replacement,
                            // which is what changeStructureAnnotations receives for this link.
                            epmStrAnn2AnnApi.put(annToBeReplaced, getNDStructureAnnotationImpl(EPMStructureAnnotationType.ADD_PACKAGED));
                            annotatable2changedAnnotation.put(annotatedLink, epmStrAnn2AnnApi);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException("Veto Exception while setting dependency type");
                        }
                    }
                } else {
                    // A fixed link that is already a packaged add is left as it is. A link that is
                    // not fixed fails with 312, the same as the other branches.
                    if (annotationType.equals(EPMStructureAnnotationType.ADD_PACKAGED)) {
                        if (!annotatedLink.isFixed()) {
                            throwException("312", EPMStructureAnnotationType.UPDATE_PACKAGED);
                        } else {
                            ignoredMemberLinks.add(annotatedLink);
                        }
                    }
                }
            }

        }
    }


    /**
     * Process all the persistent link whixh has already annotated.
     * @param type
     * @param memberLinks
     * @throws WTException
     */
    private void processPersistentLinksWithAnnotationForREMOVE(EPMStructureAnnotationType type, Collection<EPMMemberLink> memberLinks) throws WTException {
        for (EPMMemberLink link : memberLinks) {
            processPersistentLinkWithAnnotationForREMOVE(type, link);
        }
    }

    /**
     * Process the links for "REMOVE" or "SUPPRESS" action which has already annotated.
     * @param type
     * @param link
     * @throws WTException
     */
    private void processPersistentLinkWithAnnotationForREMOVE(EPMStructureAnnotationType type, EPMMemberLink link) throws WTException {
        EPMStructureAnnotation epmStructureAnnotation = annotatable2Annotations.get(link);
        EPMStructureAnnotationType annotationType = epmStructureAnnotation.getAnnotationType();
        isSupportedAnnotation(annotationType);
        /**
         * Links already annotated with REMOVE are ignored,
         * since the action has already taken place on them.
         */

        if (!annotationType.equals(EPMStructureAnnotationType.ADD_UNPLACED) && !annotationType.equals(EPMStructureAnnotationType.ADD_PACKAGED) && !annotationType.equals(
                                                                                                                                                                                    EPMStructureAnnotationType.SUPPRESS) && !annotationType.equals(
                                                                                                                                                                                                                                                       EPMStructureAnnotationType.RESUME) && !annotationType.equals(
                                                                                                                                                                                                                                                                                                                    EPMStructureAnnotationType.UPDATE_PACKAGED)) {
            ignoredMemberLinks.add(link);
        } else if (annotationType.equals(EPMStructureAnnotationType.ADD_UNPLACED) || annotationType.equals(EPMStructureAnnotationType.ADD_PACKAGED)) {
            /*
             * A link that was only added by annotation is deleted by aborting its annotation.
             */
            if (logger.isTraceEnabled()) {
                logger.trace("MemberLink: " + link + " deleted as part of abort annotation.");
            }
            // Aborting an add annotation deletes the link, so a REMOVE or SUPPRESS on an added
            // link takes it away. The link is not put into any result collection.
            EPMAnnotationHelper.service.abortAnnotation(link);//Deleting the link which has ADD_XXX annotation
        } else {
            if (type.equals(EPMStructureAnnotationType.REMOVE)) {
                EPMDocument parentDoc = (EPMDocument) link.getUsedBy();
                EPMStructureAnnotationType parentAnnType = (EPMStructureAnnotationType) docVsAnnotationTypeMap.get(parentDoc);
                // The same parent rule as for unannotated links applies: no parent entry fails
                // with 301, and a suppressed parent turns REMOVE into SUPPRESS handling.
                if (parentAnnType == null) {
                    throwException("301", type);
                } else if (parentAnnType.equals(EPMStructureAnnotationType.SUPPRESS)) {
                    if (annotationType.equals(EPMStructureAnnotationType.SUPPRESS)) {
                        //ignore this link since this link is already suppressed.
                        ignoredMemberLinks.add(link);
                    } else if (annotationType.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                        //The parent is suppressed: abort the UPDATE_PACKAGED annotation and suppress the link instead.
                        link = (EPMMemberLink) EPMAnnotationHelper.service.abortAnnotation(link);
                        prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.SUPPRESS);
                    } else {
                        // An existing RESUME under a suppressed parent is aborted in the batch,
                        // which puts the link back to its suppressed state.
                        abortAnnotationApiInput.add(link);
                    }
                } else {
                    // Under a parent that is not suppressed, the existing annotation is aborted at
                    // once so that REMOVE can be added to the returned link in the same run.
                    if (annotationType.equals(EPMStructureAnnotationType.SUPPRESS) || annotationType.equals(EPMStructureAnnotationType.UPDATE_PACKAGED) || annotationType
                            .equals(EPMStructureAnnotationType.RESUME)) {
                        //Abort the existing SUPPRESS, UPDATE_PACKAGED or RESUME annotation and add the REMOVE annotation.
                        link = (EPMMemberLink) EPMAnnotationHelper.service.abortAnnotation(link);
                        prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.REMOVE);
                    }
                }

            } else {
                // This is the SUPPRESS request. An existing SUPPRESS is ignored, UPDATE_PACKAGED
                // is swapped for SUPPRESS, and RESUME is aborted in the batch, which suppresses
                // the link again.
                if (annotationType.equals(EPMStructureAnnotationType.SUPPRESS)) {
                    //ignore this link since this link is already suppressed.
                    ignoredMemberLinks.add(link);
                } else if (annotationType.equals(EPMStructureAnnotationType.UPDATE_PACKAGED)) {
                    //Abort the UPDATE_PACKAGED annotation and suppress the link instead.
                    link = ((EPMMemberLink) EPMAnnotationHelper.service.abortAnnotation(link));
                    prepareAnnotationsAPIInput(link, EPMStructureAnnotationType.SUPPRESS);
                } else {
                    abortAnnotationApiInput.add(link);
                }

            }
        }
    }

    /**
     * Process the links which has already annotated with "RESUME" action.
     * @param links
     * @throws WTException
     */
    private void processPersistentLinksWithAnnotationForRESUME(Collection<EPMMemberLink> links) throws WTException {
        for (EPMMemberLink link : links) {
            processPersistentLinkWithAnnotationForRESUME(link);
        }
    }

    /**
     * Process the link which has already annotated with "RESUME" action.
     * @param link
     * @throws WTException
     */
    private void processPersistentLinkWithAnnotationForRESUME(EPMMemberLink link) throws WTException {
        EPMStructureAnnotation epmStructureAnnotation = annotatable2Annotations.get(link);
        EPMStructureAnnotationType annotationType = epmStructureAnnotation.getAnnotationType();
        isSupportedAnnotation(annotationType);
        // Resuming a link suppressed by annotation is done by aborting the SUPPRESS annotation and
        // adding nothing new.
        if (annotationType.equals(EPMStructureAnnotationType.SUPPRESS)) {
            abortAnnotationApiInput.add(link);
        } else {
            //All other annotations are left as they are.
            ignoredMemberLinks.add(link);
        }
    }

    /**
     * Prepare input for "Process annotation" API.
     * @param links
     * @param annotationType
     */
    private void prepareAnnotationsAPIInput(Collection<EPMMemberLink> links, EPMStructureAnnotationType annotationType) {
        for (EPMMemberLink epmMemberLink : links) {
            prepareAnnotationsAPIInput(epmMemberLink, annotationType);
        }
    }

    /**
     * Prepare input for "Process annotation" API.
     * @param link
     * @param type
     */
    private void prepareAnnotationsAPIInput(EPMMemberLink link, EPMStructureAnnotationType type) {
        if (logger.isTraceEnabled()) {
            logger.trace("Adding  annotation : " + type + " on the memberLink:" + link);
        }
        EPMNDStructureAnnotation epmNDStructureAnnotation = getNDStructureAnnotationImpl(type);
        ArrayList epmStrAnnList = new ArrayList();
        epmStrAnnList.add(epmNDStructureAnnotation);
        // put replaces any earlier entry, so each link carries only one annotation in the batch,
        // the last one prepared.
        annotationApiInput.put(link, epmStrAnnList);
    }


    /**
     * To get the the NDStructureAnnotation that has to be Process.
     * @param annotationType
     * @return
     */

    private static EPMNDStructureAnnotation getNDStructureAnnotationImpl(final EPMStructureAnnotationType annotationType) {
        // This is a minimal annotation holder that only reports its type. It is used as input to
        // the add and change services.
        return new EPMNDStructureAnnotation() {
            @Override
            public EPMStructureAnnotationType getType() {
                return annotationType;
            }
        };
    }

    /**
     * Fetching the associated annotations on the member links. This method will fetch only the first annotation on the link.
     * @param annotables
     * @return Map of annotable(EPMMemberLink) vs associated annotation(EPMStructureAnnotation).
     * @throws WTException
     */
    private static Map<EPMMemberLink, EPMStructureAnnotation> getStructureAnnotationsForLinks(WTCollection annotables) throws WTException {

        // This navigates from each link across EPMStructureAnnotationAnnotatableLink to the
        // annotation side and collects, per link, the objects on the other side.
        WTKeyedMap annotable2AnnotationSet = (WTKeyedMap) EPMSrvStructureHelper.service.navigate(
                        annotables, EPMStructureAnnotationAnnotatableLink.class, "annotation", null,
                        new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(), false));
        Map<EPMMemberLink, EPMStructureAnnotation> annotatable2Annotation = new HashMap<>(annotable2AnnotationSet.size());

        Set<WTKeyedMap.WTEntry> entries = annotable2AnnotationSet.entrySet();
        for (WTKeyedMap.WTEntry entry : entries) {
            EPMMemberLink annoatble = (EPMMemberLink) entry.getKeyAsPersistable();
            WTCollection elements = (WTCollection) entry.getValue();//Holds the annotaions on annoatble.
            // Links with no annotations are left out of the result, so callers looking them up get
            // null.
            if (elements != null && !elements.isEmpty()) {
                // Only the first annotation on the link is used.
                EPMStructureAnnotation[] annotationList = (EPMStructureAnnotation[]) elements.toArray(new EPMStructureAnnotation[elements.size()]);
                annotatable2Annotation.put(annoatble, annotationList[0]);
            }

        }
        if (logger.isTraceEnabled()) {
            logger.trace("Annotables to Annotation Map size: " + annotatable2Annotation);
        }
        return annotatable2Annotation;
    }

    /**
     * Checks whether the input annotation is supported or not.
     * @param type
     * @throws WTException
     */
    private void isSupportedAnnotation(EPMStructureAnnotationType type) throws WTException {
        // Replace and matching types are never processed here. They are rejected with message 301
        // both when requested and when already present on a link.
        if (type.equals(EPMStructureAnnotationType.REPLACE_AUTOMATIC) || type.equals(EPMStructureAnnotationType.REPLACE_BY_FT) || type.equals(
                                                                                                                                               EPMStructureAnnotationType.REPLACE_BY_INTCHGRP) || type.equals(
                                                                                                                                                                                                                      EPMStructureAnnotationType.REPLACE_BY_LAYOUT) || type.equals(
                                                                                                                                                                                                                                                                                           EPMStructureAnnotationType.ADD_MATCHING) || type.equals(
                                                                                                                                                                                                                                                                                                                                                                  EPMStructureAnnotationType.UPDATE_MATCHING)) {
            Object[] args = {type};
            WTMessage message = new WTMessage(EPMResource.class.getName(), EPMResource.ANNOTATION_NOT_SUPPORTED, args);
            throw new EPMNonOverrideableConflictException(Collections.EMPTY_LIST, message);
        }

    }
}
