/*
 * Provides the shared driver for lifecycle reassignment utilities: doAction checks the configured
 * properties, loads them into fields, then hands control to execute, which subclasses override.
 * Every setting is read through getPropertyValue, so a missing key appears as an empty string
 * rather than null. Both validation and initialisation turn the comma-separated container OIDs
 * into container references. Initialisation also turns the object type into a query class plus an
 * array of type-definition ids. Those fields, with the source and target lifecycle names, feed the
 * paged counting queries in printPreLCReassignReport, whose eligible counts build up in two
 * running totals.
 */
package wt.lifecycle.utility.reassign;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.lifecycle.utility.UtilityLogger;
import wt.pdmlink.PDMLinkProduct;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.type.TypedUtility;

/**
 * This class is the Parent Class for the LC Reassign Utility classes. It contains
 * methods common to them.
 */
public class LCReassignAbstractUtility
{
	
	/*Logging Related Variables*/
	protected UtilityLogger logger = null;
	/**
	 * Utility settings given to the constructor; every read goes through getPropertyValue, which
	 * trims values.
	 */
	protected Properties props = null;
	
	String mode = null;
	String containerOIDs = null;
	String objectType = null;
	String sourceLCName = null;
	String targetLCName = null;
	/**
	 * These defaults are replaced in initAttributes. A missing key reads as an empty string, so
	 * preserveState and cleanup both become false when absent, not their defaults.
	 */
	int runTime = 1;
	boolean preserveState = false;
	boolean cleanup = true;
	
	/**
	 * Overwritten by initAttributes with the configured value, which is the empty string when the
	 * key is missing.
	 */
	String reassignObjectHavingProcessesStatus = "ALL";
	/**
	 * Null when reassignObjectToTargetState is blank or absent.
	 */
	String targetState = null;
	boolean reassignForCurrentSameAsTarget = false;
	boolean detailedLogging = false;
	/**
	 * Stays 0 unless a non-blank intermediateReportInterval is given.
	 */
	int intermediateReportInterval = 0;
	
	/**
	 * Main query class: either the class named by objectType, or for a soft type the class named
	 * by the root of its type-definition hierarchy.
	 */
	Class objectTypeClass = null;
	/**
	 * Both totals grow by the eligible count each time a report is printed, so they sum across
	 * every container reported in one run.
	 */
	int totalReassignEligibleObjCount = 0;
	int totalReassignEligibleObjCountForReport = 0;
	/**
	 * True when the source and target lifecycle names match. The eligibility query then keeps only
	 * objects whose lifecycle template iteration is not the latest.
	 */
	boolean sameSourceTarget = false;
	/**
	 * Ids of WTTypeDefinition rows matched by the query's IN filter: one entry for a modeled
	 * class, or the type plus its subtypes for a soft type.
	 */
	long[] classTypeId = null;
	
	boolean includeSubType = false;
	/**
	 * Set in initAttributes when objectType is not a loadable class. The type-id filter is added
	 * when subClass is true or includeSubType is false, so it is dropped only for a modeled class
	 * with subtypes included.
	 */
	boolean subClass = false;
	
	/**
	 * Filled by initAttributes from getContainerList.
	 */
	List<WTContainerRef> containerOIDsList = new ArrayList<WTContainerRef>();
	
	/******************************************************************************************************************
	 * The constructor of this class will take the utility properties as input and initialise the logger.
	 * @param p Properties required to run the utility
	 *****************************************************************************************************************/
	public LCReassignAbstractUtility(Properties p) throws Exception{
		this.props = p;
		// The logger is created here but only begins writing when doAction calls startLogging.
		this.logger = new UtilityLogger();
	}
	
