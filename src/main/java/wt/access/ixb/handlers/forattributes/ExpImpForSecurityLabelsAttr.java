/*
 * Writes the security labels of SecurityLabeled objects to export XML, reads them back on import,
 * and checks incoming labels for conflicts before import. Export reads the label map from
 * AccessControlHelper and writes a "SecurityLabels" element with one "SecurityLabel" child per
 * entry. Import parses that element back into a name-to-value map and applies it through
 * AccessControlServerHelper, one object at a time or as a batch. Conflict checking runs as a
 * single batch pass: it validates labels and values, fetches the existing labels of every object
 * in one call, checks modify authorization in one call, and then reports value differences. The
 * single-object check and the element-only check both delegate to the batch check.
 */
package wt.access.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabelsUtilities;
import wt.access.configuration.SecurityLabelsHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fedInfra.mapping.SecurityLabelMappingInfo;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.CommonAttributeConflictChecker;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.publicforhandlers.imp.IXBImpConflictSet;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Registers the class as the Attribute handler for SecurityLabeled types, with generateCode set to
 * false.
 */
@ExportableType(
        handlerType = "Attribute",
        className = SecurityLabeled.class,
        generateCode = false
)
public class ExpImpForSecurityLabelsAttr extends _ExpImpForSecurityLabelsAttr implements CommonAttributeConflictChecker {
    /**
     * Bundle for every conflict message and for the warning about unconfigured labels; it names
     * the same bundle as IXBImpConflictRB.
     */
    private static final String CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
    /**
     * LOG carries debug and info tracing, while IXLOG records exceptions and warnings in the
     * import/export log.
     */
    private static final Logger LOG = LogR.getLogger(ExpImpForSecurityLabelsAttr.class.getName());
    private static final IxLoggingIfc IXLOG = LogHelper.getLogger(ExpImpForSecurityLabelsAttr.class);

