/*
 * Decides, for each object and each of its security labels, whether a principal may change that
 * label, by asking the inherited isRestrictedBySecurityLabelValue about the label's current value.
 * The answer is a keyed map from object reference to a map of label name to Boolean. Within one
 * call, verdicts are cached per "name=value" string, so a label value shared by many objects is
 * evaluated only once. Two debug loggers trace single decisions and the total elapsed time.
 */
package wt.access;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.WTReference;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class DefaultUnrestrictedPrincipalEvaluator extends UnrestrictedPrincipalEvaluator
{

    private static final long serialVersionUID = 1L;

    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger(
        "wt.access.evaluation.securityLabels");

    private static final Logger SECURITY_LABELS_PERFORMANCE_LOGGER =
        LogR.getLogger("wt.access.evaluation.securityLabels.performance");
   
    @Override
    public WTKeyedHashMap isAllowedToModifySecurityLabelValues(
        WTPrincipal wtPrincipal, WTKeyedMap oidsAndSecurityLabels)
        throws WTException
    {
        // The result has one entry per input object, so it is sized to the input map.
        WTKeyedHashMap result = new WTKeyedHashMap(oidsAndSecurityLabels.size());
        if (SECURITY_LABELS_LOGGER.isDebugEnabled())
        {
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("=> isAllowedToModifySecurityLabelValues: custom " +
                "evaluator \"");
            logMsg.append(getClass().getName());
            logMsg.append("\", user = ");
            logMsg.append(wtPrincipal.getName());
            logMsg.append(", object count = " + oidsAndSecurityLabels.size());
            SECURITY_LABELS_LOGGER.debug(logMsg.toString());
        }

        // The start time is taken whether or not performance logging is on; it is used only when
        // that logger is enabled.
        long start = System.currentTimeMillis();
        //Cache of results per "label=value" pair, so that the same label and
        //value are only evaluated once for all objects.
        Map labelsAndValuesCache = new HashMap();
        Iterator objectOids = oidsAndSecurityLabels.entrySet().iterator();
        while (objectOids.hasNext())
        {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) objectOids.next();
            WTReference objectRef = entry.getKeyAsReference();
            Map pokymMap = (Map) entry.getValue();
            Map secLabelResults = new HashMap(pokymMap.size());
            // The inner map is put into the result before it is filled; later puts reach the
            // result through the same reference.
            result.put(objectRef, secLabelResults);
            Iterator secLabelsAndValues = pokymMap.keySet().iterator();
            while (secLabelsAndValues.hasNext())
            {
                String labelName = (String) secLabelsAndValues.next();
                String oldValue = (String) pokymMap.get(labelName);

                // A null current value gives TRUE without calling the evaluator or touching the
                // cache.
                Boolean allowed = Boolean.TRUE;
                //If the old value is null, the label is allowed to be changed.
                if (oldValue != null)
                {
                    //Otherwise it is allowed only if the value doesn't
                    //restrict the principal.
                    String key = labelName + "=" + oldValue;
                    // For example, two objects that both carry label "A" with value "x" share the
                    // key "A=x": the first evaluates and caches the verdict, and the second reuses
                    // it, so the debug line below is written only once.
                    allowed = (Boolean) labelsAndValuesCache.get(key);
                    if (allowed == null)
                    {
                        // A value that restricts the principal means the label may not be
                        // modified, hence the negation.
                        allowed = new Boolean(!isRestrictedBySecurityLabelValue(
                            wtPrincipal, labelName, oldValue));
                        labelsAndValuesCache.put(key, allowed);
                        if (SECURITY_LABELS_LOGGER.isDebugEnabled())
                        {
                            SECURITY_LABELS_LOGGER.debug("" +
                                "isAllowedToModifySecurityLabelValues: " +
                                "returning" + allowed + " for object: " +
                                objectRef.toString() + ", label: " + labelName +
                                "=" + oldValue);
                        }
                    }
                }
                secLabelResults.put(labelName, allowed);
            }
        }
        // The elapsed time covers the whole loop over all objects, including cache lookups and
        // evaluator calls.
        if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled())
        {
            long time = System.currentTimeMillis() - start;
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("isAllowedToModifySecurityLabelValues: Time spent " +
                "for " + oidsAndSecurityLabels.size() + "objects=");
            logMsg.append(String.valueOf(time));
            logMsg.append(" ms");
            SECURITY_LABELS_PERFORMANCE_LOGGER.debug(logMsg.toString());
        }

        return result;
    }    
}