	/*****************************************************************************************************************
	 * This method initialises global variables from the properties, resolves the object type
	 * (and optionally its subtypes) and builds the container list.
	 *****************************************************************************************************************/
	private void initAttributes() throws Exception
	{	
		mode = this.getPropertyValue("mode");
		objectType = this.getPropertyValue("objectType");
		sourceLCName = this.getPropertyValue("sourceLC");
		targetLCName = this.getPropertyValue("targetLC");
		// Reached only after preValidate has checked runTime, because doAction calls
		// initAttributes only when validation succeeds.
		runTime = Integer.parseInt(this.getPropertyValue("runTime"));
		preserveState = Boolean.parseBoolean(this.getPropertyValue("preserveState"));
		cleanup = Boolean.parseBoolean(this.getPropertyValue("cleanup"));
		reassignObjectHavingProcessesStatus = this.getPropertyValue("reassignObjectHavingProcessesStatus");
		// An absent key and a blank value both read as the empty string, so both map to null.
		targetState = ("".equals(this.getPropertyValue("reassignObjectToTargetState"))) ? null
										: this.getPropertyValue("reassignObjectToTargetState");
		reassignForCurrentSameAsTarget = Boolean.parseBoolean(this.getPropertyValue("reassignObjectWhenCurrentStateSameAsTarget"));
		detailedLogging = Boolean.parseBoolean(this.getPropertyValue("detailedLogging"));
		includeSubType = Boolean.parseBoolean(this.getPropertyValue("includeSubType"));
		// A missing or blank interval leaves the value at 0.
		if(this.getPropertyValue("intermediateReportInterval") != null && !("".equals(this.getPropertyValue("intermediateReportInterval").trim())))
		{
			intermediateReportInterval = Integer.parseInt(this.getPropertyValue("intermediateReportInterval"));
		}
		
		Class classTypeClass = null;
		LCReassignValidator validator = null;
		WTTypeDefinition[] wtTypes = null;
		 
		try{
			validator = new LCReassignValidator(this.logger);
			// Succeeds only when objectType names a loadable class. Any exception in this block,
			// including one from checkForType, switches to the soft-type branch.
			objectTypeClass = Class.forName(objectType); 
			
			wtTypes = validator.checkForType(new String[] {objectType});
			classTypeId = new long[1];
			// Only the first returned definition is used in this branch, so classTypeId has
			// exactly one entry.
			classTypeId[0] = wtTypes[0].getPersistInfo().getObjectIdentifier().getId();
			
		}catch(Exception e)
		{
			// Not a modeled class: treat it as a soft type and resolve its persistable parent class
			TypeIdentifier myTypeIden = TypedUtility.getTypeIdentifier(objectType);
			TypeIdentifier[] allSubtypeIds = null;
			String[] allWTTypes = new String[] {objectType};
			
			// Marks a soft type, which makes the query always filter by type-definition id.
			subClass = true;
			if(includeSubType)
			{
				// Collects the descendant type identifiers of the soft type when subtypes are
				// included.
				allSubtypeIds = TypedUtility.getSubtypes(myTypeIden, false, true, null);
				
				allWTTypes = new String[allSubtypeIds.length + 1];
				allWTTypes[0] = objectType;
				
				for(int i=0; i<allSubtypeIds.length; i++)
				{
					// Keeps the text after the last '|' of each subtype name, so a name of the
					// form A|B|C contributes C. Slot 0 holds objectType itself.
					allWTTypes[i+1] = allSubtypeIds[i].getTypename().substring(allSubtypeIds[i].getTypename().lastIndexOf('|') + 1);
				}
				
				wtTypes = validator.checkForType(allWTTypes);
				
			}
			else
			{
				wtTypes = validator.checkForType(new String[] {objectType});	
			}
			
			// The root of the first definition's hierarchy must name a loadable class; otherwise
			// Class.forName throws and initialisation fails.
			classTypeClass = Class.forName(getParentClassType(wtTypes[0]));
			
			objectTypeClass = classTypeClass;
			// The array is sized by the number of names requested, while the loop fills one slot
			// for each definition returned.
			classTypeId = new long[allWTTypes.length];
			
			for(int i=0;i<wtTypes.length; i++)
			{
				classTypeId[i] = wtTypes[i].getPersistInfo().getObjectIdentifier().getId();
			}
		}
		// The containers are resolved again here, separately from the list built during
		// preValidate.
		containerOIDsList = getContainerList();
		
		// The comparison is exact and case-sensitive.
		if(sourceLCName.equals(targetLCName))
		{
			sameSourceTarget = true;
		}
		else
		{
			sameSourceTarget = false;
		}
		
	}
	
	/**
	 * Walks up the type definition hierarchy to the topmost resolvable parent.
	 * @param typeDef type definition to start from
	 * @return logical identifier of the topmost parent type definition
	 * @throws Exception
	 */
	private String getParentClassType(WTTypeDefinition typeDef) throws Exception
	{
		WTTypeDefinition wtTypeDefinition2 = null;
		WTTypeDefinition wtTypeDefinition = typeDef;
		
		// Stops at a definition that has no parent reference, or at one whose parent reference
		// resolves to null.
		while(wtTypeDefinition.getParentReference() != null)
		{
			wtTypeDefinition2 = (WTTypeDefinition)wtTypeDefinition.getParentReference().getObject();
			if(wtTypeDefinition2 == null)
			{
				break;
			}
			else
			{
				wtTypeDefinition = wtTypeDefinition2;
			}
		}
		
		// The caller passes this identifier to Class.forName, so the root definition must carry a
		// class name.
		return wtTypeDefinition.getLogicalIdentifier();
	}
	
	
	/******************************************************************************************************************
	 * Public method that performs an LC Reassign operation.
	 * @throws Exception
	 *****************************************************************************************************************/
	public final boolean doAction() throws Exception
	{
		// Logging starts before validation so that the input parameters and validation messages
		// are captured.
		logger.startLogging(this.getPropertyValue("mode"));
		if(!this.preValidate())
		{
			// Logging is stopped explicitly here because this path lies outside the try/finally.
			logger.stopLogging();
			return false;
		}
		else
		{
			try{
				// initAttributes must run before execute because subclasses rely on the fields it
				// sets. The finally stops logging even if either call throws.
				this.initAttributes();
				execute();
			}finally{
				logger.stopLogging();
			}
			// Returns true whenever validation passed, whatever execute returned.
			return true;
		}
	}
	
