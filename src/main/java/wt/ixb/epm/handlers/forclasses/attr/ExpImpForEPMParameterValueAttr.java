/*
 * Moves an EPM document's parameter values through an import/export element as EPMParameterValue
 * children, each with a definition name, the value's class name and its string form. Export walks
 * the document's map from name to value and writes one child per entry. Import rebuilds each value
 * from its class name and string through EPMHndHelper.constructObject, attaches it to the document
 * and saves the batch. A full import removes the document's existing parameter values, even when
 * the element has no children, while a partial import keeps them. Step for step it follows the
 * feature value handler, using parameter types in place of feature types.
 */
package wt.ixb.epm.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.forclasses.EPMLinkHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

/**
 * This class is to export/import EPMParameterValue Object as Attribute.
 */
@ExportableType(
    handlerType = "Attribute",
    className = EPMParameterValue.class,
    generateCode = false)
public class ExpImpForEPMParameterValueAttr extends _ExpImpForEPMParameterValueAttr {

    private static final EPMLogger logger = EPMLogger.getLogger(EPMLinkHandler.class);

    /**
     * Writes each message to the developer log with the class name as a prefix, and to the logger
     * at debug level.
     */
    private static void printout(String message) {
        LogHelper.devLog("ExpImpForEPMParameterValueAttr." + message);
        logger.debug(message);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void exportAttribute(Object ob, IxbElement xe, Exporter ixbExporter) throws WTException {
        LogHelper.devLog("ExpImpForEPMParameterValueAttr.exportAttribute - " + IxbHndHelper.getDisplayIdentityForIxb(ob));
        try {
            EPMDocument document = (EPMDocument)ob;
            Map<String, EPMParameterValue> existingParamValues = document.getParameterValues();
            // A null map exports nothing, and an empty one adds no children.
            if (existingParamValues == null) {
                return;
            }
            printout("exportAttribute: # of parameter values = " + existingParamValues.size());
            IxbElement fvElement = null;
            for (Iterator<Map.Entry<String, EPMParameterValue>> iter = existingParamValues.entrySet().iterator(); iter.hasNext();) {
                // The child is added before the entry is read, so an entry with a null value still
                // yields a child holding only its name, which import later skips.
                fvElement = xe.addElement("EPMParameterValue");
                Map.Entry<String, EPMParameterValue> entry = iter.next();
                String definitionName = entry.getKey();
                EPMParameterValue value = entry.getValue();
                LogHelper.devLog("ExpImpForEPMParameterValueAttr.exportAttribute: adding parameter value, [" + definitionName + "," + value + "]");
                fvElement.addValue("definitionName", definitionName);
                if (value != null) {
                    Object fvVal = value.getValue();
                    String valueClassName = null;
                    String valueString = null;
                    if (fvVal != null) {
                        valueClassName = fvVal.getClass().getName();
                        if (fvVal instanceof Date) {
                            // A Date is written as its millisecond count, so 2000 ms gives "2000";
                            // any other value uses toString.
                            valueString = String.valueOf( ((Date)fvVal).getTime());
                        } else {
                            valueString = fvVal.toString();
                        }
                    }
                    fvElement.addValue("valueClassname", valueClassName);
                    fvElement.addValue("valueString", valueString);
                }
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so the element keeps whatever children were
            // already added and the caller sees no exception.
            LogHelper.devExc(ex, "Exception in ExpImpForEPMParameterValueAttr, ob=<" + ob + ">");
        }
    }

    @Override
    public void checkConflictForAttribute(Object ob, IxbElement xe, Importer ixbImporter) throws WTException {

    }

    /**
     * Creates new parameter values for the document. On a full import the values it already has
     * are deleted first; a partial import keeps them. Unlike the feature value handler, failures
     * are logged and null is returned rather than thrown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object importAttribute(Object ob, IxbElement xe, Importer ixbImporter) throws WTException {
        printout("importAttribute - " + IxbHndHelper.getDisplayIdentityForIxb(ob));
        try {
            EPMDocument document = (EPMDocument)ob;
            Enumeration<? > featureValueElements = xe.getElements("EPMParameterValue");
            Map<String, EPMParameterValue> existingFeatureValues = document.getParameterValues();
            // With no children, a full import deletes all existing parameter values and a partial
            // one leaves them; either way the document is returned.
            if ((featureValueElements == null) || (!featureValueElements.hasMoreElements())) {
                if (!ixbImporter.isPartialImport()) {
                    if ((existingFeatureValues != null) && (existingFeatureValues.size() > 0)) {
                        // delete parameter values
                        WTHashSet deleteValues = new WTHashSet(existingFeatureValues.values());
                        PersistenceHelper.manager.delete(deleteValues);
                    }
                }
                return document;
            }
            WTArrayList save = new WTArrayList();

            while (featureValueElements.hasMoreElements()) {
                IxbElement fvElement = (IxbElement)featureValueElements.nextElement();
                String definitionName = (String)fvElement.getValue("definitionName");
                String fvClassName = (String)fvElement.getValue("valueClassname");
                String fvString = (String)fvElement.getValue("valueString");
                // A child without a class name creates no value, which is how entries exported
                // with a null value are skipped.
                if (fvClassName != null) {
                    Object fvValue = EPMHndHelper.constructObject(fvClassName, fvString);
                    EPMParameterValue eav = EPMParameterValue.newEPMParameterValue(definitionName, fvValue);
                    eav.setContainer(document);
                    save.add(eav);
                    LogHelper.devLog("ExpImpForEPMParameterValueAttr.importAttribute - Added [" + definitionName + "," + fvValue + "]");
                }
            }
            // Deletion happens only after every child has been parsed, so a failure while
            // rebuilding a value leaves the existing values in place.
            if (!ixbImporter.isPartialImport() && (existingFeatureValues != null) && (existingFeatureValues.size() > 0)) {
                PersistenceHelper.manager.delete(new WTHashSet(existingFeatureValues.values()));
            }
            if (!save.isEmpty()) {
                PersistenceHelper.manager.save(save);
            }
            return ob;
        } catch (Exception ex) {
            LogHelper.devExc(ex, "Exception in ExpImpForEPMFeatureValueAttr, ob=<" + ob + ">");
            // Returning null instead of the document is how a failure inside the body reaches the
            // caller.
            return null;
        }
    }

}
