/*
 * Copies the result rules attached to an alternate representation into an import/export element
 * tree and back out of it. Export queries every EPMResultRule whose representation reference
 * points at the representation. It writes one "EPMResultRule" child per rule, keyed by the rule's
 * persisted numeric id, and writes each parent link as the parent's id. Import rebuilds each rule
 * from those children and saves them. It then relinks parents and envelope-substitute references
 * through a map from exported id to new rule, and saves again. An import that carries no rule
 * children deletes the representation's existing rules instead.
 */
package wt.ixb.epm.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.EPMSubstituteRepInfo;
import wt.epm.query.Query;
import wt.epm.structure.EPMIDSpaceHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

@ExportableType(handlerType = "Attribute", className = EPMResultRule.class, generateCode = false)
public class ExpImpForEPMResultRuleAttr extends _ExpImpForEPMResultRuleAttr
{
	private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMResultRuleAttr.class);
	protected static Object NEW_RESULTRULES = new Object();
	
	/**
	 * Each debug message goes to two places: the import/export developer log, prefixed with the
	 * class name, and the EPM logger, without the prefix.
	 */
	private static void printout(String message) 
	{
		LogHelper.devLog("ExpImpForEPMResultRuleAttr."+message);
		logger.debug(message);
	}
	
	/**
	 * The data object must be an AlternateRepresentation, or the cast throws a ClassCastException.
	 * Nothing is written when the representation has no rules.
	 */
	public void exportAttribute(Object data, IxbElement element, Exporter exporter) throws WTException
	{
		AlternateRepresentation alternateRepresentation = (AlternateRepresentation) data;
		printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(alternateRepresentation));
		Collection alternateRepRules = getResultRules(alternateRepresentation);
		if ((alternateRepRules != null) && (alternateRepRules.size() != 0)) 
		{
			printout("exportAttribute: Number of EPMResultRules "+ alternateRepRules.size() +" for alternaterepresentation"+ alternateRepresentation);
			for(Iterator< EPMResultRule> resultRuleIt = alternateRepRules.iterator(); resultRuleIt.hasNext();)
			{
				 EPMResultRule rule = (EPMResultRule) resultRuleIt.next();
				 printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(rule));
				 IxbElement resultRuleElement = element.addElement("EPMResultRule");
				 // The exported ruleID is only the numeric part of the object identifier. Import
				 // uses it solely as a key for matching parentID and envelope references within
				 // the same element, and never uses it to find existing objects.
				 ObjectIdentifier ruleOID = rule.getPersistInfo().getObjectIdentifier();
				 resultRuleElement.addValue("ruleID", new Long(ruleOID.getId()).longValue());
				 ObjectReference parentRuleRef = rule.getParentReference();
				 // A rule with no parent, or with a parent reference that has no key, writes a
				 // null parentID, which import treats as having no parent.
				 if (parentRuleRef != null && parentRuleRef.getKey() != null)
				 {
					 long parentRuleReferenceId = new Long(((ObjectIdentifier)parentRuleRef.getKey()).getId()).longValue();
					 resultRuleElement.addValue("parentID", parentRuleReferenceId);
				 }
				 else
				 {
					 resultRuleElement.addValue("parentID", null);
				 }
				 resultRuleElement.addValue("actionType", rule.getActionType().toString());
				 resultRuleElement.addValue("attrs", rule.getAttrs());				 
				 Integer componentID = rule.getComponentID();
				 // Optional values are written as explicit nulls rather than left out, and import
				 // skips the matching setter whenever it reads a null back.
				 if (componentID != null) 
				 {
					 resultRuleElement.addValue("componentID", componentID.toString());
				 } 
				 else 
				 {
					 resultRuleElement.addValue("componentID", null);
				 }
				 resultRuleElement.addValue("defined", rule.isDefined());				 
				 EPMRepRuleType rRuleType =  rule.getRepresentationType();
				 if (rRuleType != null) 
				 {
					 resultRuleElement.addValue("representationType", rRuleType.toString());
				 } 
				 else 
				 {
					 resultRuleElement.addValue("representationType", null);	
				 }
				 resultRuleElement.addValue("setBy", rule.getSetBy());
				 // substituteCompID is written as an int, while componentID is written as a
				 // string; import parses both with Integer.parseInt.
				 Integer substituteCompID = rule.getSubstituteCompID();
				 if (substituteCompID != null) 
				 {
					 resultRuleElement.addValue("substituteCompID", substituteCompID.intValue());
				 } 
				 else 
				 {
					 resultRuleElement.addValue("substituteCompID", null); 
				 }			 
				 // The three substitute state fields are written together, and all three are null
				 // when the rule has no EPMSubstituteRepInfo.
				 EPMSubstituteRepInfo substituteRepInfo = rule.getSubstituteRepInfo();
				 if (substituteRepInfo != null) 
				 {
					 resultRuleElement.addValue("stateID", substituteRepInfo.getStateID());
					 resultRuleElement.addValue("stateName", substituteRepInfo.getStateName());
					 resultRuleElement.addValue("stype", substituteRepInfo.getType());
				 } 
				 else 
				 {
					 resultRuleElement.addValue("stateID", null);
					 resultRuleElement.addValue("stateName", null);
					 resultRuleElement.addValue("stype", null);
				 }	 
				 resultRuleElement.addValue("uniqueNDID", rule.getUniqueNDID());
				 resultRuleElement.addValue("identifierSpaceName", rule.getIdentifierSpaceName());
				 // The exporting server's own space name is recorded alongside the rule's
				 // identifier space name.
				 resultRuleElement.addValue("WindchillServerSpaceName", EPMIDSpaceHelper.manager.getLocalServerSpaceName());
				 resultRuleElement.addValue("substituteNDId", rule.getSubstituteNDId());
				 resultRuleElement.addValue("substituteSpaceName", rule.getSubstituteSpaceName());				 
			}
		}
	}
	
	/**
	 * Runs a parameterised HQL query that matches rules by the id in their representationReference
	 * key. For example, a representation whose identifier has id 4711 binds repID = 4711L. When
	 * the query yields null, an empty list is returned instead.
	 */
	private Collection< EPMResultRule> getResultRules(AlternateRepresentation alternateRepresentation) throws WTException 
	{
		Collection alternateRepRules = new ArrayList();
		StringBuilder hqlBuf = new StringBuilder();
		hqlBuf.append("    select  ");
		hqlBuf.append("rule from ");
		hqlBuf.append( EPMResultRule.class.getName());
		hqlBuf.append( " rule ");
		hqlBuf.append("    where rule.representationReference.key.id = (");
		hqlBuf.append(":repID)");
		Query query = new Query(hqlBuf.toString());
		ObjectIdentifier oid = alternateRepresentation.getPersistInfo().getObjectIdentifier();
		Long repID = new Long(oid.getId());
		query.setParam("repID", repID);
		alternateRepRules = query.executeList("rule");
		if (alternateRepRules == null) {
			alternateRepRules = Collections.emptyList();
		}
		return alternateRepRules;
	}

	/**
	 * No conflicts are checked before import for this attribute.
	 */
	public void checkConflictForAttribute(Object data, IxbElement element, Importer importer) throws WTException
	{
	}

	/**
	 * Returns the representation on success. Any exception, including a NumberFormatException from
	 * a malformed numeric value, is logged and makes the result null.
	 */
	public Object importAttribute(Object data, IxbElement element, Importer importer) throws WTException
	{
		printout("importAttribute - "+IxbHndHelper.getDisplayIdentityForIxb(data));
		try 
		{
			AlternateRepresentation alternateRepresentation = (AlternateRepresentation)data;
			Enumeration ruleElements = element.getElements("EPMResultRule");
			Collection alternateRepRules = getResultRules(alternateRepresentation);
			if(ruleElements != null && ruleElements.hasMoreElements()) 
			{
				WTArrayList newRules = new WTArrayList();			
				// All three maps are keyed by the exported ruleID string. They hold the new rule,
				// its exported parentID, and the exported id of the rule that an envelope
				// substitute refers to.
				Map<String, EPMResultRule> nowResultRules = new HashMap<String, EPMResultRule>();
				Map<String, String> nowParentRuleIDs = new HashMap<String, String>();
				Map<String, String> nowSubstituteRuleIDs = new HashMap<String, String>();
				while (ruleElements.hasMoreElements()) 
				{
					IxbElement ruleElement = (IxbElement) ruleElements.nextElement();
					String ruleId = ruleElement.getValue("ruleID");
					String parentRuleId = ruleElement.getValue("parentID");
					String actionType = ruleElement.getValue("actionType");
					String representationType = ruleElement.getValue("representationType");
					String attributes = ruleElement.getValue("attrs");	
					String componentID = ruleElement.getValue("componentID");
					String defined  = ruleElement.getValue("defined");
					String setBy = ruleElement.getValue("setBy");
					String substituteComponentID  = ruleElement.getValue("substituteCompID");
					String stateIDStr  = ruleElement.getValue("stateID");
					String stateName  = ruleElement.getValue("stateName");
					String stype = ruleElement.getValue("stype");
					String uniqueNDID = ruleElement.getValue("uniqueNDID");
					String identifierSpacename = ruleElement.getValue("identifierSpaceName");
					String substituteNDId = ruleElement.getValue("substituteNDId");	
					String substituteSpaceName = ruleElement.getValue("substituteSpaceName");
					EPMRepRuleType rRuleType = null;
					EPMRuleActionType ruleActionType = EPMRuleActionType.toEPMRuleActionType( actionType);
					if (representationType != null) 
					{
						rRuleType =  EPMRepRuleType.toEPMRepRuleType(representationType);
					}
					Integer compID = null;
					if (componentID != null) 
					{
						compID = new Integer(Integer.parseInt(componentID));
					}
					// Each rule is built from scratch and attached to the representation being
					// imported; the exported persisted id is not reused.
					EPMResultRule resultRule =  EPMResultRule.newEPMResultRule(ruleActionType, rRuleType, compID ,uniqueNDID);
					resultRule.setRepresentation(alternateRepresentation);
					if(defined!= null) 
					{
						resultRule.setDefined(Boolean.parseBoolean(defined));
					}
					if(substituteComponentID!= null) 
					{
						resultRule.setSubstituteCompID((Integer.parseInt(substituteComponentID)));
					}
					if(attributes!= null) 
					{
						resultRule.setAttrs( Integer.parseInt(attributes));
					}
					if(setBy!= null) 
					{
						resultRule.setSetBy( Integer.parseInt(setBy));
					}				
					if(identifierSpacename != null) 
					{
						resultRule.setIdentifierSpaceName( identifierSpacename);
					}
					if(substituteNDId != null) 
					{
						resultRule.setSubstituteNDId( substituteNDId);
					}					
					if(substituteSpaceName != null)
					{
						resultRule.setSubstituteSpaceName(substituteSpaceName);
					}				
					// A substitute info object is created only when at least one of stateName,
					// stateID or stype is present. A rule exported with all three null therefore
					// gets a null info again.
					EPMSubstituteRepInfo substituteRepInfo  = null;
					if(stateName != null) 
					{
						substituteRepInfo  = new EPMSubstituteRepInfo();
						substituteRepInfo.setStateName( stateName);
					}
					if(stateIDStr!= null) 
					{
						if(substituteRepInfo == null) 
						{
							substituteRepInfo  = new EPMSubstituteRepInfo();
						}
						substituteRepInfo.setStateID( Integer.parseInt(stateIDStr));
					}						
					if(stype!= null) 
					{
						if(substituteRepInfo == null) 
						{
							substituteRepInfo  = new EPMSubstituteRepInfo();
						}					
						substituteRepInfo.setType(Integer.parseInt(stype));
					}						
					resultRule.setSubstituteRepInfo(substituteRepInfo);
					nowResultRules.put(ruleId, resultRule);
					nowParentRuleIDs.put(ruleId, parentRuleId);
					// for envelope substitutes the state name holds the referenced rule's object id
					if(stateName!= null && !stateName .isEmpty() ) 
					{
						// stateName is parsed only when both the action type and the
						// representation type are SUBSTITUTE_BY_ENVELOPE. Its numeric id becomes
						// the lookup key: an identifier with id 57 is stored as "57" and later
						// matched against the exported ruleID "57".
						if(ruleActionType == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") 
							&& rRuleType == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")) 
						{
							ObjectIdentifier subRuleOID = new ObjectIdentifier(stateName);	
							nowSubstituteRuleIDs.put(ruleId, new Long(subRuleOID.getId()).toString());	
						}
					}	
					newRules.add(resultRule);
				}
				if (!newRules.isEmpty()) 
				{
					printout("Saving EPMResultRules "+newRules.size());
					// The first save happens before any links between the new rules are set, so
					// the parent and referenced-rule links made afterwards point at saved objects.
					PersistenceHelper.manager.save(newRules);
					Iterator<Map.Entry<String, EPMResultRule>> iterator = nowResultRules.entrySet().iterator();
					while (iterator.hasNext()) 
					{
						Map.Entry<String, EPMResultRule> entry = iterator.next();
						String ruleID = (String) entry.getKey();
						EPMResultRule rRule =  (EPMResultRule) entry.getValue();
						String parentRuleID = (String)nowParentRuleIDs.get(ruleID);
						String  referencedRuleID = (String)nowSubstituteRuleIDs.get(ruleID);
						EPMResultRule parentRule = null;
						// A parentID of null or "0" means no parent, and an id not found among the
						// imported rules also yields null, so setParent clears the link. Example:
						// rule "101" has parentID "100", and rule "100" has a null parentID. The
						// new "101" gets the new "100" as its parent, and "100" gets null.
						if ((parentRuleID != null) && !("0".equals(parentRuleID)))
						{
							parentRule = (EPMResultRule) nowResultRules.get(parentRuleID);
						}
						rRule.setParent(parentRule);
						EPMResultRule referencedRule = null;	
						// Unlike the parent, the referenced rule is set only when it was found
						// among the imported rules; otherwise the rule keeps whatever reference it
						// already had.
						if ((referencedRuleID != null) && !("0".equals(referencedRuleID)))
						{
							referencedRule = (EPMResultRule) nowResultRules.get(referencedRuleID);									
							if(referencedRule!= null)
							{
								rRule.setReferencedRule((EPMResultRule) referencedRule);
							}
						}
					}
					// The second save stores the parent and referenced-rule links set in the loop
					// above.
					Object object = PersistenceHelper.manager.save(newRules);
				}	
			}
			else
			{
				// An import with no EPMResultRule children deletes every rule the representation
				// currently has. Importing an exported empty rule set therefore clears the target.
				if (alternateRepRules != null && alternateRepRules.size() > 0)
				{
					WTHashSet oldRules = new WTHashSet(alternateRepRules);
					PersistenceHelper.manager.delete(oldRules);
				}
			}
		}
		catch (Exception e) 
		{
			LogHelper.devExc(e, "Exception in ExpImpForEPMResultAttr, ob=<" + data + ">");
			return null;
		} 
		return data;
	}
}
