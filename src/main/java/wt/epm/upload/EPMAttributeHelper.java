/*
 * Reconciles the attribute values of one uploaded holder (a document, dependency link, model item
 * or model item link) with the parameters sent for it, and keeps the holder's cached
 * parameter-name maps and unit infos in step. The four package entry points unwrap their cache
 * object and pass the holder to the private processAttributes. That method reads the existing
 * values and resolves the holder's soft type and its definitions. It keys the incoming parameters
 * by definition hid, converts them through an attribute delegate, then updates or adds values and
 * deletes leftovers. Problems are reported as warnings through MessageServerHelper or as collected
 * conflict exceptions. Two caches are shared: a static map of reflected getValue methods, and a
 * per-transaction map of non file based attribute names.
 */
package wt.epm.upload;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAttributeTypeIdentifier;
import com.ptc.core.meta.server.IBAModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.conflict.MessageServerHelper;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMObject;
import wt.epm.attributes.EPMAttributeDelegate;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.ndi.EPMNDAttribute;
import wt.epm.ndi.EPMNDParameterUnitInfo;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.SetMap;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.definition.service.IBADomainHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAValueException;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * helper class for the creation and updating of attribute values on upload.
 **/
public class EPMAttributeHelper {

    /** needed to make sure we can get at all attributes on the holder */
    public static final Object EDIT_IBAS = new EPMIBAConstraintFactory.EditFileBasedAttributes();


    /**
     * Resource bundle for every warning and error this class builds; the keys used are "154",
     * "167", "168", "203" and "216".
     */
    private static final String RESOURCE ="wt.epm.util.EPMResource";
    /**
     * Identity key for the per-transaction soft type cache in the transaction global map; a
     * private fresh Object cannot collide with another entry's key.
     */
    private static final Object EPM_UPLOAD_STCACHE_KEY = new Object();
    /**
     * Local hashmap stores local mapping from class to specific getValue() method
     **/
    private static Map<Class, Method> classVsDeclaredMethod = Collections.synchronizedMap(new HashMap<Class, Method>());

