/*
 * Supports effectivity import and export with static helpers that the handlers call per element or
 * per batch. Validation resolves an element's target and optional context ufids, first from the
 * caller's cache and then by direct lookup, and checks non-date ranges against the target system's
 * format; each rejection is logged as a warning and returned as false rather than thrown. Deletion
 * filtering removes existing records marked with a deletionReference in one batch and rewrites the
 * caller's list. Two pieces of static state are shared: one change-audit record per method
 * context, and localized log labels fetched once and reused by getIdentifyingString.
 */
package wt.effectivity.ixb.handlers.forclasses;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffGroupAssistant;
import wt.eff.EffHelper;
import wt.eff.EffRange;
import wt.eff.EffRecord;
import wt.eff.EffRecordable;
import wt.eff.format.EffFormatHelper;
import wt.eff.format.EffRangeValues;
import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.identity.IdentityFactory;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodLocal;
import wt.part.WTPartMaster;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * This is a helper class for Effectivity exporter/importer handlers.
 */
public class EffectivityIxbHelper {

    /**
     * Holds one EffChangeAudit per method context; initializeEffChangeAuditValue creates and
     * stores it on first use and hands the same instance to every later record in that context.
     */
    private static MethodLocal<EffChangeAudit> effChangeAuditMethodLocal = new MethodLocal<EffChangeAudit>();

    private static final String RESOURCE = "wt.effectivity.ixb.handlers.forclasses.ixbEffectivityResource";
    /**
     * These labels start null and are filled from RESOURCE the first time getIdentifyingString
     * needs each one, then reused by every later call.
     */
    private static String EFFECTIVITY_UFID = null;
    private static String TARGET_OBJECT_UFID = null;
    private static String CONTEXT_OBJECT_UFID = null;
    private static String TYPE = null;
    private static String TARGET_OBJECT = null;
    private static String CONTEXT_OBJECT = null;
    private static String OPEN_RANGE = null;
    private static String RANGE = null;
		
    /**
     * Returns true if the Effectivity is valid to import, false otherwise. If Effectivity is not valid its data is reported to the log file.
     *
     * @param element Effectivity element to check
     * @param effType effectivity type
     * @param typeName effectivity type name
     * @param importLog ImportLogger
     * @param cache local object cache
     * @throws WTException on any error
     */
    public static boolean isEffValidForImport(IxbElement element, EffType effType, String typeName, IxLoggingIfc importLog, HashMap<String, Federatable> cache) throws WTException {

        //imported effectivity should be in active state (i.e. deletionReference is empty).
        if (element.getValue("deletionReference") != null) {
            // A present deletionReference rejects the element before any target or context lookup
            // is made.
            importLog.warn(WTMessage.getLocalizedMessage(RESOURCE, "EFFECTIVITY_HAS_DELETION_REFERENCE", new Object[] {
                getIdentifyingString(element, null, typeName)}));
            return false;
        }

        //get and validate Target Object
        Federatable targetObject = null;
        ObjectReference contextReference = null;
        String targetUfid = element.getValue("effTarget");
        // The cache is keyed by the source ufid string; a miss, including a key the caller never
        // filled, falls back to resolving the ufid directly.
        targetObject = cache.get(targetUfid);
        if (targetObject == null) { //try to find object in other way
            targetObject = IxbHndHelper.getObjectOfUfid(targetUfid);
        }
        if (targetObject == null) {
            importLog.warn(WTMessage.getLocalizedMessage(RESOURCE, "TARGET_OBJECT_NOT_FOUND", new Object[] {
                    getIdentifyingString(element, null, typeName)}));
            return false;
        }

        //get and validate Context Object
        String contextUfid = element.getValue("effContext");
        // Context is optional: without effContext the reference stays null and the format check
        // below runs with a null context.
        if (contextUfid != null) {
            Federatable contextObject = cache.get(contextUfid);
            if (contextObject == null) { //try to find object in other way
                contextObject = IxbHndHelper.getObjectOfUfid(contextUfid);
            }
            if (contextObject == null) {
                importLog.warn(WTMessage.getLocalizedMessage(RESOURCE, "CONTEXT_OBJECT_NOT_FOUND", new Object[] {
                        getIdentifyingString(element, null, typeName)}));
                return false;
            }
            contextReference = ObjectReference.newObjectReference(contextObject);
        }

        //validate the range format for all but Date effectivities
        if ( (!effType.equals(EffType.DATE))) {
            if (!isEffFormatValid(element, targetObject, contextReference, effType, importLog)) {
                importLog.warn(WTMessage.getLocalizedMessage(RESOURCE, "FORMAT_DOES_NOT_MATCH_SYSTEM", new Object[] {getIdentifyingString(element, null, typeName)}));
                return false;
            }
        }
        return true;
    }



