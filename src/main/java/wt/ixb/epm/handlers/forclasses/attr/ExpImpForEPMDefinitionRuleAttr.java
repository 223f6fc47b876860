/*
 * Copies the EPMDefinitionRule objects of an alternate representation into and out of an
 * import/export element, with one EPMDefinitionRule child per rule. Export finds the rules with
 * getDefinitionRules and writes each field as a value, including the rule's persisted id as
 * ruleID. Import reads those children back and builds one new rule per child, bound to the given
 * representation, then saves them. It then links envelope substitution rules to the rules they
 * point at by matching the exported ids, and saves again. Because the exported id is the matching
 * key, a reference can only be rebuilt between rules that are imported together.
 */
package wt.ixb.epm.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMDefinitionRuleType;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.EPMSubstituteRepInfo;
import wt.epm.query.Query;
import wt.epm.structure.EPMIDSpaceHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

/**
 * This class is to export/import EPMDefinitionRule Object as Attribute.
 */
@ExportableType(
    handlerType = "Attribute",
    className = EPMDefinitionRule.class,
    generateCode = false)
public class ExpImpForEPMDefinitionRuleAttr extends _ExpImpForEPMDefinitionRuleAttr {
    /**
     * Shared by all instances; printout writes to it at debug level.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMDefinitionRuleAttr.class);

    /**
     * Sends each message to the developer log prefixed with the class name, and to the EPM logger
     * at debug level without the prefix.
     */
    private static void printout(String message) {
        LogHelper.devLog("ExpImpForEPMDefinitionRuleAttr." + message);
        logger.debug(message);
    }

    @Override
    public void exportAttribute(Object ob, IxbElement xe, Exporter ixbExporter) throws WTException {
        // The handler is given the representation that owns the rules, not a rule, so any other
        // type fails here with a ClassCastException.
        AlternateRepresentation rep = (AlternateRepresentation)ob;
        printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(rep));
        Collection rules = getDefinitionRules(rep);
        // A representation with no rules produces no child elements, which import reads as a
        // request to delete any rules the target already has.
        if ((rules == null) || (rules.size() == 0))
            return;
        printout("exportAttribute: Number of EPMDefinitionRules " + rules.size() + " for alternaterepresentation" + rep);
        for (Iterator ruleIterator = rules.iterator(); ruleIterator.hasNext();) {
            EPMDefinitionRule rule = (EPMDefinitionRule)ruleIterator.next();
            printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(rule));
            IxbElement ruleElement = xe.addElement("EPMDefinitionRule");
            ObjectIdentifier oi = rule.getPersistInfo().getObjectIdentifier();
            // The persisted id becomes the key import uses in its id-to-rule map to resolve
            // envelope references between rules.
            ruleElement.addValue("ruleID", new Long(oi.getId()).longValue());
            ruleElement.addValue("actionType", rule.getActionType().toString());
            ruleElement.addValue("level", rule.getLevel());
            ruleElement.addValue("order", rule.getOrder());
            // Scope segments are joined with "|", so a segment that itself contains "|" comes back
            // as two segments on import.
            ruleElement.addValue("scopePath", getScopePath(rule.getScope()));
            EPMRepRuleType repType = rule.getRepresentationType();
            // Null is written explicitly so that import finds no value and leaves the rule's type
            // unset instead of parsing a string.
            if (repType != null) {
                ruleElement.addValue("representationType", repType.toString());
            } else {
                ruleElement.addValue("representationType", null);
            }
            // return String representation of this EPMDefinitionRuleType.
            EPMDefinitionRuleType defRepType = rule.getRuleType();
            if (defRepType != null) {
                ruleElement.addValue("definitionRuleType", defRepType.toString());
            } else {
                ruleElement.addValue("definitionRuleType", null);
            }
            ruleElement.addValue("statement", rule.getStatement());
            ruleElement.addValue("WindchillServerSpaceName", EPMIDSpaceHelper.manager.getLocalServerSpaceName());
            ruleElement.addValue("substituteNdID", rule.getSubstituteNdID());
            EPMSubstituteRepInfo subInfo = rule.getSubstituteRepInfo();

            // / get the information from EPMSubstituteRepInfo, so getStateID(), getStateName(), getType() call here