    /**
     * Created once in the static block below and shared by all calls.
     */
    private static Logger logger = null;
    static {
        logger =  LogR.getLogger("wt.epm.upload.EPMAttributeHelper");
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private EPMAttributeHelper() {

    }

    /**
     * Each package entry point passes its cache wrapper along with the wrapped holder, because the
     * private method needs both: the holder for values and the wrapper for parameter maps and unit
     * infos.
     */
    static boolean processAttributes(
                                                CacheDocument cDoc,
                                                Collection params)
            throws WTException {

        return processAttributes(cDoc, cDoc.getDocument(), params);
    }

    /**
     * The dependency link variant is one of two wrappers, with documents, that also carry
     * parameter-name maps.
     */
    static boolean processAttributes(
                                                CacheDocument.CacheDependencyLink cDL,
                                                Collection params)
            throws WTException {

        return processAttributes(cDL, cDL.getDependencyLink(), params);
    }

    /**
     * Model items carry unit infos but no parameter-name maps, so only unit info handling applies
     * to them.
     */
    static boolean processAttributes(
                                                CacheDocument.CacheModelItem cMI,
                                                Collection params)
            throws WTException {

        return processAttributes(cMI, cMI.getModelItem(), params);
    }

    /**
     * Model item links behave like model items: unit infos are kept, parameter maps are not.
     */
    static boolean processAttributes(
                                                CacheDocument.CacheModelItemLink cMIL,
                                                Collection params)
            throws WTException {

        return processAttributes(cMIL, cMIL.getModelItemLink(), params);
    }


    /**
     * process IBAs on the holder
     */
    private static boolean processAttributes(
                                                   CacheObject cacheHolder,
                                                   IBAHolder ibaHolder,
                                                   Collection params)
            throws WTException {

        // Becomes true whenever the holder's type or values change; the caller receives it as the
        // return value.
        boolean reload = false;

        // A null holder has nothing to reconcile and reports no change.
        if (ibaHolder == null) return false;

        boolean isProE = false;
        if (ibaHolder instanceof EPMDocument) {
            isProE = EPMAuthoringAppType.toEPMAuthoringAppType("ARBORTEXT").equals
                    (((EPMDocument) ibaHolder).getAuthoringApplication());
        }

        //existing values on the holder
        try {

            // The cast requires the holder's container, when present, to be a
            // DefaultAttributeContainer; a null container is treated as having no values.
            DefaultAttributeContainer ac = (DefaultAttributeContainer)
                    ibaHolder.getAttributeContainer();

            if (ac != null) {
                //make sure that we can get at all the ibas of this holder
                ac.setConstraintParameter(EDIT_IBAS);
            }

            // Get the reference attributes
            AbstractValueView[] refAttrs = ac != null
                    ? ac.getAttributeValues()
                    : new AbstractValueView[0];

            SetMap existingParams = getExistingAttributes(refAttrs);     //locally cached references to existing attributes
            if (logger.isDebugEnabled()) logger.debug((Object)("existing values for holder :: " + ibaHolder + "\n" + printSetMap(existingParams)));

            //check the softtype on the holder
            TypeDefinitionReference refDef = ((Typed) ibaHolder).getTypeDefinitionReference();
            // The external hid is resolved back into a reference below, so the holder can be moved
            // to the current definition for that name.
            String softType = EPMSoftTypeServerUtilities.getExternalHid(refDef);
            if (logger.isDebugEnabled()) logger.debug((Object)(" *** EPMAttributeHelper.processAttributes: softType " + softType));

            //figure out what ibas are on this softtype in the typeTree
            Collection iBAs = EPMSoftTypeServerUtilities.getIBAsOnType(
                    ((Typed) ibaHolder).getTypeDefinitionReference());

            // skip modeled attributes
            ArrayList ibasList = new ArrayList();
            // Modeled attributes and associations are dropped, so only soft attributes take part;
            // null identifiers are skipped as well.
            for (Iterator it = iBAs.iterator(); it.hasNext(); ) {
                AttributeTypeIdentifier atid = (AttributeTypeIdentifier) it.next();
                if ((atid != null) && !(atid instanceof ModeledAttributeTypeIdentifier) &&
                        !(atid instanceof ModeledAssociationTypeIdentifier))
                    ibasList.add(atid);
            }
            // The order of attrIds drives the main update loop below.
            AttributeTypeIdentifier[] attrIds =
                    (AttributeTypeIdentifier[]) ibasList.toArray(new AttributeTypeIdentifier[ibasList.size()]);

            //attrIds are the attributes on the new soft type

            //get all the definitions (Map of hid, AttributeDefDefaultView objects)
            Map hidVsDefs = getIBADefinitions(attrIds);

            //type definition for the external hid of the holder's type
            TypeDefinitionReference dRef = EPMSoftTypeServerUtilities.getTypeDefinitionReference(softType);

            //see if we need to update the type on the holder
            boolean sameType =
                    EPMSoftTypeServerUtilities.sameTypeDefinition(
                            ((Typed) ibaHolder).getTypeDefinitionReference(), dRef);
            // If the holder's stored reference differs from the one resolved by name, the holder
            // is switched to the resolved one, which counts as a change.
            if( ! sameType){
                ((Typed) ibaHolder).setTypeDefinitionReference(dRef);
                reload = true;
            }

            // read values from metadata
            HashMap incomingParams = getIncomingParameters(params, hidVsDefs);   //local map of incoming params

            //WTSet to hold the objects the warning messages apply to
            WTSet messages= new WTHashSet();
            //set values
            Set nonFileBasedAttributes = getNonFileBasedAttributes(dRef);
            // With no incoming parameters and no existing values there is nothing to do, though a
            // type change above still makes reload true.
            if (incomingParams.isEmpty() && refAttrs.length == 0) {
                return reload;
            }

            //remove unwanted mappings
            removeOldMaps(cacheHolder, incomingParams.values());
            // Like the removeOldMaps call above, this runs before any value is set, so stale maps
            // and unit infos for parameters absent from this upload are marked for deletion first.
            removeOldUnitInfos(cacheHolder, incomingParams, hidVsDefs);

            // Warnings are attached to the holder; this set is the target of every
            // MessageServerHelper warning added below.
            messages.add(ibaHolder);                //add the epm holder to the messages that will be passed with the warnings

            // Holds the converted value views by hid, and is filled only by the conversion loop.
            HashMap hidVsValues = new HashMap(incomingParams.size());
            EPMNonOverrideableConflictException unitExc = null;
            Set names = incomingParams.keySet();
            EPMNonOverrideableConflictException nonVetoExc = null;

            // Model items and model item links report their authoring application through their
            // cache wrapper; any other holder must be an EPMObject.
            EPMAuthoringAppType appType = null;
            if(cacheHolder instanceof CacheDocument.CacheModelItem){
                appType = ((CacheDocument.CacheModelItem) cacheHolder).getAuthoringApplication();
            }else if(cacheHolder instanceof CacheDocument.CacheModelItemLink){
                appType = ((CacheDocument.CacheModelItemLink) cacheHolder).getAuthoringApplication();
            }else{
                appType = ((EPMObject) ibaHolder).getAuthoringApplication();
            }
            // The delegate comes from the attributes-package helper of the same simple name, and
            // it does both the conversion and the access checks.
            EPMAttributeDelegate ibaDelegate = wt.epm.attributes.EPMAttributeHelper.getAttributeDelegate(ibaHolder, appType);

            // Collects hids whose conversion returned null, joined with ", ", for a single
            // warning.
            StringBuffer outBadConvert = null;            //attribute values that could not be converted
            // First pass: convert every incoming parameter. Failures are gathered rather than
            // thrown, so one exception can report all bad values.
            for (Iterator it = names.iterator(); it.hasNext(); ) {
                try {
                    String name = (String) it.next();                                   //this is a hid
                    EPMNDAttribute param = (EPMNDAttribute) incomingParams.get(name);           //incoming parameter
                    logger.debug((Object)(" ***   inputParam parm name " + param.getDefinition().getParamName()));
                    logger.debug((Object)(" ***              def name  " + param.getDefinition().getDefName()));
                    logger.debug((Object)(" ***              value     " + param.getAttributeValue().getValue()));

                    AttributeDefDefaultView attdef = (AttributeDefDefaultView) hidVsDefs.get(name);
                    // A null definition means the hid is not on the holder's type. The parameter
                    // stays in incomingParams and is reported in the final "167" warning.
                    if (attdef != null) {

                        AbstractValueView value = ibaDelegate.convertToIBAValue(ibaHolder, param, attdef);
                        if (value != null) {
                            hidVsValues.put(name, value);
                        } else {
                            if( outBadConvert == null )
                                outBadConvert = new StringBuffer(name);
                            else{
                                outBadConvert.append(", ");
                                outBadConvert.append(name);
                            }
                        }
                    }
                } catch (WTException e) {
                    // For an IBAValueException caused by a WTPropertyVetoException, the veto is
                    // used as the message, since it carries the specific reason.
                    logger.error(e, e);
                    if( nonVetoExc == null )
                        nonVetoExc = new EPMNonOverrideableConflictException();
                    LocalizableMessage l = e;
                    if (e instanceof IBAValueException) {
                        IBAValueException iBAValueException = (IBAValueException) e;
                        Throwable ct = iBAValueException.getCause();
                        if (ct != null && ct instanceof WTPropertyVetoException) {
                            l = (WTPropertyVetoException) ct;
                        }
                    }
                    nonVetoExc.addErrorElement(new EPMErrorElement(EPMErrorType.INVALID_ATTR_VALUE,
                            (Persistable)ibaHolder,
                            l));
                }
            }

            //report the attributes whose values could not be converted
            if( outBadConvert != null ){
                // The conversion warning is added before the collected errors are thrown, so it is
                // recorded even when the upload then fails.
                Object[] args = { outBadConvert.toString() };
                MessageServerHelper.addWarningMessage(new WTMessage(RESOURCE, "168",  args), messages);
            }

            // Any conversion error stops processing here, before the holder's values are touched.
            if (nonVetoExc != null) {
                throw nonVetoExc;
            }

            //------------------------------------------------
            //replace the values on the holder with the incoming values,
            //then remove any values that did not appear in the incoming values from the holder
            //------------------------------------------------

            Set mappedParams = new HashSet();
            // Second pass: walk the type's attributes in order. Each one is refused, skipped,
            // updated, added or left for deletion.
            StringBuffer outBadAccess = null;
            //look at each thing in the new attribute type
            for (int i_attrs = 0; i_attrs < attrIds.length; i_attrs++) {
                // The same external hid keys hidVsDefs, incomingParams, existingParams and
                // hidVsValues, which is what lines the four maps up.
                String hid = EPMSoftTypeServerUtilities.getExternalHid(attrIds[i_attrs]);
                AttributeDefDefaultView attDef = (AttributeDefDefaultView) hidVsDefs.get(hid);
                EPMNDAttribute param = (EPMNDAttribute) incomingParams.get(hid);
                Set existingVals = (Set) existingParams.get(hid);                     //Set of existingAttributes for that attribute hid
                AbstractValueView value = (AbstractValueView) hidVsValues.get(hid);  //this is the thing to add into the view
                // URL definitions and non file based attributes pass access as true, whatever the
                // delegate would otherwise decide for file based ones.
                boolean access = nonFileBasedAttributes.contains(hid);   //non file based attributes are always accessible
                if( attDef instanceof URLDefView )
                    access = true;

                if(param != null && attDef instanceof UnitDefView){
                    String unit = param.getAttributeValue().getValueUnit();
                    logger.debug((Object)(" ***    unit     " + unit ));
                }

                try {
                    // A refused attribute is listed for the "203" warning. It is also taken out of
                    // incomingParams so that it is not reported again as unmapped.
                    if (!ibaDelegate.checkAccess(ibaHolder, param, access)) {
                        if (outBadAccess == null)
                            outBadAccess = new StringBuffer(hid);
                        else{
                            outBadAccess.append(", ");
                            outBadAccess.append(hid);
                        }
                        incomingParams.remove(hid);                                       // remove it from the incoming params since its futile to try and reset it later
                        continue;
                    }
                } catch (WTException e) {
                    // A failing access check is recorded under message "203" and thrown after the
                    // loop. The loop carries on with this attribute after recording it.
                    if (unitExc == null)
                        unitExc = new EPMNonOverrideableConflictException();
                    Object[] args = new Object[]{hid};
                    WTMessage msg = new WTMessage(RESOURCE, "203",  args);
                    unitExc.addErrorElement(new EPMErrorElement(
                            EPMErrorType.INVALID_ATTR_VALUE,
                            (Persistable)ibaHolder,
                            new WTException(msg)));
                }

                //remove the guy from the list of incoming params if we weren't able to find a parameter of the correct type
                if(param != null && value == null){
                    // Present but not converted (already reported under "168"): it is removed so
                    // the final unmapped warning does not list it twice.
                    incomingParams.remove(hid);
                    continue;
                }

                // No incoming value, so any existing values for this hid stay in existingParams
                // for the deletion pass.
                if( value == null )            //nothing to set for this attribute
                    continue;

                //get the incoming value
                Object valObj = param.getAttributeValue().getValue();
                // The parameter name, not the hid, keys the cached parameter maps.
                String paramName = param.getDefinition().getParamName();

                AbstractValueView match = null;
                CacheDocument.CacheParameterMap cPM = null;
                CacheDocument.CacheParameterUnitInfo cPUI = null;

                // Parameter maps exist only on documents and dependency links. Unit infos are
                // looked up by definition object id, and only for float definitions, on all four
                // wrapper kinds.
                if (cacheHolder instanceof CacheDocument) {
                    cPM = ((CacheDocument) cacheHolder).getCacheParameterMap(paramName);
                    if (attDef instanceof FloatDefView) {
                        cPUI =
                                ((CacheDocument) cacheHolder).getCacheParameterUnitInfo(attDef.getObjectID());
                    }
                } else if (cacheHolder instanceof CacheDocument.CacheDependencyLink) {
                    cPM =
                            ((CacheDocument.CacheDependencyLink) cacheHolder).getCacheParameterMap(paramName);
                    if (attDef instanceof FloatDefView) {
                        cPUI =
                                ((CacheDocument.CacheDependencyLink) cacheHolder).getCacheParameterUnitInfo(attDef.getObjectID());
                    }
                } else if (attDef instanceof FloatDefView && cacheHolder instanceof CacheDocument.CacheModelItem) {
                    cPUI =
                            ((CacheDocument.CacheModelItem) cacheHolder).getCacheParameterUnitInfo(attDef.getObjectID());
                } else if (attDef instanceof FloatDefView && cacheHolder instanceof CacheDocument.CacheModelItemLink) {
                    cPUI =
                            ((CacheDocument.CacheModelItemLink) cacheHolder).getCacheParameterUnitInfo(attDef.getObjectID());
                }

                // Only the first existing value view is reused. Any further views for the same hid
                // remain in existingParams and are deleted later; for example, two values for one
                // hid leave one updated and one deleted.
                if( existingVals != null && ! existingVals.isEmpty()){

                    //a value is already on the holder: reuse the existing value view
                    //and update it only if the value differs from the incoming one
                    match = (AbstractValueView) existingVals.iterator().next();

                    // reload is set when setValue reports a change; an earlier true is kept.
                    if( valObj != null && ! getValue(match).equals(getValue(value)))
                    {
                        // setValue is the attributes-package helper, and reload follows its
                        // result. The container update below still runs, because the raw values
                        // differed.
                        if (wt.epm.attributes.EPMAttributeHelper.setValue(match, getValue(value)))
                            reload = true;
                        // ac cannot be null here, since existingVals came from the container's own
                        // value views.
                        ac.updateAttributeValue(match);
                    }
                }
                else {                                 //not on the holder yet

                	// A new value always counts as a change; addValue creates a container if the
                	// holder has none.
                	addValue( ibaHolder, value);
                    reload = true;
                }

                // Unit information is kept only for float definitions with incoming unit info;
                // otherwise a cached unit info for this definition is marked for deletion.
                EPMNDParameterUnitInfo paramUnitInfo = param.getAttributeValue().getValueUnitInfo();
                if (attDef instanceof FloatDefView &&
                        paramUnitInfo != null)
                {

                    String ndBaseUnit = param.getAttributeValue().getValueUnit();
                    logger.debug((Object)("ndBaseUnit " + ndBaseUnit));
                    // An existing unit info is updated field by field, and only a real difference
                    // makes reload true.
                    if (cPUI != null) {
                        if (syncParameterUnitInfo(ndBaseUnit, paramUnitInfo, cPUI)) {
                            reload = true;
                        }
                    } else {

                        // No cached unit info yet, so the matching wrapper creates one with the
                        // incoming base unit and unit info.
                        if (cacheHolder instanceof CacheDocument) {
                            ((CacheDocument) cacheHolder).createNewParameterUnitInfo(attDef, ndBaseUnit,
                                    paramUnitInfo);
                        } else if (cacheHolder instanceof CacheDocument.CacheDependencyLink) {
                            ((CacheDocument.CacheDependencyLink) cacheHolder).createNewParameterUnitInfo(attDef, ndBaseUnit,
                                    paramUnitInfo);

                        } else if (cacheHolder instanceof CacheDocument.CacheModelItem) {
                            ((CacheDocument.CacheModelItem) cacheHolder).createNewParameterUnitInfo(attDef, ndBaseUnit,
                                    paramUnitInfo);
                        } else if (cacheHolder instanceof CacheDocument.CacheModelItemLink) {
                            ((CacheDocument.CacheModelItemLink) cacheHolder).createNewParameterUnitInfo(attDef, ndBaseUnit,
                                    paramUnitInfo);
                        }
                    }
                } else {
                    if (cPUI != null)
                        cPUI.markForDeletion();
                }


                // A parameter named exactly as its hid needs no name map, so a cached map is
                // dropped. Otherwise a map is created or replaced when it is missing or points to
                // another definition's hierarchy id.
                if (paramName.equals(hid) && cPM != null) {
                    cPM.markForDeletion();
                } else if (!paramName.equals(hid) && (cPM == null || !cPM.getParameterMap().getDefinitionReference().getHierarchyID().equals
                        (attDef.getHierarchyID()))) {
                    // The old map is marked for deletion before its replacement is created, and
                    // only documents and dependency links get one.
                    if (cPM != null)
                        cPM.markForDeletion();
                    if (cacheHolder instanceof CacheDocument) {
                        ((CacheDocument) cacheHolder).createNewParameterMap(paramName, attDef);
                    } else if (cacheHolder instanceof CacheDocument.CacheDependencyLink) {
                        ((CacheDocument.CacheDependencyLink) cacheHolder).createNewParameterMap(paramName, attDef);
                    }

                }
                // Leaving incomingParams marks the parameter as handled; whatever remains after
                // the loop is reported as unmapped.
                incomingParams.remove(hid);
                mappedParams.add(hid);
                // Removing the reused view from existingParams keeps the deletion pass from
                // deleting the value that was just updated.
                if (existingVals != null && ! existingVals.isEmpty()) {
                    removeFromExistingParams(existingParams, hid, match);       //existingVals may not be null
                }

            }           //end loop over attr Ids


            // All refused attributes share one "203" warning, added before the access errors are
            // thrown.
            if (outBadAccess != null) {
                Object[] n = new Object[]{outBadAccess.toString()};
                WTMessage msg = new WTMessage(RESOURCE, "203",  n);
                MessageServerHelper.addWarningMessage(msg, messages);
            }


            // Access errors are thrown only after every attribute has been visited and updated or
            // added.
            if (unitExc != null) {
                throw unitExc;
            }


            //go delete remaining values
            Set remaining;
            // Deletion pass: whatever is still in existingParams was neither reused nor matched by
            // an incoming value.
            if (!(remaining = existingParams.valueSet()).isEmpty()) {

                List removedHids = new ArrayList(existingParams.size());
                List<AttributeDefDefaultView> defViews = new ArrayList<>(existingParams.size());
                for (Iterator it = remaining.iterator(); it.hasNext(); ) {
                    AbstractValueView old = (AbstractValueView) it.next();
                    String hid = old.getDefinition().getName();

                    //let non file based attributes sort themselves out
                    if(nonFileBasedAttributes.contains(hid))
                        continue;
                    // Non file based values were skipped just above; every other leftover value is
                    // deleted from the container.
                    deleteValues(ibaHolder, old);

                    //keep track of the attributes that are no longer on this soft type since their map
                    //is no longer applicable
                    if( ! mappedParams.contains(hid)){
                        // When a hid got no value this upload, its parameter map and, for float
                        // values, its unit info no longer apply. Their keys are collected for
                        // removal.
                        removedHids.add(old.getDefinition().getHierarchyID());
                        if(old instanceof FloatValueDefaultView)
                            defViews.add((AttributeDefDefaultView) hidVsDefs.get(hid));
                    }
                    reload = true;
                }
                // Maps are matched by definition hierarchy id in removeMaps.
                int numToDelete = removedHids.size();
                if(numToDelete > 0 ){
                    removeMaps(cacheHolder, removedHids);
                }
                // Entries can be null when the hid is no longer on the type; removeUnitInfos skips
                // them.
                numToDelete = defViews.size();
                if(numToDelete > 0 ){
                    removeUnitInfos(cacheHolder, defViews);
                }
            }

            // The parameters left here had no definition on the type, so they are listed in a
            // "167" warning and their cached map and unit info are removed.
            if(! incomingParams.isEmpty()){
                StringBuffer outBadDefHid = null;
                for (EPMNDAttribute n : (Collection<EPMNDAttribute>) incomingParams.values()) {

                    // Both names come from getParamName, and the same name is used for the warning
                    // text and the map removal.
                    String mapName = n.getDefinition().getParamName();
                    String paramName = n.getDefinition().getParamName();

                    if( paramName == null )
                        paramName = mapName;
                    if( outBadDefHid == null){
                        outBadDefHid = new StringBuffer(paramName);
                    }
                    else{
                        outBadDefHid.append(", ");
                        outBadDefHid.append(paramName);
                    }
                    // Parameter maps exist only on documents and dependency links.
                    if (cacheHolder instanceof CacheDocument) {
                        ((CacheDocument) cacheHolder).removeParameterMap(mapName);
                    } else if (cacheHolder instanceof CacheDocument.CacheDependencyLink) {
                        ((CacheDocument.CacheDependencyLink) cacheHolder).removeParameterMap(mapName);
                    }

                    // The lookup is by parameter name, so a unit info is removed only when that
                    // name is itself a float definition's hid.
                    AttributeDefDefaultView attDef = (AttributeDefDefaultView)
                            hidVsDefs.get(paramName);
                    if (attDef!=null && attDef instanceof FloatDefView) {
                        if (cacheHolder instanceof CacheDocument) {
                            ((CacheDocument) cacheHolder).removeParameterUnitInfo(attDef.getObjectID());
                        } else if (cacheHolder instanceof CacheDocument.CacheDependencyLink) {
                            ((CacheDocument.CacheDependencyLink) cacheHolder).removeParameterUnitInfo(attDef.getObjectID());
                        } else if (cacheHolder instanceof CacheDocument.CacheModelItem) {
                            ((CacheDocument.CacheModelItem) cacheHolder).removeParameterUnitInfo(attDef.getObjectID());
                        }  else if (cacheHolder instanceof CacheDocument.CacheModelItemLink) {
                            ((CacheDocument.CacheModelItemLink) cacheHolder).removeParameterUnitInfo(attDef.getObjectID());
                        }
                    }
                }
                // One warning lists every unmapped parameter, joined with ", ".
                if( outBadDefHid != null ){
                    Object[] n = new Object[]{outBadDefHid.toString()};
                    WTMessage msg = new WTMessage(RESOURCE, "167",  n);
                    MessageServerHelper.addWarningMessage(msg, messages);
                }
            }

        }
        catch (Exception e) {
            // rethrow the exceptions
            if (e instanceof WTException) {
                // WTExceptions, including any collected conflict exception that is one, pass
                // through unchanged.
                throw (WTException) e;
            }
            // Any other exception, runtime ones included, is wrapped so callers see only
            // WTException.
            throw new WTException(e);
        }
        return reload;
    }


    /**
     * Removes one value view from the hid's set, if there is a set; other views for the hid stay
     * put.
     */
    private static void removeFromExistingParams(SetMap<String, AbstractValueView> existingParams, String hid, AbstractValueView value) {
        Set s;
        if( (s = existingParams.get(hid)) != null)
            s.remove(value);
    }





    /*************************************************************
     * <BR>Gets the existing attributes associated
     * with the IBAHolder so that it can be determined which
     * attributes need to be deleted.
     *
     *@return HashMap the Hashmap of the existing attributes
     */
    static HashMap getExistingAttributes(IBAHolder ibaHolder) {

        // The cast assumes a DefaultAttributeContainer; a null container yields an empty map.
        DefaultAttributeContainer ac = (DefaultAttributeContainer)
                ibaHolder.getAttributeContainer();

        // Get the reference attributes
        AbstractValueView[] refAttrs = ac != null
                ? ac.getAttributeValues()
                : new AbstractValueView[0];

        // Maps attribute name to a raw value. When a name has several values, the last one read
        // wins.
        HashMap attrs = new HashMap(refAttrs.length);
        for (int i_attrs = 0; i_attrs < refAttrs.length; i_attrs++) {

            // Get the definition of the reference attribute
            AttributeDefDefaultView attrDef = refAttrs[i_attrs].getDefinition();
            try {
                // A failure on any one value is swallowed, so that entry is just missing from the
                // map.
                attrs.put(attrDef.getName(),getValue(refAttrs[i_attrs]));
            }
            catch (Throwable t) {
                // The application should keep moving ahead;
                // throwing exceptions might cause the processing to be terminated
            }
        }

        return attrs;
    }

    /**
     * Unlike the holder variant, this keeps every view per name in a SetMap, so multi-valued
     * attributes survive.
     */
    static SetMap<String, AbstractValueView> getExistingAttributes(AbstractValueView[] refAttrs) {

        // Sized to the array; an empty array gives an empty SetMap.
        SetMap<String, AbstractValueView> attrs = new SetMap(refAttrs.length);
        for (int i_attrs = 0; i_attrs < refAttrs.length; i_attrs++) {
            // Get the definition of the reference attribute
            AttributeDefDefaultView attrDef = refAttrs[i_attrs].getDefinition();
            try {
                // A value whose definition cannot be read is skipped, and the rest are still
                // collected.
                attrs.put(attrDef.getName(), refAttrs[i_attrs]);
            }
            catch (Throwable t) {
                // The application should keep moving ahead;
                // throwing exceptions might cause the processing to be terminated
            }
        }

        return attrs;
    }


    /**
     * Non file based attribute names are cached per transaction and per type, so repeated holders
     * of one type in one transaction ask once.
     */
    private static  Set getNonFileBasedAttributes(TypeDefinitionReference dRef) throws WTException {
        Set<String> nonFileBasedAttributes = null;
        java.util.Map gMap = Transaction.getGlobalMap();
        Map stCache = null;
        // Without a transaction global map there is nothing to cache in, so the set is computed on
        // every call.
        if( gMap != null ) {
            stCache = (Map) gMap.get( EPM_UPLOAD_STCACHE_KEY );
            if( stCache == null ) {
                stCache = new HashMap( 20 );
                gMap.put( EPM_UPLOAD_STCACHE_KEY, stCache );
            }

            // The key joins branch id and id; branch 12 and id 34 give "12::34".
            String dRefKey = dRef.getKey().getBranchId() + "::" + dRef.getKey().getId();
            nonFileBasedAttributes = (Set<String>) stCache.get( dRefKey );
            // The cached set is returned as is on later calls, so callers must only read it, as
            // processAttributes does.
            if( nonFileBasedAttributes == null ) {      // not in cache so gather the attributes and cache
                nonFileBasedAttributes = EPMSoftTypeServerUtilities.getNonFileBasedAttributes( dRef );
                stCache.put( dRefKey, nonFileBasedAttributes );
            }
        }
        else {
            // This uncached path gives the same result as a first lookup on the cached path.
            nonFileBasedAttributes = EPMSoftTypeServerUtilities.getNonFileBasedAttributes( dRef );
        }

        return nonFileBasedAttributes;


    }


    /**
     * delete the value of the ibaHolder
     **/
    private static void deleteValues(IBAHolder ibaHolder, AbstractValueView avv)throws WTException {
        // Deleting needs an existing container; a holder without one is an error.
        DefaultAttributeContainer ac = (DefaultAttributeContainer) ibaHolder.getAttributeContainer();
        // The "154" error names the holder through getName, not its object id.
        if (ac == null) {
            Object[] n = new Object[]{getName(ibaHolder)};
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "154",  n));
        }
        if (logger.isDebugEnabled())
            logger.debug((Object)("Deleting value :: " + getValue(avv) + " for holder :: " + ibaHolder + " of attribute :: " + avv.getDefinition().getName()));
        // The view is one that came from this container's own values.
        ac.deleteAttributeValue(avv);
    }

    /**
     * Adds a value, creating and attaching an empty container when the holder has none.
     */
    private static void addValue(IBAHolder ibaHolder, AbstractValueView avv ) throws WTException{
        DefaultAttributeContainer ac = (DefaultAttributeContainer) ibaHolder.getAttributeContainer();

        // A new container is set on the holder before use, so later reads of the holder see it.
        if (ac == null) {
            ac = new DefaultAttributeContainer();
            ibaHolder.setAttributeContainer(ac);
        }
        // A null view is ignored, though the container is still created.
        if(avv != null) {
            ac.addAttributeValue(avv);
        }
    }

    /**
     * provide better text in a exception than just the oid
     */
    private static String getName(IBAHolder ibaHolder) {
        // A document gives "number(name)", a master gives its number, any other holder gives
        // toString, and null gives null.
        String s = null;
        if (ibaHolder instanceof EPMDocument)
            s = ((EPMDocument)ibaHolder).getNumber() + "(" + ((EPMDocument)ibaHolder).getName() + ")";
        else if (ibaHolder instanceof EPMDocumentMaster)
            s = ((EPMDocumentMaster)ibaHolder).getNumber();
        else if (ibaHolder != null)
            s = ibaHolder.toString();
        return s;
    }

    /**
     * equals, returns true if the value object of this object
     * is the same as the passed object. This is suitable only for
     * simple types like AttributeValueFloatView.
     * <P>Warning: This method is designed to work only for simple IBAValue
     * view objects like interger. The performance on date and money
     * is questionable.
     * @param avv The value view whose value is compared.
     * @param obj The object to be compared.
     * @exception WTException if unable to retrieve the value object
     * from this object, & the object of comparison.
     * @return true if the above condition satisfies.
     */
    public static boolean equals(AbstractValueView avv, Object obj) throws WTException {

        // The view's raw value, read with getValue below.
        Object thisObj = getValue(avv);

        // Integer views compare by intValue, so a Long 5 matches an Integer 5 where equals would
        // not.
        if (avv instanceof IntegerValueDefaultView) {
            int i1 = ((Number) thisObj).intValue();
            int i2 = ((Number) obj).intValue();
            return (i1 == i2);
        } else
            return obj.equals(thisObj);
    }


    /**
     * Boolean views are read through isValue; every other view goes through the reflected
     * getValue.
     */
    public static Object getValue(AbstractValueView avv) throws WTException {

        Object ret = null;
        // The boolean is boxed so callers get an Object like the other value kinds.
        if (avv instanceof BooleanValueDefaultView) {
            BooleanValueDefaultView bv = (BooleanValueDefaultView) avv;
            ret = new Boolean(bv.isValue());
            return ret;
        } else {
            ret = getValueObject(avv);
        }
        return ret;
    }

    /**
     * Calls a public no-argument getValue declared on the view's own class, with the Method cached
     * per class.
     */
    private static Object getValueObject(AbstractValueView avv) throws WTException {

        Class clazz = avv.getClass();
        // The reflected getValue is cached per view class. The map is a synchronized static
        // map shared by all callers.
        Method m = (Method) classVsDeclaredMethod.get(clazz);
        Object value = null;

        try {
            // getDeclaredMethod searches only the concrete class, so a getValue inherited and not
            // redeclared is not found.
            if (m == null) {
                m = clazz.getDeclaredMethod("getValue");
                classVsDeclaredMethod.put(clazz, m);
            }
            // A null result, from invoke or from a failed lookup, is returned as the value.
            value = m.invoke(avv);
        } catch (Exception e) {
            // Any lookup or invoke failure prints a warning to standard output and yields null
            // instead of throwing.
            System.out.println("WARNING: EPMAttributeHelper: " +
                    "getValue() method not found!");
        }
        return value;
    }

    /**
     * obtain the map of DefinitionName to AttributeDefDefault
     * @param attrIds these are all the attributes for the soft type
     */
    private static Map getIBADefinitions(AttributeTypeIdentifier[] attrIds) throws WTException {
        // Converts each identifier to its external hid; this array is the key list for both the
        // lookup and the map.
        String[] arr = new String[attrIds.length];
        for (int i = 0; i < attrIds.length; i++) {
            arr[i] = EPMSoftTypeServerUtilities.getExternalHid(attrIds[i]);
        }
        // The result is read by index, so defs[i] is taken to be the definition for arr[i].
        AbstractAttributeDefinition[] defs = IBAModel.getIBADefinitionByHid(arr);

        // The result maps external hid to definition view, with one entry per identifier.
        Map map = new HashMap(attrIds.length);
        for (int i = 0; i < attrIds.length; i++) {
            map.put(arr[i], IBADefinitionObjectsFactory.newAttributeDefDefaultView(defs[i]));
        }
        return map;
    }


    /**
     * remove the parameterNameMaps for the given hierarchy ids
     * @param cacheHolder
     * @param defRefs --> collection of hierarchy ids of the definitions whose maps are to be deleted
     */
    private static void removeMaps(CacheObject cacheHolder, Collection defRefs) throws WTException{
        // Only documents and dependency links have parameter maps; a null or empty map means
        // nothing to mark.
        Map parameterMaps = getParameterNameMaps(cacheHolder);
        if( parameterMaps == null || parameterMaps.isEmpty())
            return;
        // Maps are indexed by the hierarchy id of the definition they point to, so the given
        // hierarchy ids can find them.
        Map hidVsMap = new HashMap(parameterMaps.size());
        Iterator it = parameterMaps.values().iterator();
        while( it.hasNext() ){
            CacheDocument.CacheParameterMap cacheParameterMap = (CacheDocument.CacheParameterMap)it.next();
            String hid = cacheParameterMap.getParameterMap().getDefinitionReference().getHierarchyID();
            hidVsMap.put(hid, cacheParameterMap);
        }
        // Hierarchy ids with no map are ignored.
        it = defRefs.iterator();
        while( it.hasNext() ){
            String parameterHid = (String)it.next();
            CacheDocument.CacheParameterMap cPMap =(CacheDocument.CacheParameterMap)hidVsMap.get(parameterHid);
            if( cPMap != null ){
                cPMap.markForDeletion();
            }
        }
    }

    /**
     * remove the parameterNameMaps whose parameter name is not among the incoming parameters
     * @param cacheHolder
     * @param incomingParams --> collection of incoming EPMNDAttribute
     */
    private static void removeOldMaps(CacheObject cacheHolder, Collection incomingParams) throws WTException{
        // Marks maps for deletion when their parameter name is not sent in this upload.
        Map parameterMaps = getParameterNameMaps(cacheHolder);
        if( parameterMaps == null || parameterMaps.isEmpty())
            return;
        // With no incoming parameters, every cached map is marked for deletion.
        if( incomingParams == null || incomingParams.isEmpty()){
            Iterator it = parameterMaps.values().iterator();
             while( it.hasNext() ){
                 CacheDocument.CacheParameterMap cacheParameterMap = (CacheDocument.CacheParameterMap)it.next();
                 cacheParameterMap.markForDeletion();
             }
            return;
        }
        // The set holds the parameter names of the incoming attributes.
        Set incoming = new HashSet(incomingParams.size());
        Iterator it = incomingParams.iterator();
        while( it.hasNext() ){
            EPMNDAttribute param = (EPMNDAttribute)it.next();
            incoming.add(param.getDefinition().getParamName());
        }
         // Each map whose parameter name is not in that set is marked for deletion.
         it = parameterMaps.values().iterator();
            while( it.hasNext() ){
                CacheDocument.CacheParameterMap cacheParameterMap = (CacheDocument.CacheParameterMap)it.next();
                String paramName = cacheParameterMap.getParameterMap().getParameterName();
                if( ! incoming.contains(paramName))
                    cacheParameterMap.markForDeletion();
            }
    }

    /**
     * remove unused unitInfos
     * @param cacheHolder
     * @param attDefs --> arraylist of AttributeDefDefaultView
     */
    private static void removeUnitInfos(CacheObject cacheHolder, Collection<AttributeDefDefaultView> attDefs) throws WTException{
        // Unit infos are keyed by the definition's object id, the same key used when they are
        // looked up during the update.
        Map<ObjectIdentifier, CacheDocument.CacheParameterUnitInfo> parameterUnitInfos = getParameterUnitInfos(cacheHolder);
        if( parameterUnitInfos == null || parameterUnitInfos.isEmpty())
            return;
        // Null views stand for hids without a definition and are skipped.
        for(AttributeDefDefaultView defView: attDefs){
            if(defView == null)
                continue;
            CacheDocument.CacheParameterUnitInfo cPUnitInfo = parameterUnitInfos.get(defView.getObjectID());
            if(cPUnitInfo != null ){
                cPUnitInfo.markForDeletion();
            }
        }
    }
    /**
     * remove unused unitInfos
     * @param cacheHolder
     * @param incomingParams
     * @param hidVsDefs
     */
    private static void removeOldUnitInfos(CacheObject cacheHolder, Map incomingParams, Map hidVsDefs) throws WTException{
        // Unit infos are kept only for definitions of incoming parameters; the rest are marked for
        // deletion.
        Map<ObjectIdentifier, CacheDocument.CacheParameterUnitInfo> parameterUnitInfos = getParameterUnitInfos(cacheHolder);
        if( parameterUnitInfos == null || parameterUnitInfos.isEmpty())
            return;
        // No incoming parameters means every cached unit info is dropped.
        if( incomingParams == null || incomingParams.isEmpty()){
            Iterator it = parameterUnitInfos.values().iterator();
             while( it.hasNext() ){
                 CacheDocument.CacheParameterUnitInfo cPUInto = (CacheDocument.CacheParameterUnitInfo)it.next();
                 cPUInto.markForDeletion();
             }
            return;
        }
        // Builds definition references for incoming hids that have a definition; hids without one
        // add nothing.
        Set incoming = new HashSet(incomingParams.size());

        for (Object name1 : incomingParams.keySet()) {
            AttributeDefDefaultView attDef = (AttributeDefDefaultView) hidVsDefs.get(name1);
            if (attDef != null) {
                incoming.add(IBADefinitionObjectsFactory.newAttributeDefinitionReference(attDef));
            }
        }
         // Matching uses HashSet membership, so it depends on the definition reference type's
         // equals and hashCode.
         for (CacheDocument.CacheParameterUnitInfo cPUInfo : parameterUnitInfos.values()) {
             if (!incoming.contains(cPUInfo.getParameterUnitInfo().getDefinitionReference()))
                 cPUInfo.markForDeletion();
         }
    }

    /**
     * get parameterNameMaps from cacheObject
     */
    private static Map getParameterNameMaps(CacheObject cacheHolder){
        // Model items and links have no parameter-name maps and get null, which callers treat as
        // empty.
        if(cacheHolder instanceof CacheDocument)
            return ((CacheDocument)cacheHolder).getParameterNameMaps();
        else if(cacheHolder instanceof CacheDocument.CacheDependencyLink)
            return ((CacheDocument.CacheDependencyLink)cacheHolder).getParameterNameMaps();
        return null;
    }
    /**
     * get parameterUnitInfos from cacheObject
     */
    private static Map<ObjectIdentifier, CacheDocument.CacheParameterUnitInfo> getParameterUnitInfos(CacheObject cacheHolder){
        // All four wrapper kinds carry unit infos; any other cache object gets null.
        if(cacheHolder instanceof CacheDocument)
            return ((CacheDocument)cacheHolder).getParameterUnitInfos();
        else if(cacheHolder instanceof CacheDocument.CacheDependencyLink)
            return ((CacheDocument.CacheDependencyLink)cacheHolder).getParameterUnitInfos();
        else if(cacheHolder instanceof CacheDocument.CacheModelItem)
            return ((CacheDocument.CacheModelItem)cacheHolder).getParameterUnitInfos();
        else if(cacheHolder instanceof CacheDocument.CacheModelItemLink)
            return ((CacheDocument.CacheModelItemLink)cacheHolder).getParameterUnitInfos();
        return null;
    }

    /**
     * Copies base unit, notation, unit system, offset and scale factor from the incoming unit
     * info. It marks the cached entry modified for each difference and returns true if any field
     * changed.
     */
    private static boolean syncParameterUnitInfo(
            String ndBaseUnit, EPMNDParameterUnitInfo pUI,
            CacheDocument.CacheParameterUnitInfo cPUI)
            throws WTException {
        boolean dirty = false;
        EPMParameterUnitInfo pUnitInfo = (EPMParameterUnitInfo) cPUI.getParameterUnitInfo();
        try {

            // The stored base unit is compared with the unit string read from the incoming value,
            // not with the incoming unit info.
            String baseUnit = pUnitInfo.getBaseUnitSymbol();
            logger.debug((Object)("EPMAttributeHelper baseUnitSymbol " + baseUnit));
            if (!baseUnit.equals(ndBaseUnit)) {
                pUnitInfo.setBaseUnitSymbol(ndBaseUnit);
                cPUI.markAsModified();
                dirty = true;
            }
            // Notation may be null on either side: a null stored notation is set only when the
            // incoming one is not null.
            String pUnitInfoNotation = pUnitInfo.getNotation();
            String pUInotation = pUI.getNotation();
            if (pUnitInfoNotation == null) {
                if (pUInotation != null) {
                    pUnitInfo.setNotation(pUInotation);
                    cPUI.markAsModified();
                    dirty = true;
                }
            } else {
                if (!pUnitInfoNotation.equals(pUInotation)) {
                    pUnitInfo.setNotation(pUInotation);
                    cPUI.markAsModified();
                    dirty = true;
                }
            }
            // Unit systems are compared with equals, so both names must match exactly.
            String pUnitInfoSyst = pUnitInfo.getUnitSystem();
            String pUISyst = pUI.getUnitSystem();
            if (!pUnitInfoSyst.equals(pUISyst)) {
                pUnitInfo.setUnitSystem(pUISyst);
                cPUI.markAsModified();
                dirty = true;
            }
            // Offset and scale factor are compared exactly; a stored offset of 0.0 against an
            // incoming 32.0 is overwritten and dirty becomes true.
            double pUnitInfoOffset = pUnitInfo.getOffset();
            double pUIOffset = pUI.getOffset();
            if (pUnitInfoOffset != pUIOffset) {
                pUnitInfo.setOffset(pUIOffset);
                cPUI.markAsModified();
                dirty = true;
            }
            double pUnitInfoScaleFactor = pUnitInfo.getScaleFactor();
            double pUIScaleFactor = pUI.getScaleFactor();
            if (pUnitInfoScaleFactor != pUIScaleFactor) {
                pUnitInfo.setScaleFactor(pUIScaleFactor);
                cPUI.markAsModified();
                dirty = true;
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return dirty;
    }

    /**
     * gets a HashMap from definition name to the incoming EPMNDAttribute.
     * Attributes without a definition name are keyed by their implicitly
     * mapped hid or, failing that, by their parameter name.
     */
    private static HashMap getIncomingParameters(
            Collection params, Map hidVsDefs)
            throws WTException {

        // A null collection yields an empty map, which the caller treats as no incoming
        // parameters.
        if( params == null )
            return new HashMap();
        logger.debug((Object)(" *** EPMAttributeHelper.getIncomingParameters  " + params.size() ));
        // This call also removes parameters with ambiguous implicit mappings from params itself,
        // so they are gone before the loop below.
        Map implicit = implicitMapping(params,  hidVsDefs);
        HashMap pVsnv = new HashMap(params.size());
        for (Iterator it = params.iterator(); it.hasNext(); ) {
            EPMNDAttribute param = (EPMNDAttribute) it.next();
            String defName = param.getDefinition().getDefName();
            logger.debug((Object)("      DefName   " + defName + "   ParamName "  +  param.getDefinition().getParamName()));
            // A missing definition name falls back to the implicit hid, then to the parameter
            // name; a parameter "LENGTH" with no mapping is keyed as "LENGTH".
            if( defName == null || defName.length() < 1){
                String remap = (String)implicit.get(param);
                logger.debug((Object)("         Mapped to  " + remap));
                if( remap != null ){
                    defName = remap;
                }else{
                    defName = param.getDefinition().getParamName();
                }
            }
            // When two parameters resolve to the same key, the later one replaces the earlier.
            pVsnv.put(defName, param);
        }
        return pVsnv;
    }

    /*
      get Map of attribute to the definition hid that it can be implicitly mapped to
      disallow duplicate key associations where duplicate is based on nested attributes being the same name
      essentially figure out if the last name in chain is uniquely mapped to the senior type
    */
    private static Map implicitMapping(
     Collection params, Map hidVsDefs)
     throws WTException {
        // Maps each parameter without a definition name to the one hid whose short name equals its
        // parameter name.
        Map ret = new HashMap();
        if( params == null || hidVsDefs == null )
            return ret;
        logger.debug((Object)" *** EPMAttributeHelper.implicitMapping ");
        // Short name maps to its hid when unique, or to an Integer count of the hids sharing it; a
        // third hid with the same short name gives 3.
        Map namesVshid = new HashMap(); 
        for(Object o : hidVsDefs.keySet()) {
        	String hid = (String)o;
        	String k = IBADomainHelper.getNameFromFullyQualifiedAttributeName(hid);
        	// The second occurrence replaces the hid with 2, and later ones add one each.
        	if(namesVshid.containsKey(k)){
        		Object r = namesVshid.get(k);
        		logger.debug((Object)("        duplicate  " + k + " " + hid));
        		if(r instanceof String){
        			namesVshid.put(k, new Integer(2));
        		}else if( r instanceof Integer ){
        			int numDup = ((Integer)r).intValue(); numDup++;
        			namesVshid.put(k,  new Integer(numDup));
        		}
        	}else{
        		logger.debug((Object)("        nameMap.put   " + k + " " + hid));
        		namesVshid.put(k, hid);
        	}
        }
        // Removals are collected and applied after the loop, so params is not changed while it is
        // being iterated.
        ArrayList deletes = new ArrayList();
        for (Iterator it = params.iterator(); it.hasNext(); ) {
            EPMNDAttribute param = (EPMNDAttribute) it.next();
            String defName = param.getDefinition().getDefName();
            String paramName = param.getDefinition().getParamName();
            logger.debug((Object)("        getDefName   " + defName + "   getParamName " + paramName ));
            // This test matches getIncomingParameters: only a null or empty definition name is
            // treated as missing.
            if( defName == null || defName.length() < 1 ){
                // A null result means no type attribute has that short name, and the parameter is
                // left unmapped.
                Object r = namesVshid.get(paramName);
                logger.debug((Object)("        pName   " + paramName + " " + r ));
                // A single hid with this short name makes the mapping unambiguous.
                if( r instanceof String){
                    String remap = (String)r;
                    logger.debug((Object)("        unambiguous map to   " + remap));
                    ret.put(param,  remap);
                }else if(r instanceof Integer){
                    logger.debug((Object)("        attribute " + paramName + " has multiple mappings"));
                    // An ambiguous short name is reported with "216" and attached to no particular
                    // object, since null is passed as the target set.
                    Object[] p = new Object[]{paramName};
                    WTMessage msg = new WTMessage(RESOURCE, "216",  p );
                    // The parameter is dropped so it is neither mapped nor keyed under its own
                    // name later.
                    MessageServerHelper.addWarningMessage(msg, null);
                    deletes.add(param);
                }
            }
        }
         // These removals change the caller's collection, and that is what keeps ambiguous
         // parameters out of later steps.
         for(Object o : deletes){
        	 EPMNDAttribute param = (EPMNDAttribute)o;
             params.remove(param);
         }
        return ret;
    }


    /**
     * @param props the map to print
     * @return one "{key=value}" line per key, or an empty string for a null or empty map
     */
    static String printSetMap(SetMap props) {
             // Used only to build debug text, so an empty result simply logs nothing extra.
             if (props == null || props.size() == 0) {
                 return "";
             }
             StringBuilder sb = new StringBuilder();
         for( Object k : props.keySet()){
             sb.append("{").append(k).append("=").append(props.get(k)).append("}\n");
         }
        return sb.toString();
    }

}
