/*
 * Loads one MSN effectivity record from loader input. It reads the change directive number,
 * effectivity context number and range start, plus an optional type modifier and range end. It
 * resolves the directive from the loader cache first and a database query second, and the context
 * by a part master query. It then builds a CalculatedMSNEffectivity over a left-filled string
 * range and saves it. All lookups and the save go through one lazily resolved PersistenceManager
 * held in a static field, which package code can replace. Missing input or an unresolved directive
 * or context is logged and returns false; exceptions from lookups or the save propagate.
 */
package wt.eff;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.change2.LoadChangeDirective;
import wt.change2.WTChangeDirective;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManager;
import wt.fc.QueryResult;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class LoadEff {

    private static Logger logger = LogR.getLogger(LoadEff.class.getName());
    /**
     * Resource bundle name used for the localized not-found messages printed to the load output.
     */
    private static String RESOURCE = "wt.eff.effResource";

    /**
     * Keys read through getValue: the directive number, context number and range start are
     * required, while the type modifier and range end are optional.
     */
    public static final String CHANGE_DIRECTIVE_NUMBER = "changeDirectiveNumber";
    public static final String EFF_CONTEXT_NUMBER = "effContextNumber";
    public static final String EFF_QUALIFIER = "effTypeModifier";
    public static final String EFF_RANGE_START = "startNumber";
    public static final String EFF_RANGE_END = "endNumber";

    /**
     * Null until first use; getPersistenceManager fills it from PersistenceHelper.manager unless
     * setPersistenceManager supplied one first.
     */
    private static PersistenceManager persistenceManager = null;

    /**
     * Returns true only after the record is saved. It returns false on the first missing required
     * value or on a directive or context that cannot be found, so nothing is saved in those cases,
     * and the required-value checks all run before any lookup.
     */
    public static boolean createChangeDirectiveMSNEffectivity(Hashtable<Object, Object> logicalIdentifiers, Hashtable<Object, Object> context, Vector<Object> elements) throws WTException, WTPropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading change directive MSN effectivity record.");
        }

        // getValue trims and turns blanks into null, so a value of only spaces fails this check
        // just like an absent one.
        String changeDirectiveNumber = getValue(CHANGE_DIRECTIVE_NUMBER, logicalIdentifiers, context, true);
        if (changeDirectiveNumber == null) {
            logger.error("Change directive number not specified - unable to create effectivity record.");
            return false;
        }

        String effContextNumber = getValue(EFF_CONTEXT_NUMBER, logicalIdentifiers, context, true);
        if (effContextNumber == null) {
            logger.error("Effectivity context number not specified.");
            return false;
        }

        String startNumber = getValue(EFF_RANGE_START, logicalIdentifiers, context, true);
        if (startNumber == null) {
            logger.error("Effectivity range start value not specified.");
            return false;
        }

        // These asserts run only with assertions enabled and restate conditions that the earlier
        // null checks and trimming already guarantee.
        assert (changeDirectiveNumber != null) && (!changeDirectiveNumber.trim().equals(""));
        WTChangeDirective changeDirective = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Looking up change directive " + changeDirectiveNumber + " in loader cache.");
        }

        // The loader cache is consulted first so a directive created earlier in the same load is
        // found without a query; the query is only the fallback.
        changeDirective = LoadChangeDirective.getCachedChangeDirective(changeDirectiveNumber);

        if (logger.isDebugEnabled()) {
            logger.debug("Change directive " + changeDirectiveNumber + " was " + ((changeDirective != null) ? "" : "not") + " found in loader cache.");
        }

        if (changeDirective == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Querying for change directive " + changeDirectiveNumber + ".");
            }

            changeDirective = findChangeDirective(changeDirectiveNumber);

            if (changeDirective == null) {
                logger.error("Change directive with number " + changeDirectiveNumber + " was not found.");
                // Besides the log entry, the failure is echoed to the load output as a localized
                // message with the number as its argument.
                LoadServerHelper.printMessage("\n" + WTMessage.getLocalizedMessage(RESOURCE, "150", new String[] {changeDirectiveNumber}));
                return false;
            }
        }

        assert (changeDirective != null);
        assert (PersistenceHelper.isPersistent(changeDirective));

        assert (effContextNumber != null) && (!effContextNumber.trim().equals(""));
        if (logger.isDebugEnabled()) {
            logger.debug("Querying for effectivity context with number " + effContextNumber + ".");
        }

        // Runs only after the directive is resolved; a missing context aborts before any
        // effectivity object is built.
        EffContext effContext = findEffContext(effContextNumber);

        if (effContext == null) {
            logger.error("Effectivity context with number " + effContextNumber + " was not found.");
            LoadServerHelper.printMessage("\n" + WTMessage.getLocalizedMessage(RESOURCE, "151", new String[] {effContextNumber}));
            return false;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Found effectivity context with number " + effContextNumber + ".");
            }
        }

        EffTypeModifier effTypeModifier = null;
        // Optional: when absent, no modifier is set and the effectivity keeps whatever it had on
        // creation.
        String effTypeModifierString = getValue(EFF_QUALIFIER, logicalIdentifiers, context, false);
        if (effTypeModifierString != null) {
            effTypeModifier = EffTypeModifier.toEffTypeModifier(effTypeModifierString);
        }

        // May be null and is passed to the range as is; the debug text below shows that case as an
        // open-ended range.
        String endNumber = getValue(EFF_RANGE_END, logicalIdentifiers, context, false);

        CalculatedEff effectivity = CalculatedMSNEffectivity.newCalculatedMSNEffectivity();
        effectivity.setTarget(changeDirective);
        effectivity.setEffContext(effContext);
        if (effTypeModifier != null) {
            effectivity.setEffTypeModifier(effTypeModifier);
        }

        assert (startNumber != null) && (!startNumber.trim().equals(""));
        // The range takes the trimmed start and the possibly null end.
        effectivity.setRange(LeftFilledStringEffRange.newLeftFilledStringEffRange(startNumber, endNumber));

        if (logger.isDebugEnabled()) {
            StringBuilder str = new StringBuilder();
            str.append("Creating MSN effectivity record:");
            str.append(" Target: " + changeDirectiveNumber);
            str.append("; Context: " + effContextNumber);

            // Range text: start 100 with end 100 gives "100"; end 200 gives "100 <dash> 200" using
            // EffGroupAssistant's dash; no end gives "100 <dash>".
            StringBuilder rangeStr = new StringBuilder();
            rangeStr.append(startNumber);
            if (endNumber != null) {
                if (!endNumber.equals(startNumber)) {
                    rangeStr.append(" " + EffGroupAssistant.getDash() + " " + endNumber);
                }
            } else {
                rangeStr.append(" " + EffGroupAssistant.getDash());
            }

            str.append("; Range: " + rangeStr.toString());
            logger.debug(str.toString());
        }

        // Saved only after target, context, optional modifier and range are set; an exception here
        // propagates to the caller instead of returning false.
        getPersistenceManager().save(effectivity);
        if (logger.isDebugEnabled()) {
            logger.debug("Effectivity record persisted.");
        }

        return true;
    }

    private static WTChangeDirective findChangeDirective(String number) throws WTException {
        QuerySpec querySpec = new QuerySpec(WTChangeDirective.class);
        // The number is upper-cased before matching, so input "cd-12" is searched as "CD-12"; when
        // several rows match, only the first returned is used.
        querySpec.appendWhere(new SearchCondition(WTChangeDirective.class, "number", SearchCondition.EQUAL, number.toUpperCase()), new int[] {0});

        QueryResult queryResult = getPersistenceManager().find((StatementSpec)querySpec);
        if (queryResult.hasMoreElements()) {
            return (WTChangeDirective)queryResult.nextElement();
        }

        return null;
    }

    private static EffContext findEffContext(String number) throws WTException {
        // Effectivity contexts are resolved by querying part masters by upper-cased number, and
        // the first match is cast to EffContext.
        QuerySpec querySpec = new QuerySpec(WTPartMaster.class);
        querySpec.appendWhere(new SearchCondition(WTPartMaster.class, "number", SearchCondition.EQUAL, number.toUpperCase()), new int[] {0});

        QueryResult queryResult = getPersistenceManager().find((StatementSpec)querySpec);
        if (queryResult.hasMoreElements()) {
            return (EffContext)queryResult.nextElement();
        }

        return null;
    }

    private static String getValue(String key, Hashtable<Object, Object> logicalIdentifier, Hashtable<Object, Object> context, boolean isMandatory) throws WTException {
        // Passes 0 to LoadServerHelper.getValue for a mandatory key and 1 for an optional one. A
        // non-null result is trimmed, so " A12 " becomes "A12", and an empty result becomes null.
        String value = LoadServerHelper.getValue(key, logicalIdentifier, context, isMandatory ? 0 : 1);
        if (value != null) {
            value = value.trim();
            if (value.equals("")) {
                return null;
            }
            return value;
        }

        return null;
    }

    /**
     * Resolved lazily so that a manager set through setPersistenceManager before first use is
     * kept; if the setter is given null, the next call falls back to PersistenceHelper.manager
     * again.
     */
    private static PersistenceManager getPersistenceManager() {
        if (persistenceManager == null) {
            persistenceManager = PersistenceHelper.manager;
        }
        return persistenceManager;
    }

    /**
     * Package-private hook that replaces the manager used for every query and save in this class.
     */
    static void setPersistenceManager(PersistenceManager mgr) {
        persistenceManager = mgr;
    }
}