	/******************************************************************************************************************
	 * Implemented in child classes.
	 * @throws Exception
	 *****************************************************************************************************************/
	public boolean execute() throws Exception
	{
		// The base version does no work; subclasses supply the reassign or report logic.
		return false;
	}
	
	/******************************************************************************************************************
	 * Prints the source and target lifecycle statistic report. This method is used by both the report and reassign
	 * utilities.
	 * @param container Reference of the container.
	 * @throws Exception
	 *****************************************************************************************************************/
	protected void printPreLCReassignReport(WTContainerRef container) throws Exception
	{
		// Delegates with print set to true, so the full report is logged and the totals are
		// updated.
		printPreLCReassignReport(container, true);
	}
	
	protected void printPreLCReassignReport(WTContainerRef container, boolean print) throws Exception
	{
	    // With print false the method only reads the container name; it logs nothing and leaves
	    // the totals unchanged.
	    String containerName = container.getName();
		// Print Basic Header
	    if(print)
	    {
			logger.output("************* Pre-LC Reassign Report for : " + containerName + " *************");
			logger.output("Container oid = " + container);
			logger.output("Container Name = " + containerName);
			logger.output("");
	    }
		
		// Report basics for the source lifecycle
	    int count = 0;
	    QueryResult qr;
	    LCReassignDBHelper dbHelper = new LCReassignDBHelper();
	    QuerySpec sourceLC;
	    QuerySpec targetLC;
		int totalObjCount = 0;
	    if(print)
	    {
		    // Each count uses the same loop. The first call, with qr null, opens a paging session.
		    // Later calls fetch from the running count as offset. With a batch size of 1000 and
		    // 2500 matches, count goes 1000, 2000, 2500, and then the loop stops.
		    sourceLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, sourceLCName, LCReassignDBHelper.LC_ALL, subClass, classTypeId, includeSubType);
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(sourceLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    logger.output("Total Objects count in Source Lifecycle \"" + sourceLCName + "\" lifecycle: " + count);
		    
		    sourceLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, sourceLCName, LCReassignDBHelper.LC_ADV, subClass, classTypeId, includeSubType);
		    // count and qr are reset before each new query so the next loop opens a fresh paging
		    // session and starts at offset 0.
		    count = 0;
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(sourceLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    logger.output("Objects in Source Lifecycle \"" + sourceLCName + "\" using Iterations of Advanced type: " + count);
		    
		    sourceLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, sourceLCName, LCReassignDBHelper.LC_BASIC, subClass, classTypeId, includeSubType);
		    count = 0;
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(sourceLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    logger.output("Objects in Source Lifecycle \"" + sourceLCName + "\" using Iterations of Basic type: " + count);
		    
		    logger.output("");
		    
			// Report basics for the target lifecycle
		    targetLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, targetLCName, LCReassignDBHelper.LC_ALL, subClass, classTypeId, includeSubType);
		    count = 0;
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(targetLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    logger.output("Total Objects count in Target Lifecycle \"" + targetLCName + "\" lifecycle: " + count);
		    
		    targetLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, targetLCName, LCReassignDBHelper.LC_ADV, subClass, classTypeId, includeSubType);
		    count = 0;
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(targetLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    logger.output("Objects in Target Lifecycle \"" + targetLCName + "\" using Iterations of Advanced type: " + count);
		    
		    targetLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, targetLCName, LCReassignDBHelper.LC_BASIC, subClass, classTypeId, includeSubType);
		    count = 0;
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(targetLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    logger.output("Objects in Target Lifecycle \"" + targetLCName + "\" using Iterations of Basic type: " + count);
		    
		    logger.output("");
	    
			// Latest iteration check
			sourceLC = LCReassignDBHelper.findContainerLCManagedObjects(objectTypeClass, container, sourceLCName, LCReassignDBHelper.LC_ALL, sameSourceTarget, subClass, classTypeId, includeSubType);
			count = 0;
		    qr = null;
		    do{
		    	qr = LCReassignDBHelper.getQueryResultsBatch(sourceLC, qr, count);
		    	count += qr.size();
		    }while(LCReassignDBHelper.queryResultBatchHasMoreElems(qr));
		    totalObjCount = count;
			logger.output("Objects in Source Lifecycle \"" + sourceLCName + "\" eligible for reassignment: " + totalObjCount);
			// The eligible count is added to both totals and never reset here, so repeated calls
			// for several containers add together.
			totalReassignEligibleObjCount += totalObjCount;
			totalReassignEligibleObjCountForReport += totalObjCount;
			logger.output("****************************************************************************\n");
	    }
	}
	
