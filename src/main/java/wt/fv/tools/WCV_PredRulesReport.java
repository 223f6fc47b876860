/*
 * Writes an XML report of predictive caching rules for each replica vault, with both active and
 * expired rules grouped by each rule's "context" value. createXML opens the Report root and, for
 * each vault in predRulesMap, builds one context-to-rules map from the active list and one from
 * the expired list. When either list is non-empty it calls generateSAXEventsForReport, which
 * writes the active rules and then passes the expired ones to generateSAXEventsForExpiredRules
 * inside the same ReplicaVault element. Each rule is a map of strings read by fixed keys such as
 * "domain", "folder" and "objectType".
 */
package wt.fv.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.fv.master.ReplicaVault;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This program generates an XML file which contains the List of all Predictive Rules
 * that were created for every ReplicaVault on to the specified outputDirectory.
 */
public class WCV_PredRulesReport extends WCV_Info2XMLConverter {
	
  	/**
  	 * This logger hides the protected static logger inherited from WCV_Info2XMLConverter.
  	 */
  	private static Logger logger = null;
	
    static
    { 
    	logger = LogR.getLogger("wt.fv.tools");
    } 
	
	/**
	 * Precondition: the writer must be initialized, and expiredPredRulesMap must hold a vector for
	 * every vault in predRulesMap because that vector is iterated without a null check; vaults
	 * present only in the expired map are never reported.
	 */
	public void createXML(HashMap<ReplicaVault, Vector<HashMap<String, String>>> predRulesMap,
							HashMap<ReplicaVault, Vector<HashMap<String, String>>> expiredPredRulesMap) throws WTException {
		
	    if ( ! isInitialized() )
    	{
    		throw new WTException ("XML Writer not initialized") ;
    	}
    	long startTime = System.currentTimeMillis() ;
    
				
		try {
			generateXMLStart("Report");
		} catch (SAXException e) {
			logger.debug("Exception opening XML");
			throw new WTException(e);
		}
		
		try {
			Iterator keyIter = predRulesMap.keySet().iterator();
			while(keyIter.hasNext()) {
				ReplicaVault vault = (ReplicaVault) keyIter.next();
				
				Vector predictiveRuleV = (Vector) predRulesMap.get(vault);
				
				// Group the rules by their context
				HashMap<String,Vector> contextMap = new HashMap<String,Vector>();
				Iterator ruleIter = predictiveRuleV.iterator();
				while(ruleIter.hasNext()) {
					HashMap ruleMap = (HashMap)ruleIter.next();
					String context = (String)ruleMap.get("context");
					// Rules sharing a context land in one vector in input order, so context "A"
					// with rules r1, r3 and context "B" with r2 give A→[r1, r3] and B→[r2].
					if(contextMap.containsKey(context)) {
						Vector temp = (Vector) contextMap.get(context);
						temp.add(ruleMap);
						contextMap.put(context, temp);
					} else {
						Vector temp = new Vector();
						temp.add(ruleMap);
						contextMap.put(context, temp);
					}
				}
				
				Vector expiredPredRules = expiredPredRulesMap.get(vault);
				HashMap<String,Vector> contextMap2 = new HashMap<String,Vector>();
				ruleIter = expiredPredRules.iterator();
				while(ruleIter.hasNext()) {
					HashMap ruleMap = (HashMap)ruleIter.next();
					String context = (String)ruleMap.get("context");
					if(contextMap2.containsKey(context)) {
						Vector temp = (Vector) contextMap2.get(context);
						temp.add(ruleMap);
						contextMap2.put(context, temp);
					} else {
						Vector temp = new Vector();
						temp.add(ruleMap);
						contextMap2.put(context, temp);
					}
				}
				
				// A vault with no active and no expired rules produces no element at all.
				if (predictiveRuleV.size() != 0 || expiredPredRules.size()!=0) {
					generateSAXEventsForReport(vault, contextMap, contextMap2);
				}
			}
		
		
		} catch (SAXException e) {
			logger.debug("Exception generating XML for Execution stats" + e);
			throw new WTException(e);
		}
						
		try {
			generateXMLEnd("Report");
		}	catch (SAXException e) {
			logger.debug("Exception closing XML");
			throw new WTException(e);
		}
		
        if (logger.isDebugEnabled()) {
      	  logger.debug( "Time spent in createXML() = " + String.valueOf(System.currentTimeMillis()-startTime ));
        }
     
    } // createXML

    
	private void generateSAXEventsForReport(ReplicaVault replicaVault, HashMap contextMap, HashMap contextMap2) throws SAXException {
		outputParentStart("ReplicaVault");
		output("Name", replicaVault.getName()) ;
		outputParentStart("PredictiveCachingRule") ;
		// Contexts come out in HashMap iteration order, which is unspecified.
		Iterator contextIter = contextMap.keySet().iterator();
		
		while(contextIter.hasNext()) {
			String contextKey=(String) contextIter.next();
			outputParentStart("Context") ;
				
			output("name", contextKey);
				
			Vector predictiveRuleV = (Vector) contextMap.get(contextKey);
			Iterator ruleIter = predictiveRuleV.iterator();
			while (ruleIter.hasNext()) {

				outputParentStart("Rule");
				HashMap ruleMap = (HashMap)ruleIter.next();
				output("DocInfo", (String) ruleMap.get("docInfo"));
				output("Domain", (String) ruleMap.get("domain"));
				output("Folder", (String) ruleMap.get("folder"));
				
				String objVal = ((String)ruleMap.get("objectType"));
				// Keeps only the part after the last dot, so "a.b.WTPart" becomes "WTPart"; with
				// no dot, lastIndexOf gives -1 and the whole string is kept.
				objVal = objVal.substring(objVal.lastIndexOf(".")+1);
					
				output("ObjectType", objVal);

				output("LifecycleState", (String) ruleMap.get("lifecycle"));
				output("Creator", (String) ruleMap.get("creator"));
				output("CreationTime", (String) ruleMap.get("createTime"));
				output("View", (String) ruleMap.get("view"));
				outputParentEnd("Rule");
					
			}
			outputParentEnd("Context");
		}
		
		outputParentEnd("PredictiveCachingRule");
		
		generateSAXEventsForExpiredRules(contextMap2);
		
		outputParentEnd("ReplicaVault");
		
	}


