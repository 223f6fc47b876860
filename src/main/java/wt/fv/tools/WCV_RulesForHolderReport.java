/*
 * Turns file-vault replication and revault rules into an XML report, handing a stylesheet from the
 * Windchill codebase to the inherited init. The static block fixes the stylesheet folder and the
 * logs output directory once per class load. One generateReport path takes collection criteria
 * grouped by replica vault name, split into enabled and disabled maps, reads each rule's criterion
 * inputs through getCriterionObjects, and emits Rule and Criteria elements. The other takes a
 * query result of FvPolicyRule rows, groups them by vault and emits one Rule per selector. Both
 * paths call init before writing, since the writer methods throw until isInitialized is true.
 */
package wt.fv.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.admin.AdministrativeDomain;
import wt.admin.Selector;
import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.ContextValueObject;
import wt.dataops.objectcol.CriterionObject;
import wt.dataops.objectcol.DateRangeValueObject;
import wt.dataops.objectcol.DomainValueObject;
import wt.dataops.objectcol.InputValue;
import wt.dataops.objectcol.RecurseValueObject;
import wt.dataops.objectcol.ReferenceValueObject;
import wt.dataops.objectcol.StringValueObject;
import wt.dataops.objectcol.SubfolderValueObject;
import wt.dataops.objectcol.TypeValueObject;
import wt.dataops.objectcol.ValueObject;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.SubFolder;
import wt.fv.FvPolicyRule;
import wt.inf.container.WTContainer;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Class to print rules report.
 * Assumes that the rules have been already been classified.
 */

public class WCV_RulesForHolderReport extends WCV_Info2XMLConverter
{
  /**
   * Folder path ending in a separator, so stylesheet file names are appended directly; set once by
   * the static block.
   */
  private static String xslFilePath = null;       //all XSL files are here
  private static WTProperties wtp = null;
  private static Logger logger = null;
  private static final String CLASSNAME = WCV_RulesForHolderReport.class.getName();
  /**
   * Directory named by wt.logs.dir; passed to init as the place for report output.
   */
  private static File outputStorageDirectory = null;  /* path to Windchill\\logs  */


  /**
   * Runs once at class load; any failure, including a missing wt.home or wt.logs.dir, is logged
   * and rethrown as ExceptionInInitializerError, so later use of the class fails with
   * NoClassDefFoundError.
   */
  static
  {
    logger = LogR.getLogger("wt.fv.tools");

    try
    {
      wtp = WTProperties.getLocalProperties();

      final String wtHome = wtp.getProperty("wt.home", "");
      // An empty wt.home would give a path rooted at the bare separator, so it is rejected here.
      if (wtHome.equals(""))
      {
        throw new Exception("Cannot determine Windchill installation location");
      }

      /** This is where XSL file is located **/
      xslFilePath = wtHome + File.separator + "codebase" + File.separator + "wt" + File.separator + "fv"
          + File.separator + "tools" + File.separator;

      // Shares the folder with WCV_Argument so both use the same stylesheet location.
      WCV_Argument.setXslFilePath(xslFilePath);

      /**
       * Get the location of Windchill logs directory. This should be
       * WT_HOME/logs.
       **/
      String otherDir = wtp.getProperty("wt.logs.dir", "");
      if (otherDir.equals(""))
      {
        throw new WTException("Setting output directory path.  Cannot "
            + "determine path to Windchill\\logs directory!");
      }
      outputStorageDirectory = new File(otherDir);

    }
    catch (Throwable ex)
    {
      logger.error("Error initializing " + CLASSNAME);
      throw new ExceptionInInitializerError(ex);
    }

  }

  /**
   * Builds the enabled/disabled replication-rule report; both maps are keyed by replica vault
   * name. nonmirrorRulesMap loses every key that mirrorRulesMap also has, so the caller's map is
   * changed. Errors are printed, not rethrown, so callers get no signal of failure.
   */
  public void generateReport(HashMap<String, Vector<CollectionCriteria>> mirrorRulesMap, HashMap<String, Vector<CollectionCriteria>> nonmirrorRulesMap){
    String finalStylesheetFile = xslFilePath + "RulesToHtml.xsl";

    final String xmlHeader = "ReplicationRulesForContentHolder_";

    try
    {
      // init must come first, since createXML throws when the writer is not initialized; here it
      // gets the logs directory and the RulesToHtml stylesheet.
      init(xmlHeader, outputStorageDirectory, finalStylesheetFile);
      createXML(mirrorRulesMap, nonmirrorRulesMap);
    }
    catch (Exception wte)
    {
      wte.printStackTrace();
    }
    

  }
  