	/******************************************************************************************************************
	 * Validates if the necessary information is provided to run the utility.
	 * Information acquired from the properties (properties) file is validated.
	 * @return boolean indicating whether pre-validation is successful.
	 * @throws Exception
	 *****************************************************************************************************************/
	private boolean preValidate() throws Exception
	{
		boolean success = false;
		// Parameters are printed first so they appear in the log even when a check fails.
		this.printInputParameters();
		LCReassignValidator validator = new LCReassignValidator(this.logger);
		//check for valid mode
		success = validator.validateMode(this.getPropertyValue("mode"));
		if(!success)
		{
			return success;
		}
		
		//check for valid container oids
		List<WTContainerRef> cl = getContainerList();
		// An empty list ends the run. This happens when the property is blank or when every OID
		// failed to resolve.
		if(cl != null && cl.size() <= 0)
		{
			logger.output("The container oids provided are incorrect(s). Existing from utility.");
			success = false;
			return success;
		}
		
		//check for valid source lifecycle
		success = validator.validateSourceLC(this.getPropertyValue("sourceLC"), cl);
		if(!success)
		{
			return success;
		}

		//check for valid target lifecycle
		success = validator.validateTargetLC(this.getPropertyValue("targetLC"), cl);
		if(!success)
		{
			return success;
		}
		
	    //check for valid object type
		success = validator.validateObjectType(this.getPropertyValue("objectType"));
		if(!success)
		{
			return success;
		}
		
	    //check for valid runtime
		success = validator.validateRunTime(this.getPropertyValue("runTime"));
		if(!success)
		{
			return success;
		}
		
	    //check for valid preserve state
		success = validator.validatePreserveState(this.getPropertyValue("preserveState"));
		if(!success)
		{
			return success;
		}
		
	    //check for valid cleanup
		success = validator.validateCleanup(this.getPropertyValue("cleanup"));
		if(!success)
		{
			return success;
		}
		
		success = validator.validateReassignObjectHavingProcessesStatus(this.getPropertyValue("reassignObjectHavingProcessesStatus"));
		if(!success)
		{
			return success;
		}
		
		// Both values go to one check because the target state and the same-as-target flag are
		// validated together.
		success = validator.validateTargetState(this.getPropertyValue("reassignObjectWhenCurrentStateSameAsTarget"), this.getPropertyValue("reassignObjectToTargetState"));
		if(!success)
		{
			return success;
		}
		
		success = validator.validateIntermediateReportInterval(this.getPropertyValue("intermediateReportInterval"));
		if(!success)
		{
			return success;
		}
		
		// Reached only when every check has passed.
		return success;
	}
	
	/******************************************************************************************************************
	 * Create a list of container OIDs using the container oids provided by the user.
	 * @return List of WTContainerRef objects.
	 * @throws Exception
	 *****************************************************************************************************************/
	private List<WTContainerRef> getContainerList() throws Exception
	{
		//separate out the containers from the containerOIDs string
		List<String> containerOIDs = new ArrayList<String>();
		String containerString = this.getPropertyValue("containerOIDs");
		if(containerString != null)
		{
			// Splits on commas and trims each token. StringTokenizer skips empty segments such as
			// the middle of "a,,b", and duplicate OIDs are kept.
			StringTokenizer st = new StringTokenizer(containerString,",");
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				if(token != null)
				{
					containerOIDs.add(token.trim());
				}
			}
		}
		