    /*
     * Checks if StartRange and EndRange values follow the Effectivity format rules of target system
     */
    protected static boolean isEffFormatValid(IxbElement element, Federatable target, ObjectReference context, EffType effType, IxLoggingIfc importLog) throws WTException {
        String start = element.getValue("startRange");
        String end = element.getValue("endRange");
        EffRangeValues rangeValues = new EffRangeValues(start, end);
        ObjectReference targetReference = ObjectReference.newObjectReference(target);
        // The format rules come from the state for this type, context and target, so the same
        // range text can pass for one target and fail for another.
        EffState targetState = EffHelper.service.getEffState(effType, context, targetReference);
        // Access enforcement is switched off only around the validation call, and the previous
        // setting is restored in finally even when validation throws.
        boolean isIgnored = SessionServerHelper.manager.setAccessEnforced(false);
        // This default is overwritten by the validator's result; if validation throws, the
        // exception propagates and the default is never logged.
        String errorMessage = "Eff Format is not valid.";
        try {
            errorMessage = EffFormatHelper.service.validateRangeValues(rangeValues, targetState);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isIgnored);
        }
        // A null or empty message from the validator means the range is valid; any other text is
        // logged together with the localized hint and rejects the element.
        if (!EffFormatHelper.isEmptyOrNull(errorMessage)) {
            String resMessage = WTMessage.getLocalizedMessage(RESOURCE, "RANGE_SETTINGS_SHOULD_MATCH_SOURCE_SYSTEM", null);
            importLog.warn(errorMessage + " " + resMessage);
            return false;
        }

