package wt.access.agreement;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.access.AccessControlSurrogate;
import wt.access.SecurityLabeled;
import wt.access.agreement.cache.AgreementMetaDataCacheAuthVersionRange;
import wt.access.agreement.cache.AgreementMetaDataCacheEntry;
import wt.change2.ChangeItem;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.series.SeriesException;
import wt.services.StandardManager;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;

public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr {

    /* ############################# Static Instance Definitions ############################# */
    protected static final Logger log;

    protected static final Logger evalperformanceLog;

    /* ############################# Private Helper Classes ############################# */

    private enum AuthorizedLabels {
        ALL_CLEARED(true),
        SOME_CLEARED(false),
        NONE_CLEARED(false),
        AGREEMENT_NOT_ACTIVE(false), // Not a labels cleared kind of state
        NONE_AUTHORIZED_BY_FILTER(false);

        private final boolean allLabelsCleared; // Used to bubble up an allLabelsCleared sentiment to the calling code

        AuthorizedLabels(boolean allLabelsCleared) {
            this.allLabelsCleared = allLabelsCleared;
        }

        boolean isAllLabelsCleared() {
            return this.allLabelsCleared;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class DefaultAgreementAuthorizationEvaluator {

        private final EvaluationObject evalLabeledObject;

        // Evaluation state fields
        // Evaluation State: evaluateGuardianObjects()
        private List<EvaluationObject> evalGuardianObjectList = null;
        // Evaluation State: evaluateRelatedChangeTypes()
        private Set<AgreementMetaDataCacheEntry> relatedChangeTypeAgreementMetaData = null;

        // The Security Labels that need to be cleared by the Agreement's Authorized Objects
        private Map<String, String> evalSecurityLabelsToClear = null;
        private final AgreementsDelegateFactory relatedChangeDelegateFactory;

        /**
         * Evaluates whether the agreement grants authorization for the given object. Apart from AGREEMENT_NOT_ACTIVE and
         * NONE_AUTHORIZED_BY_FILTER, the result is one of:<ul>
         * <li><b>ALL_CLEARED</b> - if the object is in the correct lifecycle state and the agreement authorized object grants
         * authorization</li>
         * <li><b>SOME_CLEARED</b> - The agreement's Authorization object is in the correct lifecycle and the filter matched a
         * subset of the security labels to clear
         * </li>
         * <li><b>NONE_CLEARED</b> - the object is either not in the correct lifecycle state or the agreement authorized object
         * does not grant authorization</li>
         * </ul>
         */
        private AuthorizedLabels isAuthorizationGrantedByAgreement(final EvaluationObject evalObject, final AgreementMetaDataCacheEntry agreementMetaData,
                                                                   boolean submitMode) throws WTException {
            AuthorizedLabels returnAuthResult;
            // The active check applies only in submit mode. Guardian evaluation passes false and
            // skips it.
            if (submitMode && !agreementMetaData.isAgreementActive()) {
                if (log.isDebugEnabled()) {
                    log.debug("isAuthorizationGrantedByAgreement() - The agreement is not active.");
                }
                return AuthorizedLabels.AGREEMENT_NOT_ACTIVE;
            } else {
                List<String> filteredLabelsToClear = null;
                // Apply the Security filter
                final Map<String, Set<String>> slFilter = agreementMetaData.getSecurityLabelFilter();
                if (slFilter != null) {
                    filteredLabelsToClear = applySecurityLabelFilter(slFilter, evalSecurityLabelsToClear);
                    if (log.isDebugEnabled()) {
                        log.debug("isAuthorizationGrantedByAgreement() - The agreement is has a Secuirty Label Filter defined. filteredLabelsToClear: " + filteredLabelsToClear);
                    }
                }

                // An empty filteredLabelsToClear means the filter allows none of the labels to be cleared
                if (filteredLabelsToClear != null && filteredLabelsToClear.isEmpty()) {
                    if (log.isDebugEnabled()) {
                        log.debug("isAuthorizationGrantedByAgreement() - None of the labels to be cleared is allowed by the agreement's security label filter.");
                    }
                    return AuthorizedLabels.NONE_AUTHORIZED_BY_FILTER;
                }
                // Stays NONE_CLEARED unless a match below sets result.
                returnAuthResult = AuthorizedLabels.NONE_CLEARED;

                boolean result = false;
                // Make sure the agreement's authorized object is in an appropriate lifecycle state
                if (agreementMetaData.isAuthObjectInLifecycleState(evalObject.getSecurityLabeledObject())) {
                    // Make sure the agreement's authorized object is allowing authorization for the purpose of this evaluation
                    // Is this a Context agreement?
                    if (!agreementMetaData.isContextBasedAgreement()) {
                        // Look for a generic or master oid match.
                        result = (evalObject.getSecurityLabeledObjectGenericOid() != null
                                && agreementMetaData.canAgreementAuthorizedObjectGrantAuthorization(evalObject.getSecurityLabeledObject(), evalObject.getSecurityLabeledObjectGenericOid().getId()))
                                || (evalObject.getSecurityLabeledObjectMasterOid() != null
                                && agreementMetaData.canAgreementAuthorizedObjectGrantAuthorization(evalObject.getSecurityLabeledObject(), evalObject.getSecurityLabeledObjectMasterOid().getId()))
                        ;

                        // If we have a match, make sure the EvalObject is in the correct hierarchy
                        if (result) {
                            // Non-context agreements must also sit in the Exchange container or in
                            // an ancestor container of the object.
                            result = isEvalObjectInCorrectContainer(evalObject, agreementMetaData.getContainerOid());
                        }
                    } else { // Agreement is Context based - only makes sense when the evalObject securityLabeled is a WTContained
                        if (log.isDebugEnabled()) {
                            log.debug("isAuthorizationGrantedByAgreement() - Agreement is a context based agreement");
                        }
                        if (evalObject.getSecurityLabeledObject() instanceof WTContained) {
                            final ObjectIdentifier evalObjectContainerOid = (ObjectIdentifier)WTContainerHelper.getContainerRef((WTContained)evalObject.getSecurityLabeledObject()).getKey();
                            // A context agreement needs an exact match with the object's own
                            // container, not any ancestor. Objects that are not WTContained leave
                            // result false.
                            result = agreementMetaData.getContainerOid().equals(evalObjectContainerOid);
                        } else if (log.isDebugEnabled()) {
                            log.debug("isAuthorizationGrantedByAgreement() - SecurityLabeled object is not a WTContained object");
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("isAuthorizationGrantedByAgreement() - result: " + result);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug("isAuthorizationGrantedByAgreement() - The SecurityLabeled object is not in the correct lifecycle state.");
                }

                if (result) {
                    // The filter result only ever holds keys taken from evalSecurityLabelsToClear,
                    // so equal sizes mean every label passed. For example, with labels A, B and C
                    // and a filter passing A and C, sizes 2 and 3 give SOME_CLEARED. A and C are
                    // removed and B is left for the next agreement.
                    if (filteredLabelsToClear != null && filteredLabelsToClear.size() != evalSecurityLabelsToClear.size()) { // The filter removed something that needed cleared
                        returnAuthResult = AuthorizedLabels.SOME_CLEARED;
                        for (final String label : filteredLabelsToClear) {
                            evalSecurityLabelsToClear.remove(label);
                        }
                    } else {
                        returnAuthResult = AuthorizedLabels.ALL_CLEARED;
                        // Nothing remains to clear. A new map is assigned rather than the old one
                        // being emptied.
                        evalSecurityLabelsToClear = new HashMap<>();
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("isAuthorizationGrantedByAgreement() - OUT; returnAuthResult: " + returnAuthResult);
            }

            return returnAuthResult;
        }

        // Simple utility method
        private Class<?> getChangeItemClass(Object evalObject) {
            Class<?> clazz = null;
            if (evalObject instanceof ChangeItem) {
                clazz = evalObject.getClass();
            } else {
                // Now we know the evalObject is either not a ChangeItem (common case) or it is of an undetermined type
                if (evalObject instanceof AccessControlSurrogate) {
                    Class<?> workerClass;
                    final String typeName = TypedUtility.getClassname(TypeIdentifierUtility.getTypeIdentifier(evalObject));
                    try {
                        workerClass = typeName != null ? Class.forName(typeName) : null;
                        clazz = workerClass != null && ChangeItem.class.isAssignableFrom(workerClass) ? workerClass : null;
                    } catch (ClassNotFoundException e) {
                        // The failure is only logged, and null is returned as for a non-change
                        // object.
                        log.error("Unable to retrieve change item class.", e);
                    }
                }
            }
            return clazz;
        }

        /**
         * Never returns null. With no delegate, or no object to query, the list is empty.
         * Guardians that are not SecurityLabeled are dropped.
         */
        private List<EvaluationObject> getGuardianObjects() throws WTException {
            if (log.isDebugEnabled()) {
                log.debug("getGuardianObjects() - IN");
            }
            final List<EvaluationObject> guardianObjectList = new ArrayList<>();

            // Change Item is being evaluated; retrieve the related objects used to perform the security label comparison
            final Class<?> changeItemClass = getChangeItemClass(this.evalLabeledObject.getSecurityLabeledObject());
            // Now check to see if there are any delegates registered for the specific ChangeItem's sub type.
            final AuthorizationAgreementsDelegate delegate =
                    this.relatedChangeDelegateFactory.getAuthorizationAgreementsDelegate(changeItemClass);

            if (delegate != null) {
                @SuppressWarnings("ConstantConditions") Persistable changeItemObject = (Persistable) this.evalLabeledObject.getSecurityLabeledObject();
                if (changeItemObject instanceof AccessControlSurrogate) {
                    ObjectReference changeItemObjectRef = ObjectReference.newObjectReference(AgreementAuthorizedObjectUtilities.getObjectIdentifier(changeItemObject));
                    // A surrogate is swapped for the persisted object it stands for, because the
                    // delegate needs the real object.
                    changeItemObject = changeItemObjectRef != null ? changeItemObjectRef.getObject() : null;
                }
                long startTime = System.currentTimeMillis();
                // Call the delegate for a list of "Guardian" objects - these are the related objects to be used
                // in the security label evaluation
                final WTCollection wtCollection = changeItemObject != null ? delegate.getGuardianObjects(changeItemObject) : new WTHashSet();
                if (evalperformanceLog.isTraceEnabled()) {
                    evalperformanceLog.trace("Time for Guardian query(1): " + (System.currentTimeMillis() - startTime));
                }
                for (final Persistable guardianObj : (Collection<Persistable>) wtCollection.persistableCollection()) {
                    if (guardianObj instanceof SecurityLabeled) {
                        final EvaluationObject evalObject = new EvaluationObject((SecurityLabeled) guardianObj);
                        guardianObjectList.add(evalObject);
                    }
                }
                if (evalperformanceLog.isTraceEnabled()) {
                    evalperformanceLog.trace("Time for Guardian query(2 - time for query + time to gen guardian list): " + (System.currentTimeMillis() - startTime));
                    // Counts every guardian the delegate returned, including those skipped as not
                    // SecurityLabeled.
                    evalperformanceLog.trace("Number of Guardians: " + wtCollection.size());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("getGuardianObjects() - No delegate found for: " + this.evalLabeledObject.getSecurityLabeledObject());
                }
            }

            return guardianObjectList;
        }

        /**
         * Decides whether the related-change agreements, applied to the guardian objects, clear
         * every remaining label. The coverage precheck and the guardian query run only while
         * evalGuardianObjectList is null. After the query the list is reused, so later calls skip
         * both steps.
         */
        private boolean evaluateRelatedChangeTypes() throws WTException, SeriesException, VersionControlException, AgreementSeriesUnmatchedException {
            if (log.isDebugEnabled()) {
                log.debug("evaluateRelatedChangeTypes() - IN");
            }
            // This is a check to see if the applicable agreements have the capability to clear all
            // security labels on the ChangeItem object; if not, there is no need to evaluate the guardian object
            // Make a copy of the remaining labels to be cleared
            if (this.evalGuardianObjectList == null) {
                // Works on a copy of the label names so the precheck never changes the labels
                // still to clear. If nothing is left to clear, or no agreements apply, the copy
                // stays non-null and the method returns false.
                Set<String> tempLabelsToClear = new HashSet<>(evalSecurityLabelsToClear.keySet());

                // Loop through the agreements cleaning up our copy as we go
                for (final AgreementMetaDataCacheEntry agreementMetaData : this.relatedChangeTypeAgreementMetaData) {
                    final Map<String, Set<String>> slFilter = agreementMetaData.getSecurityLabelFilter();
                    // An agreement with no filter clears every label, so it alone settles the
                    // precheck.
                    if (slFilter == null) { // Then the agreement cannot be selective - it is all or nothing.
                        // The agreement contains no filter and by definition clears everything, so we don't have to look any further
                        tempLabelsToClear = null;
                        break;
                    } else { // The agreement has a filter
                        // The union of what each filter passes must cover every label. For
                        // example, with remaining labels A and B, one agreement passing A and
                        // another passing B together cover both. Both arguments are non-null here,
                        // so the filter result is never null.
                        tempLabelsToClear.removeAll(applySecurityLabelFilter(slFilter, evalSecurityLabelsToClear));
                        if (tempLabelsToClear.isEmpty()) { // The agreements together can clear all remaining labels
                            tempLabelsToClear = null;
                            break;
                        }
                    }
                }

                if (tempLabelsToClear != null) {
                    // There is no possibility that the labels can get cleared, return result false;
                    if (log.isDebugEnabled()) {
                        log.debug("evaluateRelatedChangeTypes() - the agreements cannot clear all remaining labels; tempLabelsToClear: " + tempLabelsToClear + "; result: " + false);
                    }
                    // evalGuardianObjectList stays null on this path, so a later call repeats the
                    // precheck.
                    return false;
                }
                // Fetched only after the precheck passes, since the guardian query is the costly
                // step.
                this.evalGuardianObjectList = getGuardianObjects();
            }

            if (evalGuardianObjectList != null && !evalGuardianObjectList.isEmpty()) {
                boolean returnResult = false;
                long startTime = System.currentTimeMillis();
                // Loop through all of the applicable agreements
                for (final AgreementMetaDataCacheEntry agreementMetaData : this.relatedChangeTypeAgreementMetaData) {
                    // Loop through the guardian objects
                    for (final EvaluationObject evalGuardianObj : this.evalGuardianObjectList) {
                        if (log.isDebugEnabled()) {
                            log.debug("evaluateRelatedChangeTypes() - evalGuardianObj: " + evalGuardianObj);
                        }

                        // Submit mode is off here, so inactive agreements are still checked
                        // against guardians. A SOME_CLEARED result shrinks
                        // evalSecurityLabelsToClear, so later guardian and agreement pairs in this
                        // loop are judged against only the labels still left.
                        final AuthorizedLabels authResult = isAuthorizationGrantedByAgreement(evalGuardianObj, agreementMetaData, false);
                        if (log.isDebugEnabled()) {
                            log.debug("evaluateRelatedChangeTypes() - Checking Guardian object; authResult: " + authResult);
                        }

                        // Only ALL_CLEARED counts as success. SOME_CLEARED and every other result
                        // leave the loop running.
                        returnResult = authResult.isAllLabelsCleared();

                        // Return as soon as a guardian object clears all labels
                        if (returnResult) {
                            if (evalperformanceLog.isTraceEnabled()) {
                                evalperformanceLog.trace("Time to evaluate Guardians: " + (System.currentTimeMillis() - startTime));
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("evaluateRelatedChangeTypes() - OUT; returnResult: " + returnResult);
                            }
                            return returnResult;
                        }
                        // else continue to evaluate all relevant guardian objects
                    }
                }
                if (evalperformanceLog.isTraceEnabled()) {
                    evalperformanceLog.trace("Time to evaluate Guardians: " + (System.currentTimeMillis() - startTime));
                }
                if (log.isDebugEnabled()) {
                    log.debug("evaluateRelatedChangeTypes() - OUT; returnResult: " + returnResult);
                }
                // Reaching here means no pair gave ALL_CLEARED, so returnResult holds false.
                return returnResult;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("evaluateRelatedChangeTypes() - evalGuardianObjectList was null or empty; result: " + false);
                }
                return false;
            }
        }

        /**
         * Returns false if either argument is null. An agreement object in the Exchange container
         * matches any object. Otherwise its container must be among the object's ancestor
         * containers.
         */
        private boolean isEvalObjectInCorrectContainer(final EvaluationObject evalObject, final ObjectIdentifier agreementContainerOid) throws WTException {
            if (log.isDebugEnabled()) {
                log.debug("isEvalObjectInCorrectContainer() - IN; evalObject: " + evalObject + "; agreementContainerOid: " + agreementContainerOid);
            }

            boolean returnResult = false;
            if (evalObject != null && agreementContainerOid != null) {
                // If the agreement authorized object is in the Exchange container, grant authorization - otherwise, verify that the containerOid object is
                // within the security labeled objects container hierarchy.
                returnResult = agreementContainerOid.equals(WTContainerHelper.getExchangeRef().getKey()) || evalObject.getSecurityLabeledObjectContainerHierarchyOids().contains(agreementContainerOid);
            }

            if (log.isDebugEnabled()) {
                log.debug("isEvalObjectInCorrectContainer() - OUT; result: " + returnResult);
            }

            return returnResult;
        }

        /**
         * Returns the label names whose value the filter allows. A "$PTC_ALL" entry lets any value
         * of that label through. Labels with no filter entry are never returned. Returns null when
         * either argument is null. For example, labels A=x, B=y and C=z with filter A={x} and
         * B={"$PTC_ALL"} give [A, B].
         */
        private List<String> applySecurityLabelFilter(final Map<String, Set<String>> slFilter, final Map<String, String> securityLabelsAndValues) {
            if (log.isDebugEnabled()) {
                log.debug("applySecurityLabelFilter() - securityLabelsAndValues: " + securityLabelsAndValues + "; slFilter: " + slFilter);
            }
            List<String> filteredLabelNames = null;
            if (securityLabelsAndValues != null && slFilter != null) {
                filteredLabelNames = new ArrayList<>();
                // Check the filter's intersection of all of the securityLabels
                Map.Entry<String, String> nthSecurityLabel;
                for (Map.Entry<String, String> nthSecurityLabelAndValue : securityLabelsAndValues.entrySet()) {
                    nthSecurityLabel = nthSecurityLabelAndValue;

                    String slKey = nthSecurityLabel.getKey();
                    Set<String> filterLabelValues = slFilter.get(slKey);

                    // If filterLabelValues is null then this means that the security label filter
                    //	does not have an entry for this key - this security label cannot be modified
                    //	(a.k.a. cleared) by this agreement.
                    // Otherwise check to see if the filter contains the current security label (key/value)
                    if (filterLabelValues != null
                            && (filterLabelValues.contains("$PTC_ALL")
                            || filterLabelValues.contains(nthSecurityLabelAndValue.getValue()))) {
                        // Valid object to modify (a.k.a. clear)
                        filteredLabelNames.add(slKey);
                    } else { // Not a valid object to clear the object
                        if (log.isDebugEnabled()) {
                            log.debug("applySecurityLabelFilter() - The security label: " + slKey + "=" + nthSecurityLabelAndValue.getValue() + ", did NOT pass the"
                                    + "agreement security label filter; filterLabelValues: " + filterLabelValues);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("applySecurityLabelFilter() - OUT; filteredLabelNames: " + filteredLabelNames);
            }

            return filteredLabelNames;
        }

        /**
         * Keys are the authorized object oid ids. The value is null for objects that do not
         * authorize a version range, so readers must allow null values. A repeated id keeps the
         * last entry.
         */
        private Map<Long, AgreementMetaDataCacheAuthVersionRange> getAgreementMetaDataCacheAuthObjectTargets(final List<AgreementAuthorizedObject> agreementAuthObjects) throws WTException {
            if (log.isDebugEnabled()) {
                log.debug("getAgreementMetaDataCacheAuthObjectTargets() - IN; agreementAuthObjects: " + agreementAuthObjects);
            }
            final Map<Long, AgreementMetaDataCacheAuthVersionRange> resultSet = new HashMap<>(agreementAuthObjects.size());
            for (final AgreementAuthorizedObject nthAgreementAuthObject : agreementAuthObjects) {
                AgreementMetaDataCacheAuthVersionRange agreementMetaDataCacheAuthVersionRange = null;
                // If this object is version range capable, retrieve the information required
                if (nthAgreementAuthObject.authorizesVersionRange()) {
                    agreementMetaDataCacheAuthVersionRange = new AgreementMetaDataCacheAuthVersionRange(nthAgreementAuthObject);
                }

                resultSet.put(nthAgreementAuthObject.getAuthObjOidId(), agreementMetaDataCacheAuthVersionRange);
            }
            if (log.isDebugEnabled()) {
                log.debug("getAgreementMetaDataCacheAuthObjectTargets() - OUT; resultSet: " + resultSet);
            }
            return resultSet;
        }

        /**
         * Caches oid lookups per object. Each flag records that a lookup ran, so a null result is
         * cached too and not fetched again.
         */
        private class EvaluationObject {
            // This class forces the ObjectIdentifier retrieval to be done once and only on an as needed basis (lazy loading).
            private SecurityLabeled securityLabeledObject = null;
            private ObjectIdentifier securityLabeledObjectGenericOid = null;
            private boolean genericOidSet = false;
            private ObjectIdentifier securityLabeledObjectMasterOid = null;
            private boolean masterOidSet = false;
            private List<ObjectIdentifier> securityLabeledObjectContainerHierarchyOids = null;
            private boolean containerHierarchyOidsSet = false;

            /**
             * Rejecting null here means the null checks in the getters below always pass.
             */
            private EvaluationObject(final SecurityLabeled securityLabeled) {
                if (securityLabeled != null) {
                    this.securityLabeledObject = securityLabeled;
                } else {
                    throw new IllegalArgumentException("null argument passed");
                }
            }

            private SecurityLabeled getSecurityLabeledObject() {
                return this.securityLabeledObject;
            }

            private ObjectIdentifier getSecurityLabeledObjectGenericOid() throws WTException {
                if (!this.genericOidSet && this.securityLabeledObject != null) {
                    this.securityLabeledObjectGenericOid =
                            (ObjectIdentifier) AgreementAuthorizedObject.getGenericObjectReference(this.securityLabeledObject, Boolean.TRUE).getKey();
                    if (this.securityLabeledObjectGenericOid == null && log.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("EvaluationObject.getSecurityLabeledObjectGenericOid() - ").append("\n");
                        sb.append("\tCould not get the generic oid for the security labeled object,").append("\n");
                        sb.append("\tpossibly because a branch ID has not yet been set on the object.").append("\n\n");
                        sb.append("\tSecurity labeled object: ").append(AgreementServerUtilities.getObjectIdentityInformation(this.securityLabeledObject)).append("\n");
                        sb.append("\tBranch ID: ").append(this.securityLabeledObject instanceof Iterated ? ((Iterated) this.securityLabeledObject).getIterationInfo().getBranchId() : "Not Iterated")
                                .append("\n\n");
                        sb.append("\tStack Trace (generated from a new Throwable - no exception occurred):\n");
                        // The Throwable only captures a stack trace for the debug message.
                        log.debug(sb.toString(), new Throwable());
                    }
                    this.genericOidSet = true;
                }
                return this.securityLabeledObjectGenericOid;
            }

            private ObjectIdentifier getSecurityLabeledObjectMasterOid() throws WTException {
                if (!this.masterOidSet && this.securityLabeledObject != null) {
                    final ObjectReference masterObjRef = AgreementAuthorizedObjectUtilities.getMasterObjectReference(this.securityLabeledObject);
                    if (masterObjRef != null) {
                        this.securityLabeledObjectMasterOid = (ObjectIdentifier) masterObjRef.getKey();
                    }
                    this.masterOidSet = true;
                }
                return this.securityLabeledObjectMasterOid;
            }

            private List<ObjectIdentifier> getSecurityLabeledObjectContainerHierarchyOids() throws WTException {
                if (log.isDebugEnabled()) {
                    log.debug("getSecurityLabeledObjectContainerHierarchyOids() - IN");
                }

                // The ancestor list is built once. Later calls return the same list.
                if (!this.containerHierarchyOidsSet && this.securityLabeledObject != null) {
                    this.securityLabeledObjectContainerHierarchyOids = new ArrayList<>();

                    final ContainerIterator containerIteratorObj = WTContainerHelper.getAncestors(AgreementServerUtilities.getLabeledObjectContainerRef(this.securityLabeledObject));
                    while (containerIteratorObj.hasNext()) {
                        this.securityLabeledObjectContainerHierarchyOids.add((ObjectIdentifier) containerIteratorObj.nextContainerRef().getKey());
                    }

                    this.containerHierarchyOidsSet = true;
                }

                if (log.isDebugEnabled()) {
                    log.debug("getSecurityLabeledObjectContainerHierarchyOids() - OUT; securityLabeledObjectContainerHierarchyOids: " + this.securityLabeledObjectContainerHierarchyOids);
                }

                return this.securityLabeledObjectContainerHierarchyOids;
            }

            @Override
            public String toString() {
                // Prints only values already loaded and triggers no lookups, so fields not yet
                // fetched show null.
                StringBuilder evalObjectInfo = new StringBuilder();
                evalObjectInfo.append("EvaluationObject:").append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObject: ").append(this.securityLabeledObject).append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObjectGenericOid: ").append(this.securityLabeledObjectGenericOid).append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObjectMasterOid: ").append(this.securityLabeledObjectMasterOid).append("\n");
                evalObjectInfo.append("\tEvaluationObject.securityLabeledObjectContainerHierarchyOids: ").append(this.securityLabeledObjectContainerHierarchyOids).append("\n");

                return evalObjectInfo.toString();
            }
        }
    }
}