		//create a container list of WTContainerRef objects
			List<WTContainerRef> containerList = new ArrayList<WTContainerRef>();
			for(int i=0;i<containerOIDs.size();i++)
			{
				String containerOid = containerOIDs.get(i);
				WTContainerRef containerRef = null;
				try{
					
					ReferenceFactory rf = new ReferenceFactory();
					// Each OID is resolved to its persisted object before its kind is examined.
					WTReference reference = rf.getReference(containerOid);
					Persistable pers = reference.getObject();
					
					if(pers != null && pers instanceof WTContainer)
					{
	
						WTContainer container = (WTContainer) pers;
						// A WTContainer of any other kind leaves containerRef null and is dropped
						// without a message.
						if( (container instanceof PDMLinkProduct) 
								|| (container instanceof WTLibrary) 
							    || (container instanceof Project2))
						{
							// The reference is rebuilt from a path. For example, organization Org1
							// and product P1 give
							// /wt.inf.container.OrgContainer=Org1/wt.pdmlink.PDMLinkProduct=P1.
							containerRef = WTContainerHelper.service.getByPath("/wt.inf.container.OrgContainer="+container.getOrganizationName()+"/"+container.getClass().getName()+"="+container.getName());
						}
						else if( container instanceof OrgContainer)
						{
							// An organization container is resolved by a path that has only the
							// organization segment.
							containerRef = WTContainerHelper.service.getByPath("/wt.inf.container.OrgContainer="+container.getOrganizationName());
						}
						else if(container instanceof ExchangeContainer)
						{
							// The exchange container is looked up directly instead of by path.
							containerRef = WTContainerHelper.getExchangeRef();
						}
					}
					else
					{
						// Covers OIDs that resolve to null or to a non-container object.
						logger.output("Provided containerOid " + containerOid + " is not type of container. " + "Skipping this container.");
					}
				}catch(Exception e)
				{
					// A failed lookup is logged and skipped so that one bad OID does not stop the
					// rest.
					try {
						logger.output("Provided containerOid " + containerOid + " is wrong. Skipping this container.");
					} catch (Exception e1) {
						logger.output("ERROR MESSAGE: " + e1.getMessage());
						if(detailedLogging){
							e1.printStackTrace();
						}
					}
				}
				// Only resolved references are kept, so the result may be shorter than the number
				// of OIDs given.
				if(containerRef != null)
				{
					containerList.add(containerRef);
				}
			}
			return containerList;
	}
	
	
	/******************************************************************************************************************
	 * Prints the value of input parameters provided in the properties file.
	 * @throws Exception
	 *****************************************************************************************************************/
	private void printInputParameters() throws Exception
	{
		logger.output("********************** INPUT PARAMETERS **********************");
		logger.output("Utility run mode (mode) = " + this.getPropertyValue("mode"));
		logger.output("Container OIDs (containerOIDs) = " + this.getPropertyValue("containerOIDs")); 
		logger.output("Object Type (objectType) = " + this.getPropertyValue("objectType")); 
		logger.output("Source LC Name (sourceLC) = " + this.getPropertyValue("sourceLC"));
		logger.output("Target LC Name (targetLC) = " + this.getPropertyValue("targetLC"));
		logger.output("Run Utility for (runTime) = " + this.getPropertyValue("runTime"));
		logger.output("Preserve Original LC State (preserveState) = " + this.getPropertyValue("preserveState"));
		logger.output("Do cleanup (cleanup) = " + this.getPropertyValue("cleanup"));
		logger.output("Reassign Object Having Processes Status (reassignObjectHavingProcessesStatus) = " + this.getPropertyValue("reassignObjectHavingProcessesStatus")); 
		logger.output("Reassign Object To Target State (reassignObjectToTargetState) = " + this.getPropertyValue("reassignObjectToTargetState"));
		logger.output("Reassign Object When Current State Same As Target State (reassignObjectWhenCurrentStateSameAsTarget) = " + this.getPropertyValue("reassignObjectWhenCurrentStateSameAsTarget"));
		logger.output("Detailed Logging (detailedLogging) = " + this.getPropertyValue("detailedLogging"));
		logger.output("Intermediate/Progress Report Interval (intermediateReportInterval) = " + this.getPropertyValue("intermediateReportInterval"));
		logger.output("Include SubType = " + getPropertyValue("includeSubType"));
		
		logger.output("***************************************************************\n");
		
	}
	
	/******************************************************************************************************************
	 * Returns the trimmed value of the property provided by the user in the properties file.
	 * @param name Property name.
	 * @return String value of the property, or an empty string if it is not set.
	 *****************************************************************************************************************/
	protected String getPropertyValue(String name)
	{
		// Never returns null: a missing key gives the empty string. This is why later code tests
		// for "" and why parseBoolean yields false for absent flags.
		String returnValue =  "";
		
        if(props.getProperty(name) != null)
        {
            returnValue = props.getProperty(name).trim();
        }
		return returnValue;
	}
	
}
