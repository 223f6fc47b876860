/*
 * Moves an EPM document's feature values through an import/export element as EPMFeatureValue
 * children, each holding a definition name, the value's class name and the value as a string.
 * Export reads the document's map from definition name to value and writes one child per entry.
 * Import reads the children, rebuilds each value from its class name and string with
 * EPMHndHelper.constructObject, and saves new feature values attached to the document. On a full
 * import the document's existing values are deleted before the new ones are saved, while a partial
 * import leaves them. Export logs failures inside its body, whereas import rethrows them.
 */
package wt.ixb.epm.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

/**
 * This class is to export/import EPMFeatureValue Object as Attribute.
 */
@ExportableType(
    handlerType = "Attribute",
    className = EPMFeatureValue.class,
    generateCode = false)
public class ExpImpForEPMFeatureValueAttr extends _ExpImpForEPMFeatureValueAttr {
    private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMFeatureValueAttr.class);

    private static void printout(String message) {
        LogHelper.devLog("ExpImpForEPMFeatureValueAttr." + message);
        logger.debug(message);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void exportAttribute(Object ob, IxbElement xe, Exporter ixbExporter) throws WTException {
        printout("exportAttribute - " + IxbHndHelper.getDisplayIdentityForIxb(ob));
        try {
            EPMDocument document = (EPMDocument)ob;
            // A null map exports nothing, and an empty map adds no children because the loop never
            // runs.
            Map<String, EPMFeatureValue> existingFeatureValues = document.getFeatureValues();
            if (existingFeatureValues == null) {
                return;
            }
            LogHelper.devLog("ExpImpForEPMFeatureValueAttr.exportAttribute: # of feature values = " + existingFeatureValues.size());
            IxbElement fvElement = null;
            for (Iterator<Map.Entry<String, EPMFeatureValue>> iter = existingFeatureValues.entrySet().iterator(); iter.hasNext();) {
                // The child is added before the entry is read, so an entry whose value is null
                // still produces a child carrying only its definition name; import skips such
                // children because they have no class name.
                fvElement = xe.addElement("EPMFeatureValue");
                Map.Entry<String, EPMFeatureValue> entry = iter.next();
                String definitionName = entry.getKey();
                EPMFeatureValue value = entry.getValue();
                LogHelper.devLog("ExpImpForEPMFeatureValueAttr.exportAttribute: adding feature value, [" + definitionName + "," + value + "]");
                fvElement.addValue("definitionName", definitionName);
                if (value != null) {
                    Object fvVal = value.getValue();
                    String valueClassName = null;
                    String valueString = null;
                    // A null inner value writes null for both the class name and the string, and
                    // import skips that child too.
                    if (fvVal != null) {
                        valueClassName = fvVal.getClass().getName();
                        if (fvVal instanceof Date) {
                            // Dates are written as milliseconds since the epoch, so a Date of 1500
                            // ms gives "1500". Other values use toString, and the class name tells
                            // import which type to rebuild.
                            valueString = String.valueOf(((Date)fvVal).getTime());
                        } else {
                            valueString = fvVal.toString();
                        }
                    }
                    fvElement.addValue("valueClassname", valueClassName);
                    fvElement.addValue("valueString", valueString);
                }
            }
        } catch (Exception ex) {
            // Because the exception is logged instead of rethrown, any children already added stay
            // in the element.
            LogHelper.devExc(ex, "Exception in ExpImpForEPMFeatureValueAttr, ob=<" + ob + ">");
        }
    }

    @Override
    public void checkConflictForAttribute(Object ob, IxbElement xe, Importer ixbImporter) throws WTException {
        printout("checkConflictForAttribute for " + ob);

    }

    /**
     * Creates and saves new feature values for the document. On a full import the values it already
     * has are deleted first; a partial import keeps them. Any failure is wrapped in a WTException and rethrown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object importAttribute(Object ob, IxbElement xe, Importer ixbImporter) throws WTException {
        printout("importAttribute - " + IxbHndHelper.getDisplayIdentityForIxb(ob));
        try {
            EPMDocument document = (EPMDocument)ob;
            Enumeration<? > featureValueElements = xe.getElements("EPMFeatureValue");
            Map<String, EPMFeatureValue> existingFeatureValues = document.getFeatureValues();
            // With no children, a full import deletes every existing value so the document ends
            // with none, while a partial import changes nothing.
            if ((featureValueElements == null) || (!featureValueElements.hasMoreElements())) {
                LogHelper.devLog("ExpImpForEPMFeatureValueAttr.importAttribute - No Feature Value in XML.");
                if (!ixbImporter.isPartialImport()) {
                    if ((existingFeatureValues != null) && (existingFeatureValues.size() > 0)) {
                        // delete feature values
                        WTHashSet deleteValues = new WTHashSet(existingFeatureValues.values());
                        PersistenceHelper.manager.delete(deleteValues);
                    }
                }
                return document;
            }
            WTArrayList save = new WTArrayList();

            while (featureValueElements.hasMoreElements()) {
                IxbElement fvElement = (IxbElement)featureValueElements.nextElement();
                String fvClassName = (String)fvElement.getValue("valueClassname");
                // Children without a class name are dropped, so entries that had a null value are
                // not recreated.
                if (fvClassName != null) {
                    String definitionName = (String)fvElement.getValue("definitionName");
                    Object fvValue = EPMHndHelper.constructObject(fvClassName, (String)fvElement.getValue("valueString"));
                    EPMFeatureValue eav = EPMFeatureValue.newEPMFeatureValue(definitionName, fvValue);
                    eav.setContainer(document);
                    // Values are only collected here; nothing is stored until every child has been
                    // read.
                    save.add(eav);
                    LogHelper.devLog("ExpImpForEPMFeatureValueAttr.importAttribute - Added [" + definitionName + "," + fvValue + "] to " + PersistenceHelper.getObjectIdentifier(document));
                }
            }
            // Existing values are deleted only after all children are parsed, so a parse failure
            // stops before any deletion, but the save that follows comes after the deletion.
            if (!ixbImporter.isPartialImport() && (existingFeatureValues != null) && (existingFeatureValues.size() > 0)) {
                PersistenceHelper.manager.delete(new WTHashSet(existingFeatureValues.values()));
            }
            if (!save.isEmpty()) {
                PersistenceHelper.manager.save(save);
            }
            return ob;
        } catch (Exception ex) {
            // Wrapping keeps the original exception as the cause, so the caller sees the failure
            // instead of a null result.
            throw new WTException(ex);
        }
    }

}