	/**
	 * Expired rules carry no DocInfo and keep the full objectType; the element is written even
	 * when there are no expired rules.
	 */
	private void generateSAXEventsForExpiredRules(HashMap contextMap) throws SAXException {
		outputParentStart("ExpiredPredictiveCachingRule");
		Iterator contextIter = contextMap.keySet().iterator();
		
		while(contextIter.hasNext()) {
			String contextKey=(String) contextIter.next();
			outputParentStart("Context") ;
				
			output("name", contextKey);
				
			Vector predictiveRuleV = (Vector) contextMap.get(contextKey);
			Iterator ruleIter = predictiveRuleV.iterator();
			while (ruleIter.hasNext()) {

				outputParentStart("Rule");
				HashMap ruleMap = (HashMap)ruleIter.next();

				output("Domain", (String) ruleMap.get("domain"));
				output("Folder", (String) ruleMap.get("folder"));
				
				String objVal = ((String)ruleMap.get("objectType"));
					
				output("ObjectType", objVal);

				output("LifecycleState", (String) ruleMap.get("lifecycle"));
				output("Creator", (String) ruleMap.get("creator"));
				output("CreationTime", (String) ruleMap.get("createTime"));
				output("View", (String) ruleMap.get("view"));
				outputParentEnd("Rule");
					
			}
			outputParentEnd("Context");
		}
		
		outputParentEnd("ExpiredPredictiveCachingRule");
		
	}
}