    /**
     * Objects that are not SecurityLabeled are skipped without error. The labels are registered
     * with the exporter as a common attribute under this class's name, and only when at least one
     * label exists.
     */
    @Override
    public void exportAttribute(Object obj, IxbElement element, Exporter exporter) throws WTException {
        if (obj instanceof SecurityLabeled) {
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ExpImpForSecurityLabelsAttr :: exportAttribute() for : " + obj);
                }
                Map<String, String> securityLabels = AccessControlHelper.manager.getSecurityLabels((SecurityLabeled) obj);
                // The SecurityLabels child is added before the emptiness test, so an object with
                // no labels still gets an empty SecurityLabels element but no common-attribute
                // registration.
                IxbElement attributeElement = element.addElement("SecurityLabels");
                boolean foundSomething = !securityLabels.isEmpty();
                if (foundSomething) {
                    exportSecurityLabels(securityLabels, attributeElement);
                    exporter.addCommonAttribute(this.getClass().getName(), attributeElement);
                }
            } catch (Exception e) {
                // The exception is logged and then rethrown unchanged; precise rethrow lets the
                // method keep WTException as its only checked exception.
                IXLOG.logException(e);
                throw e;
            }
        }
    }

    /**
     * Writes one SecurityLabel child per map entry, with "name" and "value" attributes, in the
     * map's iteration order. getSecLabelsFromIxbElement reads this layout back. The null object ID
     * makes the info log print "Exporting null".
     */
    protected void exportSecurityLabels(Map<String, String> securityLabels, IxbElement securityLabelsElement) throws WTException {
        logIncomingSecurityLabels("Exporting ", securityLabels, null);
        Iterator<Map.Entry<String, String>> iterator = securityLabels.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            IxbElement securityLabel = securityLabelsElement.addElement("SecurityLabel");
            securityLabel.addAttribute("name", entry.getKey());
            securityLabel.addAttribute("value", entry.getValue());
        }

    }

    /**
     * Parses with ignoreNULLOrBlankLabel set to true, so "NULL" or "" values on unconfigured
     * labels are dropped before setting. If nothing remains, no call is made and obj is returned
     * unchanged. The cast assumes obj is SecurityLabeled. A property veto is wrapped in
     * WTException.
     */
    @Override
    public Object importAttribute(Object obj, IxbElement element, Importer importer) throws WTException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ExpImpForSecurityLabelsAttr :: importAttribute() for : " + obj);
        }

        Map<String, String> securityLabels = getSecLabelsFromIxbElement(element, true);

        if (!securityLabels.isEmpty()) {
            try {
                AccessControlServerHelper.manager.setSecurityLabels((SecurityLabeled) obj, securityLabels, false);
            } catch (WTPropertyVetoException e) {
                IXLOG.logException(e);
                throw new WTException(e);
            }
        }

        return obj;

    }

    /**
     * Collects every object's labels into one map and applies them with a single setSecurityLabels
     * call. Objects whose parsed map is empty are left out. For example, three pairs where one
     * carries only "NULL" for an unconfigured label produce a map of two entries.
     */
    @Override
    public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer) throws WTException {
        WTKeyedHashMap newSLsMap = new WTKeyedHashMap();

        Iterator<IxbHndHelper.ElementObjectPair> it = list.iterator();

        while (it.hasNext()) {
            IxbHndHelper.ElementObjectPair eop = it.next();
            Map<String, String> securityLabels = this.getSecLabelsFromIxbElement(eop.element, true);
            this.logIncomingSecurityLabels("Importing ", securityLabels, null);

            if (!securityLabels.isEmpty()) {
                // If the same object appears twice in the list, the later element's labels replace
                // the earlier ones.
                newSLsMap.put(eop.object, securityLabels);
            }
        }

        if (!newSLsMap.isEmpty()) {
            try {
                AccessControlServerHelper.manager.setSecurityLabels(newSLsMap, false);
            } catch (WTPropertyVetoException e) {
                IXLOG.logException(e);
                throw new WTException(e);
            }
        }

    }

    /**
     * Wraps the pair in a one-element list and passes a null ElementImporter. The batch check
     * therefore keeps whatever object ID the conflict set already holds.
     */
    @Override
    public void checkConflictForAttribute(Object obj, IxbElement element, Importer importer) throws WTException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ExpImpForSecurityLabelsAttr : checkConflictForAttribute() for obj :" + obj);
        }

        ArrayList<IxbHndHelper.ElementObjectPair> list = new ArrayList(1);
        list.add(new IxbHndHelper.ElementObjectPair(element, obj));

        this.checkConflictForAttributeBatch(list, importer, null);

    }

    @Override
    public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> list, Importer importer, ElementImporter ei) throws WTException {
        // The session locale localizes label names and values in every conflict message built
        // below.
        Locale locale = SessionHelper.getLocale();
        /**
         * A map of id->map of labels which need updating. This is passed in the authorization check
         */
        WTKeyedHashMap labelsMapToUpdate = new WTKeyedHashMap();
        // Package imports change the conflict payload in checkForInvalidLabelsAndValues to a
        // SecurityLabelMappingInfo.
        boolean isPackageContext = false;
        if (IXApplicationContext.PACKAGE.equals(importer.getContextData().getIXApplicationContext())) {
            isPackageContext = true;
        }
        /**
         * element -> incoming labels
         */
        HashMap<IxbElement, Map<String, String>> incomingSLs = new HashMap<>();
        /**
         * object -> element
         */
        WTKeyedMap elementsWithObjectsMap = new WTKeyedHashMap();

        IxbHndHelper.ElementObjectPair eop;
        // The update clause runs after each body, so incoming labels are recorded for every
        // element, including those whose object is null. Parsing with false keeps "NULL" and ""
        // values so they can be validated. Only pairs that have an object enter
        // elementsWithObjectsMap.
        for (Iterator it = list.iterator(); it.hasNext(); incomingSLs.put(eop.element, getSecLabelsFromIxbElement(eop.element, false))) {
            eop = (IxbHndHelper.ElementObjectPair) it.next();
            if (eop.object != null) {
                elementsWithObjectsMap.put(eop.object, eop.element);
            }
        }

        /**
         * Builds map of Securitylables for given objects ids passed.
         */
        WTKeyedMap slsMap = new WTKeyedHashMap();
        // Existing labels for all objects come back in one call. When no pair has an object,
        // slsMap stays empty.
        if (!elementsWithObjectsMap.isEmpty()) {
            slsMap = AccessControlHelper.manager.getSecurityLabels(new WTHashSet(elementsWithObjectsMap.keySet()));
        }
        // Holds elements with invalid labels or refused authorization. These elements are excluded
        // from the later existing-value check.
        HashSet<IxbElement> fatallyConflictedElements = new HashSet();

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            eop = (IxbHndHelper.ElementObjectPair) it.next();
            IxbElement element = eop.element;
            Object obj = eop.object;
            // With an ElementImporter, the current object ID is set per element, so each conflict
            // names its own object.
            if (ei != null) {
                importer.generalConflictSet.setCurrentObjectID(ei.getObjectDisplayID(element, importer));
            }

            String objectDisplayID = importer.generalConflictSet.getCurrentObjectID();
            Map<String, String> newSLsMapForThisObject = incomingSLs.get(element);
            // Elements that carry no labels raise no conflicts and request no authorization.
            if (newSLsMapForThisObject == null || newSLsMapForThisObject.isEmpty()) {
                continue;
            }
            logIncomingSecurityLabels("Checking conflicts for security labels: ", newSLsMapForThisObject, objectDisplayID);

            Map<String, String> exisingLabelsForThisObject = null;
            if (obj != null) {
                exisingLabelsForThisObject = (Map) slsMap.get(obj);
            }

            // The helper returns true when it added no conflicts, so the negation marks an element
            // as fatal as soon as any label or value is invalid.
            boolean hasFatalConflicts = !checkForInvalidLabelsAndValues(newSLsMapForThisObject, isPackageContext, objectDisplayID, locale, importer, element);
            if (hasFatalConflicts) {
                fatallyConflictedElements.add(element);
                continue;
            }

            /**
             * Collect the labels whose existing value on the object is set and differs
             * from the new value; these are checked for modify authorization.
             */
            Map<String, String> insertLabelsMap = new HashMap();

            String labelName;
            String newLabelValue;

            for (Iterator entryIterator = newSLsMapForThisObject.entrySet().iterator(); entryIterator.hasNext(); ) {
                Map.Entry<String, String> entry = (Map.Entry) entryIterator.next();
                labelName = entry.getKey();
                newLabelValue = entry.getValue();
                String existingLabelValue = null;
                if (exisingLabelsForThisObject != null) {
                    existingLabelValue = exisingLabelsForThisObject.get(labelName);
                }

                // Authorization is needed only where the object already holds a real value that
                // differs from the incoming one, and the map stores the existing value. Example:
                // existing {A:"X", B:"NULL"} and incoming {A:"Y", B:"Z", C:"W"} give {A:"X"}. B is
                // skipped because its existing value is "NULL", and C has no existing value.
                if (existingLabelValue != null
                        && !existingLabelValue.equals("NULL")
                        && !existingLabelValue.equals("")
                        && !existingLabelValue.equals(newLabelValue)) {
                    insertLabelsMap.put(labelName, existingLabelValue);
                }
            }

            // Elements without an object never enter the authorization request.
            if (obj != null && !insertLabelsMap.isEmpty()) {
                labelsMapToUpdate.put(obj, insertLabelsMap);
            }
        }

        // Authorization is evaluated once for the session principal across all objects. The result
        // is keyed by object, and each value maps a label name to a Boolean.
        WTKeyedHashMap isAuthorisedtoModifyAnySL = SecurityLabelsUtilities.isAllowedToModifySecurityLabelValues(SessionHelper.getPrincipal(), labelsMapToUpdate);

        // This second pass covers only pairs with a non-null object, so element-only checks end
        // after validation. It runs in map order, not list order.
        Set<WTKeyedMap.WTEntry> eSet = elementsWithObjectsMap.entrySet();
        Iterator<WTKeyedMap.WTEntry> it = eSet.iterator();

        WTKeyedMap.WTEntry entry;
        WTReference objectRef;
        IxbElement element;
        while (it.hasNext()) {
            entry = it.next();
            objectRef = entry.getKeyAsReference();
            element = (IxbElement) entry.getValue();
            if (ei != null) {
                importer.generalConflictSet.setCurrentObjectID(ei.getObjectDisplayID(element, importer));
            }

            String objectDisplayID = importer.generalConflictSet.getCurrentObjectID();

            if (fatallyConflictedElements.contains(element) && LOG.isDebugEnabled()) {
                LOG.debug("Skipping authorization check because fatal conflicts are already reported for objId: '" + objectDisplayID + "'");
            }

            // All three maps must be present for the authorization loop to run; otherwise only a
            // debug line is written.
            Map<String, Boolean> evalMap = (Map) isAuthorisedtoModifyAnySL.get(objectRef);
            Map<String, String> exisingLabelsForThisObject = (Map) slsMap.get(objectRef);
            Map<String, String> newSLsMapForThisObject = incomingSLs.get(element);
            if (evalMap != null && exisingLabelsForThisObject != null && newSLsMapForThisObject != null) {
                Set<String> labelSet = evalMap.keySet();
                Iterator<String> iterator = labelSet.iterator();

                while (iterator.hasNext()) {
                    String labelName = (String) iterator.next();
                    // Each label refused authorization adds one NOT_AUTHORIZED conflict, naming
                    // the localized existing value and label, and marks the element as fatal.
                    // Labels that are absent or TRUE pass.
                    if (Boolean.FALSE.equals(evalMap.get(labelName))) {
                        fatallyConflictedElements.add(element);
                        String localizedLabelName = SecurityLabelsHelper.getLocalizedSecurityLabelName(labelName, locale);
                        String localizedOldValue = SecurityLabelsHelper.getLocalizedSecurityLabelValue(labelName, (String) exisingLabelsForThisObject.get(labelName), locale);
                        IXBImpConflict existingSLsConflict = new IXBImpConflict(
                                CONFLICT_RESOURCE,
                                "NOT_AUTHORIZED_TO_MODIFY_SECURITY_LABELS",
                                new Object[]{objectDisplayID, localizedOldValue, localizedLabelName},
                                "SecurityLabels",
                                newSLsMapForThisObject,
                                objectDisplayID,
                                false
                        );
                        importer.generalConflictSet.addConflict(IXBConflictType.NOT_AUTHORIZED, existingSLsConflict, element, importer, null);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Added NOT_AUTHORIZED conflict for objId='" + objectDisplayID
                                    + "' for labelName='" + labelName + "', existing value="
                                    + (String) exisingLabelsForThisObject.get(labelName)
                                    + ", imported value=" + (String) newSLsMapForThisObject.get(labelName));
                        }
                    }
                }
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Skipping auhorization and existing-object check for objId: '" + objectDisplayID + "' because evalMap, exisingLabelsForThisObject, or newSLsMapForThisObject is null.");
            }

            // skip the existing-object check if fatal errors have been reported for this object.
            if (fatallyConflictedElements.contains(element)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Not checking for EXISTING_OBJECT_ATTRIBUTE conflicts for objId: '" + objectDisplayID + "' because fatal conficts have already been reported.");
                }
                continue;
            }

            // make sure we have existing and new labels, or this check cannot proceed
            if (exisingLabelsForThisObject != null && newSLsMapForThisObject != null) {
                Set<String> newLabelsSet = newSLsMapForThisObject.keySet();
                Iterator<String> newLabelNameIterator = newLabelsSet.iterator();

                // loop over all new labels
                while (newLabelNameIterator.hasNext()) {
                    String labelName = (String) newLabelNameIterator.next();
                    String oldLabelValue = (String) exisingLabelsForThisObject.get(labelName);
                    // The continue fires in three cases: the old value is null and the new value
                    // is "NULL" or "", the old value equals the new one, or both. For example, old
                    // null with new "NULL" is skipped, old null with new "S" is reported, old "X"
                    // with new "X" is skipped, and old "X" with new "NULL" is reported.
                    String newLabelValue = (String) newSLsMapForThisObject.get(labelName);

                    // if the new value differs from the existing value...
                    if ((oldLabelValue != null || "NULL".equals(newLabelValue) || "".equals(newLabelValue))
                            && (oldLabelValue == null || oldLabelValue.equals(newLabelValue))) {
                        continue;
                    }

                    // ...then there is an existing object attribute conflict for this label name...
                    String localizedLabelName = SecurityLabelsHelper.getLocalizedSecurityLabelName(labelName, locale);
                    // The local helper passes a null old value through as null instead of looking
                    // it up.
                    String localizedOldValue = getLocalizedSecurityLabelValue(labelName, oldLabelValue, locale);
                    String localizedNewValue = getLocalizedSecurityLabelValue(labelName, newLabelValue, locale);

                    IXBImpConflict conflict = new IXBImpConflict(
                            CONFLICT_RESOURCE,
                            IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                            new Object[]{localizedLabelName, objectDisplayID, localizedNewValue, localizedOldValue},
                            "SecurityLabels",
                            newSLsMapForThisObject,
                            objectDisplayID,
                            true
                    );
                    // One conflict is added per differing label, and it applies only to UPDATE
                    // import operations.
                    importer.generalConflictSet.addConflict(
                            IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
                            conflict,
                            element,
                            importer,
                            null,
                            EnumSet.of(IXBImpConflictSet.ImportOperationType.UPDATE)
                    );
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Reporting EXISTING_OBJECT_ATTRIBUTE conflict for objId=" + objectDisplayID + ", labelName=" + labelName
                                + ", existingValue = " + oldLabelValue + ", newValue=" + newLabelValue);
                    }
                }
            }
        }

    }

    /**
     * Checks every label without stopping at the first error. Error code 999 means valid, 1 means
     * an unconfigured label with a real value, and 2 means a configured label with an unconfigured
     * value. An unconfigured label whose value is "NULL" or "" only logs a warning. Each error
     * adds one DEFAULT_IXB_CONFLICT, and the method returns true only if none were added.
     */
    private boolean checkForInvalidLabelsAndValues(Map<String, String> slsMapForObject, boolean isPackageContext,
                                                   String currentDisplayID, Locale locale, Importer importer, IxbElement element) throws WTException {
        Set<String> labelSet = slsMapForObject.keySet();
        Iterator<String> labelItr = labelSet.iterator();
        boolean isReportNoConflicts = true;
        while (labelItr.hasNext()) {
            Object xmlLabelErrorDetail = null;
            int errorCode = 999;
            String labelName = (String) labelItr.next();
            String labelValueForTheName = (String) slsMapForObject.get(labelName);

            if (!SecurityLabelsHelper.isSecurityLabelConfigured(labelName)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Security label not defined on system: " + labelName);
                }

                // if the value was meant to remove the label from the object, allow it despite this label not being configured.
                if (!"NULL".equals(labelValueForTheName) && !"".equals(labelValueForTheName)) {
                    errorCode = 1;
                    xmlLabelErrorDetail = labelName;
                } else {
                    IXLOG.warn(WTMessage.getLocalizedMessage(CONFLICT_RESOURCE, "ATTRIBUTE_SECURITY_LABEL_INVALID", new Object[]{labelName}));
                }
            } else if (!SecurityLabelsHelper.isSecurityLabelValueConfigured(labelName, labelValueForTheName)) {
                LOG.debug("Security label value not defined on system: " + labelName + "=" + labelValueForTheName);
                errorCode = 2;
                xmlLabelErrorDetail = labelName + "=" + labelValueForTheName;
            }

            if (errorCode != 999) {
                Object conflictObject;
                // In a package import the conflict carries a SecurityLabelMappingInfo built from
                // the object's whole label map; otherwise it carries only the offending name, or
                // the "name=value" string.
                if (isPackageContext) {
                    conflictObject = new SecurityLabelMappingInfo(slsMapForObject);
                } else {
                    conflictObject = xmlLabelErrorDetail;
                }

                IXBImpConflict conf = null;
                if (errorCode == 1) {
                    String key = "ATTRIBUTE_SECURITY_LABEL_INVALID";
                    Object[] params = new Object[]{xmlLabelErrorDetail};
                    // A non-empty display ID selects the message keys that take the object ID as
                    // their first parameter. The element-only check sets the ID to "", so it gets
                    // the ATTRIBUTE_ keys.
                    if (!currentDisplayID.isEmpty()) {
                        key = "SECURITY_LABEL_INVALID";
                        params = new Object[]{currentDisplayID, xmlLabelErrorDetail};
                    }

                    conf = new IXBImpConflict(
                            CONFLICT_RESOURCE,
                            key,
                            params,
                            "SecurityLabels",
                            conflictObject,
                            currentDisplayID,
                            false
                    );


                } else {
                    String localizedLabelName = SecurityLabelsHelper.getLocalizedSecurityLabelName(labelName, locale);
                    String key = "ATTRIBUTE_SECURITY_LABEL_VALUE_INVALID";
                    Object[] params = new Object[]{labelValueForTheName, localizedLabelName};
                    if (!currentDisplayID.isEmpty()) {
                        key = "SECURITY_LABEL_VALUE_INVALID";
                        params = new Object[]{currentDisplayID, labelValueForTheName, localizedLabelName};
                    }

                    conf = new IXBImpConflict(
                            CONFLICT_RESOURCE,
                            key,
                            params,
                            "SecurityLabels",
                            conflictObject,
                            currentDisplayID,
                            false
                    );
                }

                importer.generalConflictSet.addConflict(IXBConflictType.DEFAULT_IXB_CONFLICT, conf, element, importer, null);
                isReportNoConflicts = false;
            }


        }
        return isReportNoConflicts;
    }


    /**
     * Returns the raw value when the name or value is null, so a null value stays null; otherwise
     * it returns the localized value for that label.
     */
    private String getLocalizedSecurityLabelValue(String labelName, String labelValue, Locale locale) throws WTException {
        String localizedvalue = "";
        if (labelName != null && labelValue != null) {
            localizedvalue = SecurityLabelsHelper.getLocalizedSecurityLabelValue(labelName, labelValue, locale);
        } else {
            localizedvalue = labelValue;
        }
        return localizedvalue;
    }

    /**
     * Builds the map of Security Label Values from the SecurityLabels XML element
     *
     * @param secLabelElement        The element containing the security labels XML element
     * @param ignoreNULLOrBlankLabel Indicates if NULL or BLank value label should be ignored
     * @return map of label name to label value
     * @throws WTException
     */
    private Map<String, String> getSecLabelsFromIxbElement(IxbElement secLabelElement, boolean ignoreNULLOrBlankLabel) throws WTException {
        // The argument is the parent that contains SecurityLabels. A missing SecurityLabels child
        // yields an empty map. Each SecurityLabel needs both "name" and "value" attributes, and
        // for duplicate names the later entry wins.
        Map<String, String> newSLsMap = new HashMap();
        IxbElement securityLabelsElement = secLabelElement.getElement("SecurityLabels");
        if (securityLabelsElement != null) {
            Enumeration<IxbElement> secLabelEnum = securityLabelsElement.getElements("SecurityLabel");
            while (secLabelEnum.hasMoreElements()) {
                IxbElement indvidualSecLabelElement = secLabelEnum.nextElement();
                Hashtable atts = indvidualSecLabelElement.getAttributeValuePairs();
                String labelName = atts.get("name").toString();
                String labelValueForTheName = atts.get("value").toString();
                /**
                 * Removing of security lables from an object is supported by passing "NULL" or "" values. When
                 * requested, such values are skipped for labels that are not configured on the system.
                 */
                if (ignoreNULLOrBlankLabel && !SecurityLabelsHelper.isSecurityLabelConfigured(labelName)) {
                    if ("NULL".equals(labelValueForTheName) || "".equals(labelValueForTheName)) {
                        continue;
                    }
                }
                // Configured labels keep "NULL" or "" values even when ignoring is requested. For
                // example, with ignoring on, unconfigured L="NULL" is dropped while configured
                // M="" is kept.
                newSLsMap.put(labelName, labelValueForTheName);
            }
        }

        return newSLsMap;
    }

    /**
     * Checks an element with no target object, so only label and value validity conflicts can
     * result. At info level the whole element is serialized into the log.
     */
    @Override
    public void checkConflictForAttribute(IxbElement element, Importer importer) throws WTException {
        if (LOG.isInfoEnabled()) {
            LOG.info("checkConflictForAttribute called with fileXML: " + element.store("") + " and importer: " + importer.getActorName());
        }

        // Clearing the ID before the call matters because the delegate passes no ElementImporter
        // and reads this ID. The empty ID selects the ATTRIBUTE_ message keys.
        importer.generalConflictSet.setCurrentObjectID("");
        this.checkConflictForAttribute((Object) null, element, importer);
    }

    /**
     * Writes only at info level: one header line and then one line per label. A null objID prints
     * as "null".
     */
    private void logIncomingSecurityLabels(String actionDescription, Map<String, String> map, String objID) {
        if (LOG.isInfoEnabled()) {
            LOG.info(actionDescription + objID + " with labels:\n");
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                String value = (String) map.get(name);
                LOG.info(name + ": " + value + "\n");
            }
        }
    }
}