            if (subInfo != null) {
                ruleElement.addValue("stateID", subInfo.getStateID());
                // Import reads this value back to rebuild the link from an envelope substitution
                // rule to the rule it points at.
                ruleElement.addValue("stateName", subInfo.getStateName());
                ruleElement.addValue("stype", subInfo.getType());
            } else {
                ruleElement.addValue("stateID", null);
                ruleElement.addValue("stateName", null);
                ruleElement.addValue("stype", null);
            }

        }

    }

    /**
     * Queries every rule whose representationReference key id equals the representation's
     * persisted id; for example, a representation with id 42 returns the rules that point at key
     * id 42. A null result is replaced by an empty list so callers can test size without a null
     * check.
     */
    private Collection<EPMDefinitionRule> getDefinitionRules(AlternateRepresentation rep) throws WTException {
        Collection<EPMDefinitionRule> depRet = new ArrayList<EPMDefinitionRule>();
        Query query = new Query("     select  rule from " + EPMDefinitionRule.class.getName() + " rule " + "     where rule.representationReference.key.id = (:repID)");
        ObjectIdentifier oi = rep.getPersistInfo().getObjectIdentifier();
        Long lid = new Long(oi.getId());
        query.setParam("repID", lid);
        List<EPMDefinitionRule> result = query.executeList("rule");
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    @Override
    public void checkConflictForAttribute(Object ob, IxbElement xe, Importer ixbImporter) throws WTException {

    }

    /**
     * Joins segments with "|". For example, {"A","B","C"} gives "A|B|C", and a null array gives
     * null. Every segment after the first is preceded by "|", even when the first segment is
     * empty.
     */
    private String getScopePath(String[] strAry) {
        if (strAry == null) {
            return null;
        }
        return String.join("|", strAry);
    }

    @Override
    public Object importAttribute(Object ob, IxbElement xe, Importer ixbImporter) throws WTException {
        printout("importAttribute - " + IxbHndHelper.getDisplayIdentityForIxb(ob));

        // Any exception below, including a NumberFormatException from a non-numeric level, order,
        // stateID or stype, is logged and null is returned instead of the representation.
        try {
            AlternateRepresentation alternate = (AlternateRepresentation)ob;
            Enumeration<? > ruleElements = xe.getElements("EPMDefinitionRule");
            // Existing rules are used only when the element has no rule children: in that case
            // they are all deleted, so an empty export clears the target.
            Collection existingRules = getDefinitionRules(alternate);
            if ((ruleElements == null) || (!ruleElements.hasMoreElements())) {
                if ((existingRules != null) && (existingRules.size() > 0)) {
                    // delete rules
                    WTHashSet deleteRules = new WTHashSet(existingRules);
                    PersistenceHelper.manager.delete(deleteRules);
                }
                return alternate;
            }
            Map<String, EPMDefinitionRule> defRulesMap = new HashMap<String, EPMDefinitionRule>();// key is from export ID value is just created and saved EPMDefinitionRule
            Map<String, String> definitionRefIDMap = new HashMap<String, String>();// key is from export ID, value is ONLY definitionReference related with if no relation,
            // no exists.. get => null
            WTArrayList save = new WTArrayList();

            // Each child becomes a new rule; existing rules are not matched or updated here.
            while (ruleElements.hasMoreElements()) {
                IxbElement ruleElement = (IxbElement)ruleElements.nextElement();
                // The exported rule id serves only as a map key. If two children share an id, the
                // map keeps the later rule, although both rules are still saved.
                String ruleID = (String)ruleElement.getValue("ruleID");
                String actionTypeStr = (String)ruleElement.getValue("actionType");
                String levelStr = (String)ruleElement.getValue("level");
                String orderStr = (String)ruleElement.getValue("order");
                String scopePath = (String)ruleElement.getValue("scopePath");
                String repTypeStr = (String)ruleElement.getValue("representationType");
                String defRepTypeStr = (String)ruleElement.getValue("definitionRuleType");
                String statement = (String)ruleElement.getValue("statement");
                String scopeBits[] = null;

                if (scopePath != null) {
                    // Example: "A|B|C" gives {"A","B","C"}. split drops trailing empty segments,
                    // so "A|" gives {"A"}, and an empty string gives one empty segment.
                    scopeBits = scopePath.split("\\|");
                }
                String substituteNdID = (String)ruleElement.getValue("substituteNdID");
                String stateIDStr = (String)ruleElement.getValue("stateID");
                String stateName = (String)ruleElement.getValue("stateName");
                String subTypeStr = (String)ruleElement.getValue("stype");

                EPMRuleActionType actionType = EPMRuleActionType.toEPMRuleActionType(actionTypeStr);
                EPMRepRuleType repType = null;
                if (repTypeStr != null) {
                    repType = EPMRepRuleType.toEPMRepRuleType(repTypeStr);
                }
                EPMDefinitionRuleType defRepType = null;
                if (defRepTypeStr != null) {
                    defRepType = EPMDefinitionRuleType.toEPMDefinitionRuleType(defRepTypeStr);
                }
                // A missing level or order defaults to 0. A present but non-numeric value throws
                // and ends the whole import through the catch below.
                int level = 0;
                if (levelStr != null) {
                    level = Integer.parseInt(levelStr);
                }
                int order = 0;
                if (orderStr != null) {
                    order = Integer.parseInt(orderStr);
                }
                EPMDefinitionRule rule = EPMDefinitionRule.newEPMDefinitionRule(actionType, repType, scopeBits, level, statement, order, defRepType);
                rule.setRepresentation(alternate);
                if (substituteNdID != null) {
                    rule.setSubstituteNdID(substituteNdID);

                }
    
                // The substitute info is created only when at least one of stateName, stateID or
                // stype is present, so a rule exported with all three null gets none.
                EPMSubstituteRepInfo substitutInfo = null;

                if (stateName != null) {
                    if (substitutInfo == null) {
                        substitutInfo = new EPMSubstituteRepInfo();
                    }
                    substitutInfo.setStateName(stateName);
                }

                if (stateIDStr != null) {
                    if (substitutInfo == null) {
                        substitutInfo = new EPMSubstituteRepInfo();
                    }
                    substitutInfo.setStateID(Integer.parseInt(stateIDStr));
                }

                if (subTypeStr != null) {
                    if (substitutInfo == null) {
                        substitutInfo = new EPMSubstituteRepInfo();
                    }
                    substitutInfo.setType(Integer.parseInt(subTypeStr));
                }

                rule.setSubstituteRepInfo(substitutInfo);
                // Keyed by the exported id so that the second pass can find a referenced rule by
                // the id carried in another rule's stateName.
                defRulesMap.put(ruleID, rule);

                // envelope substitution rules reference another rule
                if (stateName != null && !stateName.isEmpty() && actionType == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") && repType == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")) {
                   // stateName holds the referenced rule's object identifier
                    ObjectIdentifier soi = new ObjectIdentifier(stateName);
                    // Only the referenced rule's numeric id is kept, as a string, so that it
                    // matches the string keys of defRulesMap; an empty stateName never reaches
                    // this parse.
                    String defReferenceID = new Long(soi.getId()).toString();
                    definitionRefIDMap.put(ruleID, defReferenceID);

                }

                save.add(rule);
            }

            // The rules are saved once, then references are set between the saved objects, and the
            // list is saved a second time to store those links.
            if (!save.isEmpty()) {
                printout("Saving EPMDefinitionRules " + save.size());
                PersistenceHelper.manager.save(save);
                for (Iterator<Map.Entry<String, EPMDefinitionRule>> iter = defRulesMap.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<String, EPMDefinitionRule> entry = iter.next();
                    String definitionRuleAtIDWhichIsReferenceOfTheRuleAtTheKey = entry.getKey();
                    EPMDefinitionRule keyRule = entry.getValue();
                    String referenceRuleAtID = definitionRefIDMap.get(definitionRuleAtIDWhichIsReferenceOfTheRuleAtTheKey);
                    EPMDefinitionRule referenceRule = null;
                   // check if reference of the key is exists?
                    if (referenceRuleAtID != null && !referenceRuleAtID.equals("0")) {
                        referenceRule = defRulesMap.get(referenceRuleAtID);
                       // the referenced rule may not be part of this import
                        if (referenceRule != null) {
                        keyRule.setReferencedRule(referenceRule);
                    }

                }
                }
                printout("Saving EPMDefinitionRules " + save.size());
                save = (WTArrayList)PersistenceHelper.manager.save(save);
            }
            // Returns the same object that was cast to the representation, not the saved rules.
            return ob;
        } catch (Exception ex) {
            LogHelper.devExc(ex, "Exception in ExpImpForEPMDefinitionAttr, ob=<" + ob + ">");
            return null;
        }
    }
}
