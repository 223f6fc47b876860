/*
 * Copies attribute values from each source EPM document to its paired target during copy-forward.
 * The method first makes sure every source and target has a loaded attribute container, refreshing
 * the missing ones in one call. It then walks the source-to-target map once, visiting each pair.
 * For each pair it copies four scalar properties, clones the source's file-based IBA values into
 * the target's container, and queues the source's security labels under the target. The queued
 * labels are applied in one batch call after the loop.
 */
package wt.epm.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.enterprise.CopyForwardAttributesDelegate;
import wt.epm.EPMDocument;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Has no instance fields. The only shared value is the static constraint parameter.
 */
public class CopyEPMDocAttributesDelegate implements CopyForwardAttributesDelegate {

    /**
     * Set as the constraint parameter on each target's attribute container before the cloned
     * values are added to it.
     */
    public static final Object EDIT_IBAS = new EPMIBAConstraintFactory.EditFileBasedAttributes();

        /**
        * Copies the derived flag, length scale, minimum required and maximum allowed values
        * and the file-based IBAs from each source EPMDocument to its target EPMDocument,
        * and copies the security labels of the sources to the targets.
        *
        * @param map - a map of the source and target EPMDocument.
        *
        */
        public void copyForwardIBAValues(final WTKeyedMap map) throws WTException {
                // Gathers every document, source or target, whose attribute container is not
                // loaded yet.
                WTCollection epmdocsWithNullContainers = new WTArrayList();

                // A hash set, so a document that appears both as a key and as a value is checked
                // and refreshed only once. Every key and value is cast to EPMDocument below, so
                // the map must hold nothing else.
                WTCollection sourceAndTargetObjects = new WTHashSet();
                sourceAndTargetObjects.addAll(map.wtKeySet());
                sourceAndTargetObjects.addAll(map.values());

                for (Iterator srcIter = sourceAndTargetObjects.persistableIterator(); srcIter.hasNext(); ) {
                        EPMDocument epmDoc = (EPMDocument) srcIter.next();
                        if (epmDoc.getAttributeContainer() == null) epmdocsWithNullContainers.add(epmDoc);
                }

                if (!epmdocsWithNullContainers.isEmpty()) {
                        //If no container is found, need to refresh container
                        try {
                                // Refreshes all missing containers in one batch. Later steps call
                                // methods on both the source container and the target container
                                // without a null check, so they rely on this step.
                                IBAValueHelper.service.refreshAttributeContainer(epmdocsWithNullContainers);
                        } catch (java.rmi.RemoteException rexc) {
                           throw new WTException(rexc);
                        }
                } //fi container is null

                // Labels are fetched for the sources only, in one call, and looked up per pair
                // inside the loop.
                WTKeyedMap securityLabelMap = AccessControlHelper.manager.getSecurityLabels(map.wtKeySet());
                WTKeyedMap copiedSecurityLabelMap = new WTKeyedHashMap(securityLabelMap.size());
                Set iBAKey;
                AbstractValueView[] srcIBAViews = null;
                DefaultAttributeContainer copiedContainer = null;
                DefaultAttributeContainer srcicontainer = null;
                Set iBAKeyLi = null;
                // Caches the file-based attribute names per type branch id for the length of this
                // call.
                Map<Long,Set<String>> branchIdToIBAsMap = new HashMap();

                for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
                        WTKeyedMap.WTEntry existingAndNewObject = (WTKeyedMap.WTEntry) iter.next();
                        EPMDocument srcEpmdoc = (EPMDocument) existingAndNewObject.getKeyAsPersistable();
                        EPMDocument targetEpmdoc = (EPMDocument) existingAndNewObject.getValue();

                        //Make the derived flag of the target the same as that of the existing document.
                        if (srcEpmdoc.isDerived() != targetEpmdoc.isDerived()) {
                                try {
                                        targetEpmdoc.setDerived(srcEpmdoc.isDerived());
                                } catch (WTPropertyVetoException wtp) {
                throw new WTException(wtp);
                                }
                        }

                        if (srcEpmdoc.getLengthScale() != targetEpmdoc.getLengthScale()) {
                                try {
                                        targetEpmdoc.setLengthScale(srcEpmdoc.getLengthScale());
                                } catch (WTPropertyVetoException wtp) {
                throw new WTException(wtp);
                                }
                        }
                        if (srcEpmdoc.getMinimumRequired() != targetEpmdoc.getMinimumRequired()) {
                                try {
                                        targetEpmdoc.setMinimumRequired(srcEpmdoc.getMinimumRequired());
                                } catch (WTPropertyVetoException wtp) {
                throw new WTException(wtp);
                                }
                        }
                        if (srcEpmdoc.getMaximumAllowed() != targetEpmdoc.getMaximumAllowed()) {
                                try {
                                        targetEpmdoc.setMaximumAllowed(srcEpmdoc.getMaximumAllowed());
                                } catch (WTPropertyVetoException wtp) {
                throw new WTException(wtp);
                                }
                        }

                        //add IBAs, if any exist.
                        //file-based attribute names are cached per type branch id
                        Long refBranchIdep = srcEpmdoc.getTypeDefinitionReference().getKey().getBranchId();
                        // A miss yields null and triggers the lookup. For example, ten sources of
                        // the same type share one branch id, so getFileBasedAttributes runs once
                        // and the other nine reuse the cached set.
                        iBAKeyLi = (Set)branchIdToIBAsMap.get(refBranchIdep);
                        if(iBAKeyLi == null){
                                iBAKeyLi = EPMSoftTypeServerUtilities.getFileBasedAttributes(srcEpmdoc.getTypeDefinitionReference());
                                branchIdToIBAsMap.put(srcEpmdoc.getTypeDefinitionReference().getKey().getBranchId(),iBAKeyLi);
                        }
                        iBAKey = iBAKeyLi;
                        srcicontainer = (DefaultAttributeContainer) srcEpmdoc.getAttributeContainer();

                        // Holds all values of the source. Only those whose definition name is in
                        // the file-based set are kept below.
                        srcIBAViews = srcicontainer.getAttributeValues();

                        List result = new ArrayList();

                        // With an empty name set the filter is skipped, the result stays empty and
                        // the target container is not touched.
                        if (iBAKey.size() > 0) {
                                for (int i = 0; i < srcIBAViews.length; i++) {
                                        String ibaname = srcIBAViews[i].getDefinition().getName();
                                        if (iBAKey.contains(ibaname)) result.add(srcIBAViews[i]);
                                }
                        }

                        if (result.size() > 0) {
                                // The target container comes from the same entry's value, which
                                // the refresh above made sure is loaded.
                                copiedContainer = (DefaultAttributeContainer) ((EPMDocument) existingAndNewObject.getValue()).getAttributeContainer();

                                try {
                                        Iterator iterSrcIBAViews;
                                        AbstractValueView valueCopy;
                                        copiedContainer.setConstraintParameter(EDIT_IBAS);

                                        //first pass to clone & add reference IBAs
                                        for (iterSrcIBAViews = result.iterator(); iterSrcIBAViews.hasNext(); ) {
                                                // The value is cloned so the source's view object is
                                                // not handed to the target. It gets a fresh object
                                                // identifier and state 3 before being added.
                                                valueCopy = (AbstractValueView) ((AbstractValueView)
                iterSrcIBAViews.next()).clone();
                                                if (valueCopy instanceof ReferenceValueDefaultView) {
                                                        valueCopy.setObjectID(ObjectIdentifier.newObjectIdentifier());
                                                        valueCopy.setState(3);
                                                        copiedContainer.addAttributeValue(valueCopy);
                                                } //fi reference holder
                                        } //for all source IBAs

                                        //second pass to clone & add non-reference IBAs
                                        for (iterSrcIBAViews = result.iterator(); iterSrcIBAViews.hasNext(); ) {
                                                valueCopy = (AbstractValueView) ((AbstractValueView)
                iterSrcIBAViews.next()).clone();
                                                if (!(valueCopy instanceof ReferenceValueDefaultView)) {
                                                        valueCopy.setObjectID(ObjectIdentifier.newObjectIdentifier());
                                                        valueCopy.setState(3);
                                                        copiedContainer.addAttributeValue(valueCopy);
                                                } //fi reference holder
                                        } //for all source IBAs

                                } catch (WTPropertyVetoException wtp) {
                throw new WTException(wtp);
                                }
                        }

                        //Do copy of security labels, so that it can be done in a batch.
                        if (null != securityLabelMap) {
                                Map labelMap = (Map) securityLabelMap.get(existingAndNewObject.getKey());
                                if ((null != labelMap) && !labelMap.isEmpty()) {
                                        copiedSecurityLabelMap.put(existingAndNewObject.getValue(), labelMap);
                                }
                        }
                } //oef

                try {
                        //Only attempt batch security label copy if there are some to copy.
                        if (null != copiedSecurityLabelMap && !copiedSecurityLabelMap.isEmpty()) {
                                // One call applies the labels for all queued targets. It is
                                // skipped when nothing was queued.
                                AccessControlServerHelper.manager.setSecurityLabels(copiedSecurityLabelMap, false);
                        }
                } catch (WTPropertyVetoException wtp) {
              throw new WTException(wtp);
                }
        }

} //END class CopyEPMDocAttributesDelegate