        return true;
    }

    /**
     * Keeps a pair only when it has an existing record without a deletionReference. For example,
     * pairs A (existing, unmarked), B (existing, marked) and C (no object) leave the list as [A],
     * with B deleted and logged.
     */
    public static List<IxbHndHelper.ElementObjectPair> removeDeletedEffectivities(List<IxbHndHelper.ElementObjectPair> elementObjectPairs, IxLoggingIfc importLog) throws WTException {
        List<IxbHndHelper.ElementObjectPair> nonDeletedEffs = new LinkedList<>();

        WTHashSet deletedEffs = new WTHashSet();

        Iterator<IxbHndHelper.ElementObjectPair> it = elementObjectPairs.iterator();
        while(it.hasNext()) {
            //an existing effectivity whose element carries a deletionReference is deleted; pairs without an existing object are dropped
            IxbHndHelper.ElementObjectPair pair = it.next();
            IxbElement element = pair.element;
            EffRecord existingEff = (EffRecord)pair.object;            
            if(existingEff != null){ //object exist                
                if (element.getValue("deletionReference") != null) { //object is marked to be deleted
                    deletedEffs.add(existingEff); //remove it at the end
                    importLog.warn(WTMessage.getLocalizedMessage(RESOURCE, "EFFECTIVITY_WAS_DELETED", new Object[] {
                        getIdentifyingString(element, existingEff, null)}));
                        continue;
                } else {
                    nonDeletedEffs.add(pair);
                }
            }
        }

        // Records marked for deletion are removed in one call after the loop rather than one by
        // one inside it.
        PersistenceHelper.manager.delete(deletedEffs);
        // The caller's own list is cleared and refilled, so any other holder of that list sees the
        // filtered content as well as the returned reference.
        elementObjectPairs.clear();
        elementObjectPairs.addAll(nonDeletedEffs);
        return elementObjectPairs;
    }


	/**
	 * Initialize "EffChangeAudit" value for Effectivity object (EffRecord).
     * One EffChangeAudit is created per method context (MethodLocal) and shared by all Effectivities imported in it.
	 * @param effectivity a Effectivity consumer
     * @param pack an exported effectivity element
     * @throws WTException on any error
	 */
	public static void initializeEffChangeAuditValue (EffRecord effectivity, IxbElement pack) throws WTException {
		try {
            EffChangeAudit newEffChangeAudit = (EffChangeAudit) effChangeAuditMethodLocal.get();
            if (newEffChangeAudit == null) {
                // The audit is inserted before being cached, so every record in the context points
                // to an already stored audit.
                newEffChangeAudit = EffChangeAudit.newEffChangeAudit(null);
                PersistenceServerHelper.manager.insert(newEffChangeAudit);
                effChangeAuditMethodLocal.set(newEffChangeAudit);
            }
			effectivity.setCreation(newEffChangeAudit);
		} catch (WTPropertyVetoException e) {
			LogHelper.devExc(e, "Could not create EffChangeAudit for Effectivity: " + getIdentifyingString(pack, effectivity, null));
		}
	}


	/**
     * Gets an identifying string containing all important Effectivity's parts for log trace and for exceptions.
     * @param pack an exported/imported element which carries Effectivity data
     * @param effectivity target effectivity object
     * @param packType the type of the ix-element
     * @return the identifying string containing names of the effectivity parts and its values
     */
    public static String getIdentifyingString(IxbElement pack, EffRecord effectivity, String packType) {
        String ufid = null;
        String targetUfid = null;
        String contextUfid = null;
        String targetDispId = null;
        String contextId = null;
        String startRange = null;
        String endRange = null;
			
        // Values taken from the effectivity object win; the element only fills those still null,
        // and the three ufids come from the element alone.
        String result = "";
			
        // Any exception while gathering is swallowed, so a failure part way keeps what was already
        // collected and the method never throws.
        try {
            if (effectivity != null) {
                // A packType passed in is kept; only when it is null does the effectivity's class
                // name stand in.
                if (packType == null) { //prefer to use the given type
                    packType = effectivity.getClass().getName();
                }

                EffRecordable targetObj = effectivity.getTarget();
                if (targetObj != null) {
                    targetDispId = IdentityFactory.getDisplayIdentifier(targetObj).getLocalizedMessage(SessionHelper.getLocale());
                }

                EffContext contextObj = effectivity.getEffContext();
                // A context number is shown only when the context is a WTPartMaster; other context
                // types leave contextId null.
                if (contextObj != null && contextObj instanceof WTPartMaster) {
                    contextId = ((WTPartMaster) contextObj).getNumber();
                }

                EffRange range = effectivity.getRange();
				
                if (range != null) {
                    if (range.getStart() != null) {
                        startRange = range.getStart().toString();
                    }
                    if (range.getEnd() != null) {
                        endRange = range.getEnd().toString();
                    }
                }
            }

            if (pack != null) {
                ufid = pack.getValue("ObjectID/ufid");
                targetUfid = pack.getValue("effTarget");
                contextUfid = pack.getValue("effContext");

                // Falls back to resolving the element's target ufid only when the effectivity gave
                // no display identifier, such as when no effectivity was passed.
                if (targetDispId == null) {
                    Federatable obj = IxbHndHelper.getObjectOfUfid(targetUfid);
                    if (obj != null) {
                        targetDispId = IdentityFactory.getDisplayIdentifier(obj).getLocalizedMessage(SessionHelper.getLocale());
                    }
                }
                if (contextId == null) {
                    Federatable obj = IxbHndHelper.getObjectOfUfid(contextUfid);
                    if (obj != null && obj instanceof WTPartMaster) {
                        contextId = ((WTPartMaster) obj).getNumber();
                    }
                }
                if (startRange == null) {
                    startRange = pack.getValue("startRange");
                }
                if (endRange == null) {
                    endRange = pack.getValue("endRange");
                }
					
            }
        } catch (Exception e) {
        }

        // Parts are appended in a fixed order, and only the ufid part lacks the "; " prefix, so
        // with no ufid the result starts with "; ". Example: ufid U1, type X, range 1 to 10 gives
        // "<ufid label> = U1; <type label> = X; <range label> = 1<dash>10".
        if (ufid != null) {
            if (EFFECTIVITY_UFID == null) {
                EFFECTIVITY_UFID = WTMessage.getLocalizedMessage(RESOURCE, "EFFECTIVITY_UFID", null);
            }
            result += EFFECTIVITY_UFID + " = " + ufid;
        }
        if (targetUfid != null) {
            if (TARGET_OBJECT_UFID == null) {
                TARGET_OBJECT_UFID = WTMessage.getLocalizedMessage(RESOURCE, "TARGET_OBJECT_UFID", null);
            }
            result += format(TARGET_OBJECT_UFID, targetUfid);
        }
        if (contextUfid != null) {
            if (CONTEXT_OBJECT_UFID == null) {
                CONTEXT_OBJECT_UFID = WTMessage.getLocalizedMessage(RESOURCE, "CONTEXT_OBJECT_UFID", null);
            }
            result += format(CONTEXT_OBJECT_UFID, contextUfid);
        }
        if (packType != null) {
            if (TYPE == null) {
                TYPE = WTMessage.getLocalizedMessage(RESOURCE, "TYPE", null);
            }
            result += format(TYPE, packType);
        }
        if (targetDispId != null) {
            if (TARGET_OBJECT == null) {
                TARGET_OBJECT = WTMessage.getLocalizedMessage(RESOURCE, "TARGET_OBJECT", null);
            }
            result += format(TARGET_OBJECT, targetDispId);
        }
        if (contextId != null) {
            if (CONTEXT_OBJECT == null) {
                CONTEXT_OBJECT = WTMessage.getLocalizedMessage(RESOURCE, "CONTEXT_OBJECT", null);
            }
            result += format(CONTEXT_OBJECT, contextId);
        }
        // The range appears only for a non-empty start; a null or empty end shows the open-range
        // label in angle brackets, so start " 5" with no end gives "5<dash><open-range label>".
        if (startRange != null && !"".equals(startRange)) {
            if (endRange == null || "".equals(endRange)) {
                if (OPEN_RANGE == null) {
                    OPEN_RANGE = "<" + WTMessage.getLocalizedMessage(RESOURCE, "OPEN_RANGE", null) + ">";
                }
                endRange = OPEN_RANGE;
            }
            if (RANGE == null) {
                RANGE = WTMessage.getLocalizedMessage(RESOURCE, "RANGE", null);
            }
            result += format(RANGE, startRange.trim() + EffGroupAssistant.getDash() + endRange.trim());
        }
        return result;
    }

    /**
     * Each part after the first is prefixed with "; " so parts join without a trailing separator.
     */
    private static String format(String parameterName, String parameterValue) {
        return ("; " + parameterName + " = " + parameterValue);
    }
}