  /**
   * Builds the revault report from a query result whose rows hold an FvPolicyRule at index 0;
   * reading the rows consumes the result.
   */
  public void generateReport(QueryResult qr){
	    String finalStylesheetFile = xslFilePath + "RevaultRulesForHolder.xsl";

	    final String xmlHeader = "RevaultRulesForContentHolder_";

	    try
	    {
	      init(xmlHeader, outputStorageDirectory, finalStylesheetFile);
	      createXML(qr);
	    }
	    catch (WTException wte)
	    {
	      wte.printStackTrace();
	    }
	    

	  }


  /**
   * Wraps the body in a Report root in three steps: start, body, end. A SAX failure in any step is
   * logged at debug level and rethrown as WTException, so the document is left without its end
   * tag.
   */
  private void createXML(HashMap<String, Vector<CollectionCriteria>> mirrorRulesMap, HashMap<String, Vector<CollectionCriteria>> non_mirrorRulesMap) throws WTException, SAXException {

    if (!isInitialized())
    {
    	throw new WTException("XML Writer not initialized");
    }

    final long start = System.currentTimeMillis();
    try
    {
      generateXMLStart("Report");

    }
    catch (SAXException se)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Exception opening XML");
      }
      throw new WTException(se);
    }

    try
    {
      generateSAXEventsForReport( mirrorRulesMap, non_mirrorRulesMap);
    }
    catch (SAXException e)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Exception generating XML for Execution stats" + e);
      }
      throw new WTException(e);
    }

    try
    {
      generateXMLEnd("Report");
    }
    catch (SAXException e)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Exception closing XML");
      }
      throw new WTException(e);
    }

    // Elapsed milliseconds are logged only at debug level.
    if (logger.isDebugEnabled())
    {
      final long end = System.currentTimeMillis();
      logger.debug("Time spent in createXML() = " + String.valueOf(end - start));
    }


  }

  /**
   * Each vault in the mirror map gets one ReplicaVault element holding its enabled rules followed
   * by its disabled ones; vaults with only disabled rules get their own element in the second
   * loop. Example: mirror keys A and B, non-mirror keys B and C give A (Yes), B (Yes then No) and
   * C (No).
   */
  private void generateSAXEventsForReport(HashMap mirrorRulesMap, HashMap nonmirrorRulesMap) throws SAXException
  {
	  String mirror = "true";
	  // Written once before any vault, with a fixed value.
	  output("businessObjectRules", mirror);
	  
	  // HashMap order is unspecified, so vaults are not sorted in the report.
	  for (Iterator iter=mirrorRulesMap.keySet().iterator(); iter.hasNext();) {
		  // add the open tag for replica vault
		  outputParentStart("ReplicaVault");
		  String replVaultKey = (String) iter.next();
		  output("Name", replVaultKey);
		  
		  // add details of the rules against the given vault
		  addRulesDetailsForGivenVault((Vector)mirrorRulesMap.get(replVaultKey), "Yes"); //"Yes" marks the rules as enabled
		  
		  

		  Vector <CollectionCriteria> disvault;
		  
		  
				
		  // Removing the entry, not only reading it, is what keeps the second loop from writing
		  // this vault again.
		  if(nonmirrorRulesMap.keySet().contains(replVaultKey)){
			  disvault = (Vector<CollectionCriteria>) nonmirrorRulesMap.remove(replVaultKey);
			  if(disvault != null)
				  addRulesDetailsForGivenVault(disvault, "No");
			    	
			    
		  }
		  
		  // add the close tag for replica vault
		  outputParentEnd("ReplicaVault");

	  }
	  // By now only vaults with no enabled rules remain in nonmirrorRulesMap.
	  for (Iterator iter=nonmirrorRulesMap.keySet().iterator(); iter.hasNext();) {
		  // add the open tag for replica vault
		  outputParentStart("ReplicaVault");
		  String replVaultKey = (String) iter.next();
		  output("Name", replVaultKey);
		  
		  // add details of the rules against the given vault
		  addRulesDetailsForGivenVault((Vector)nonmirrorRulesMap.get(replVaultKey), "No"); //"No" marks the rules as not enabled
		  
		  

		  
		  // add the close tag for replica vault
		  outputParentEnd("ReplicaVault");

	  }

  }
  
  /**
   * Writes one Rule element per criteria object with name, creator, creation time, the enabled
   * flag and a Criteria block built from getCriterionObjects. Any exception ends the loop, so the
   * vault's later rules are not written; a rule with no include-types values raises one on
   * purpose.
   */
  private void addRulesDetailsForGivenVault(Vector criteriaVector, String enabled){
	  CollectionCriteria criteria;
	  Iterator iter1 = criteriaVector.iterator();
	  HashMap <String, ArrayList> hmpObject = new HashMap <String, ArrayList> ();
	  HashMap <String, ArrayList> contextMap = null;
		try {
			while(iter1.hasNext())
			{
				
				// These strings are reset for each rule; a criterion the rule lacks is written as
				// an element with empty text.
				String creators = "";
				String createDates = "";
				String states = "";
				String iterations = "";
				String types = "";
				String view = "";
				criteria = (CollectionCriteria)iter1.next();
				// output the attributes of the WTRule object
				outputParentStart("Rule");
				output("Name", criteria.getName());
				output("CreatedBy", criteria.getCreatorFullName());
				// A null creation timestamp throws here and, through the catch, ends this vault's
				// rule list.
				output("CreateTimestamp", criteria.getCreateTimestamp().toString());
				output("Enabled", enabled);
	
				
				outputParentStart("Criteria");
				
				// retrieve criterion objects
			    hmpObject = getCriterionObjects(criteria);
			    
			    // output info from criterion objects
			    for(String key: hmpObject.keySet())
			    {
			    	// For each context name, builds the list of folder and domain entries whose
			    	// container name matches it, compared case-insensitively.
			    	if(key.equalsIgnoreCase("context-reference")){
			    		contextMap = new HashMap<String, ArrayList>();
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext())
			    		{
			    			ArrayList folderList= new ArrayList();
			    			String key1 = it.next();
			    			
			    			// Entries here are object references; getCriterionObjects adds them
			    			// only for subfolder values whose include flag is set.
			    			ArrayList <ObjectReference> objReferences  = (ArrayList)hmpObject.get("include-subfolders");
			    			if (objReferences!=null){
	
				    			for (ObjectReference objRef:objReferences){
				    				// Cabinets and subfolders both contribute their plain name; a
				    				// reference of any other type adds nothing.
				    				if(objRef.getObject() instanceof Cabinet){
				    					Cabinet cabinet = (Cabinet)objRef.getObject();
				    					if(cabinet.getContainerName().equalsIgnoreCase(key1)){
					
						    					folderList.add(cabinet.getName());
						    				
				    					}
				      				}
				    				
				    				if(objRef.getObject() instanceof SubFolder){
				    					SubFolder subFolder = (SubFolder)objRef.getObject();
				    					if(subFolder.getContainerName().equalsIgnoreCase(key1)){
					
						    					folderList.add(subFolder.getName());
						    				
				    					}
				      				}
				    			}
			    			}
			    			
			    			ArrayList <ObjectReference> objReferences1  = (ArrayList)hmpObject.get("domain-reference");
			    			if (objReferences1!=null){
	
				    			for (ObjectReference objRef:objReferences1){
				    				
				    					// Every domain-reference entry is cast to
				    					// AdministrativeDomain, so a reference to another type
				    					// throws and ends this vault's output.
				    					AdministrativeDomain domain = (AdministrativeDomain)objRef.getObject();
				    					if(domain.getContainerName().equalsIgnoreCase(key1)){
				    						// The Domain marker tells the writing loop below that
				    						// the next list entry is a domain name, not a folder.
				    						folderList.add("Domain");
				    					}
					    				folderList.add(domain.getName());
				    					
				    				
				      				
				    			}
			    			}
			    			// A context with no matching entries maps to an empty list, which is
			    			// written as Folder All.
			    			contextMap.put(key1, folderList);
			    		}
			    	}
			    	
			    	
			    	// Multi-valued criteria are joined with a newline after each value: values a
			    	// and b give a, newline, b, newline.
			    	if(key.equalsIgnoreCase("creator-reference")){
			    		creators = "";
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext())
			    			creators = creators + it.next() + "\n";
			    	}
			    	
			    	if(key.equalsIgnoreCase("view-reference")){
			    		view = "";
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext())
			    			view = view + it.next() + "\n";
			    	}
			    	
			    	if(key.equalsIgnoreCase("include-types")){
			    		types = "";
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext()){
			    			String str= it.next();
			    			// Keeps only the text after the last dot, so wt.doc.WTDocument becomes
			    			// WTDocument; a value with no dot is kept whole because lastIndexOf
			    			// returns -1 and the substring starts at 0.
			    			str = str.substring(str.lastIndexOf(".")+1);
			    			types = types + str + "\n";
			    		}
			    	}
			    	
			    	if(key.equalsIgnoreCase("iteration-select-value")){
			    		iterations = "";
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext())
			    			iterations = iterations + it.next() + "\n";
			    	}
			    	
			    	if(key.equalsIgnoreCase("lifecycle-state")){
			    		states = "";
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext())
			    			states = states + it.next() + "\n";
			    	}
			    	
			    	if(key.equalsIgnoreCase("create-date")){
			    		createDates = "";
			    		Iterator <String> it = ((ArrayList)hmpObject.get(key)).iterator();
			    		while(it.hasNext())
			    			createDates = createDates + it.next() + "\n";
			    	}
	
			        
			    }
			    
			    if(contextMap.equals(""))
			    	throw new WTException("Rules have not been formed correctly");
			    
			    // Each context produces one ContextCriteria element per list entry, except that a
			    // Domain marker and the name after it produce one element together.
			    for(String key:contextMap.keySet()){
			    	ArrayList folderList = contextMap.get(key);
		    		Iterator <String> it = folderList.iterator();
			    	String folders = new String("");
			    	String folderNames = new String("");
			    	if(folderList.size()!=0) {
			    		while(it.hasNext()){
			    			
			    			outputParentStart("ContextCriteria");
			    			
			    			output("Context", key);
			    			
			    			String str = it.next();
			    			if(str.equalsIgnoreCase("domain")){
			    				// Consumes the entry after the marker; a marker at the very end of
			    				// the list would throw NoSuchElementException.
			    				output("Domain", it.next());
			    			}
			    			else{
				    			folderNames = str;
				    			
					    		// An empty folder name stands for the whole context and is shown
					    		// as All.
					    		if(!folderNames.equals(""))
					    			output("Folder", folderNames);
					    		else
					    			output("Folder", "All");
			    			}
			    			outputParentEnd("ContextCriteria");
			    		}
			    	}
			    	else{
			    		outputParentStart("ContextCriteria");
		    			
		    			output("Context", key);
						 output("Folder", "All");
					
						outputParentEnd("ContextCriteria");
			    	}		    	
			    	
			 
			    }
			    
			    
			    // A rule with no include-types values counts as malformed; the exception is caught
			    // below and stops this vault's rule list.
			    if(types.equals(""))
			    	throw new WTException("Rules have not been formed correctly");
			    
			    // All six criteria are always written in this order, empty or not.
			    output("ObjectType", types);
			    
			    output("Iteration", iterations);
			    
			    output("LifecycleState", states);
			    
			    output("Creator", creators);
			    
			    output("CreationDate", createDates);
			    
			    output("View", view);
			    outputParentEnd("Criteria");
				outputParentEnd("Rule");
			  
			}
		} catch (Exception e) {
			// processing stops silently at the first malformed rule
		}
	    
  }
  
  /**
	 * This method loops through the criterion objects attached to the Collection
	 *
	 * @param searchCriteria
	 * @return HashMap where the key is the criterion name
	 * 			and the value is an arraylist of
	 * 				criterion values
	 * @throws WTException
	 */
	public static HashMap<String,ArrayList> getCriterionObjects(CollectionCriteria searchCriteria)
			throws WTException {
		
		// Walks every input of every criterion object and maps the input name to its converted
		// values; a later input with the same name replaces the earlier list. Each value object
		// goes through the first instanceof branch that matches, and a value of any other class is
		// dropped.
		CriterionObject[] critObj = searchCriteria.getCriterionObjects();
		HashMap<String,ArrayList> hmpCritObj = new HashMap<String,ArrayList>();
		String object;
		
		for (int i=0; i < critObj.length; i++){
			
			InputValue[] inputs = critObj[i].getInputs();
			for (int j=0; j < inputs.length; j++){

				String name1 = (inputs[j].getName());
				
				ArrayList criterionValuesArr = new ArrayList();
				
				ArrayList valueObj = (ArrayList)inputs[j].getValueObjectList();
				for (Iterator it = valueObj.iterator();it.hasNext();){
					Object obj = it.next();
					if (obj instanceof StringValueObject){
						ValueObject valueObject = (StringValueObject)obj;
						criterionValuesArr.add(((StringValueObject)valueObject).getString());
						continue;
					}
					
					if (obj instanceof TypeValueObject){
						ValueObject valueObject = (TypeValueObject)obj;
						criterionValuesArr.add(((TypeValueObject)valueObject).getType());
						
						continue;
					}
					
					if (obj instanceof ContextValueObject) {
						
						ContextValueObject context = (ContextValueObject)obj;
						// The context reference is reduced to its numeric id and queried again as
						// a WTContainer; each row's first column is the container, whose name is
						// stored. A failed query returns an empty result and adds nothing.
						long ctx = context.getReference().getObject().getPersistInfo().getObjectIdentifier().getId();
						QueryResult qrContainerInfo = getContext(ctx);
						while(qrContainerInfo.hasMoreElements()){
							Object obArr[]=(Object[])qrContainerInfo.nextElement();
							WTContainer wtcon = (WTContainer)obArr[0];
							String conName = wtcon.getContainerInfo().getName();
							criterionValuesArr.add(conName);
						}
						continue;
					}
					
					if (obj instanceof SubfolderValueObject){
						SubfolderValueObject subfolder = (SubfolderValueObject)obj;
						if(subfolder.isIncludeFolder()){
							
							// The reference itself is stored, not a name;
							// addRulesDetailsForGivenVault reads it back as an ObjectReference.
							criterionValuesArr.add(subfolder.getReference());
						}
						continue;
					}
					
					if (obj instanceof DomainValueObject){
						DomainValueObject domainValue = (DomainValueObject)obj;
						// Domain values are stored as references too and are resolved to
						// AdministrativeDomain when the report is written.
						criterionValuesArr.add(((DomainValueObject)domainValue).getReference());
						continue;
					}
					
					if (obj instanceof DateRangeValueObject){
						DateRangeValueObject dateValue = (DateRangeValueObject)obj;
						
						
						// Keeps the text before the first space, dropping any time part of the
						// date's string form; a string with no space makes substring throw,
						// because indexOf returns -1.
						String startDate = dateValue.getStartDate().toString();
						startDate = startDate.substring(0, startDate.indexOf(" "));
						
						String endDate = dateValue.getEndDate().toString();
						endDate = endDate.substring(0, endDate.indexOf(" "));
						
						// Start and end dates are joined across lines with to between them.
						criterionValuesArr.add(startDate + "\n to \n" + endDate);
						continue;
					}
					
					
					if (obj instanceof RecurseValueObject){
						RecurseValueObject recurValue = (RecurseValueObject)obj;
						criterionValuesArr.add(((RecurseValueObject)recurValue).getReference().toString());
						continue;
					}
					
					if (obj instanceof ReferenceValueObject){
						ReferenceValueObject referenceValue = (ReferenceValueObject)obj;
						
						// The referenced object's id and class name are used to query it again by
						// class; the identity text of each row becomes the value.
						long objectId = referenceValue.getReference().getObject().getPersistInfo().getObjectIdentifier().getId();
						String className = referenceValue.getReference().getObject().getPersistInfo().getObjectIdentifier().getClassname();
						
						QueryResult qrObjectName = getObject(objectId,className);
						while(qrObjectName.hasMoreElements()){
							Object obArr[]=(Object[])qrObjectName.nextElement();
							Persistable object1 = (Persistable)obArr[0];
							object = object1.getIdentity();
							criterionValuesArr.add(object);
						}
						
						continue;
					}
					
				}
				hmpCritObj.put(name1, criterionValuesArr);
			}
		}
		
		return hmpCritObj;
	}
	
	/**
	 * Looks up the container with the given object id; on any error the stack trace is printed and
	 * an empty QueryResult is returned, so callers loop zero times.
	 */
	protected static QueryResult getContext(long ctx) {
		QueryResult qr9 = new QueryResult();
		try{
		
			QuerySpec query9 = new QuerySpec();
			// Passing true selects the class itself, so each result row is an Object[] with the
			// container at index 0.
			int idx91 = query9.appendClassList(WTContainer.class, true);
			SearchCondition sc2 = new SearchCondition(WTContainer.class, "thePersistInfo.theObjectIdentifier.id", "=", ctx);
			query9.appendWhere(sc2, new int[] { idx91, -1 });
			
			qr9 = PersistenceHelper.manager.find(query9);
			
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return qr9;
	}
	
	/**
	 * Same lookup as getContext, but the class is loaded by name through Class.forName; an unknown
	 * name lands in the catch and yields an empty result.
	 */
	protected static QueryResult getObject(long ctx, String className) {
		QueryResult qr9 = new QueryResult();
		try{
			
			QuerySpec query9 = new QuerySpec();
			Class queryClass = Class.forName(className);
			int idx91 = query9.appendClassList(queryClass, true);
			SearchCondition sc2 = new SearchCondition(queryClass, "thePersistInfo.theObjectIdentifier.id", "=", ctx);
			
			query9.appendWhere(sc2, new int[] { idx91, -1 });
			
			qr9 = PersistenceHelper.manager.find(query9);
			
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return qr9;
	}

	/**
	 * Groups the rule rows by vault name, each group keeping rules in result order, then writes
	 * the report. The rows are read before the initialization check in createXMLForRevaultRules,
	 * so the result is consumed even when nothing is written. A WTException from writing is
	 * printed, not rethrown.
	 */
	private void createXML(QueryResult qr) {
		FvPolicyRule rule;
		HashMap <String, Vector> hmpRev = new HashMap();
		while(qr.hasMoreElements()){
			Object[] objArr = (Object[]) qr.nextElement();

		   rule = (FvPolicyRule) objArr[0];
		   
		   // Rules whose vaults share a name land in one group.
		   String vaultname =  rule.getVault().getName();
		   
		   if(hmpRev.containsKey(vaultname)){
			   Vector vec = hmpRev.get(vaultname);
			   vec.add(rule);
			   hmpRev.put(vaultname, vec);
		   }
		   else{
			   Vector vec = new Vector();
			   vec.add(rule);
			   hmpRev.put(vaultname, vec);
		   }
		}
        try {
			createXMLForRevaultRules(hmpRev);
		} catch (WTException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same Report frame as the replication report, with one Vault element per map key in
	 * unspecified order.
	 */
	private void createXMLForRevaultRules(HashMap rules) throws WTException{
		
		if (!isInitialized())
	    {
	    	throw new WTException("XML Writer not initialized");
	    }

	    final long start = System.currentTimeMillis();
	    try
	    {
	      generateXMLStart("Report");

	    }
	    catch (SAXException se)
	    {
	      if (logger.isDebugEnabled())
	      {
	        logger.debug("Exception opening XML");
	      }
	      throw new WTException(se);
	    }

	    try
	    {
	    	for (Iterator itr= rules.keySet().iterator(); itr.hasNext();){
	    		String vaultName = (String) itr.next();
	      generateSAXEventsForReport( vaultName, (Vector) rules.get(vaultName));
	    	}
	    }
	    catch (SAXException e)
	    {
	      if (logger.isDebugEnabled())
	      {
	        logger.debug("Exception generating XML for Execution stats" + e);
	      }
	      throw new WTException(e);
	    }

	    try
	    {
	      generateXMLEnd("Report");
	    }
	    catch (SAXException e)
	    {
	      if (logger.isDebugEnabled())
	      {
	        logger.debug("Exception closing XML");
	      }
	      throw new WTException(e);
	    }

	    if (logger.isDebugEnabled())
	    {
	      final long end = System.currentTimeMillis();
	      logger.debug("Time spent in createXML() = " + String.valueOf(end - start));
	    }

		
	}
	
	/**
	 * Writes one Vault element with its name and, for each rule, the selector's owning domain as
	 * container : domain, plus the selector's type id and lifecycle state.
	 */
	private void generateSAXEventsForReport(String vaultName, Vector rules) throws SAXException
	  {
		  
		
		  outputParentStart("Vault");
		  
		  // add details of the rules against the given vault
		  output("Name", vaultName);
		  
		  FvPolicyRule rule;
		  
		  
		  for(Iterator itr=rules.iterator();itr.hasNext();){
			  outputParentStart("Rule");
			  rule = (FvPolicyRule)itr.next();
			  
			  Selector selector = rule.getSelector();
			  
			  // The selector's owner is cast to AdministrativeDomain; another owner type throws
			  // ClassCastException, which no catch on this path handles, so it reaches the caller
			  // of generateReport.
			  AdministrativeDomain domain = (AdministrativeDomain)selector.getOwnerRef().getObject();
			  
			  output("Context", domain.getContainerName()+" : "+domain.getName());
			  output("ObjectType", selector.getTypeId());
			  output("LifecycleState", selector.getStateName());
			  
			  outputParentEnd("Rule");
		  }
		  outputParentEnd("Vault");
	  }

}
