/*
 * Static helpers, reachable remotely through RemoteAccess, that find workflow process templates by
 * name and container. They switch templates on or off, build ProcessInfo summaries, move templates
 * between containers, and run import and export through IXBHelper. Name lookups flow from
 * getTemplateMaster to getTemplate, which first queries the given container directly and then
 * falls back to a container lookup with a version condition. The summary builders share
 * getCabinet, the current principal's personal cabinet name, to flag templates stored there.
 * validateAndImportTemplates checks the jar for an xml entry before importing and passes along any
 * checked-out message left in the method context.
 */
package wt.clients.workflow.definer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.LookupSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;

public class Server implements RemoteAccess
{
  /**
   * Bundle used for the duplicate-name error that validateMoveAction throws.
   */
  private static final String    RESOURCE = "wt.clients.workflow.definer.DefinerRB";

	public static final String SERVER_CLASS = "wt.clients.workflow.definer.Server";


    /**
     * Resolves the master by name in the container without the enabled filter. If nothing matches,
     * the null master is passed straight to the service.
     */
    public static void setTemplateEnable(String name, Boolean enable, WTContainerRef ref) throws WTException
    {
      WfProcessTemplateMaster master = (WfProcessTemplateMaster)getTemplateMaster(name, ref);
	  WfDefinerHelper.service.setEnabled(master, enable.booleanValue());
    }
    
    /**
     * Same as above, but also forwards the all flag to the service.
     */
    public static void setTemplateEnable(String name, Boolean enable, WTContainerRef ref, Boolean all) throws WTException
    {
      WfProcessTemplateMaster master = (WfProcessTemplateMaster)getTemplateMaster(name, ref);
	  WfDefinerHelper.service.setEnabled(master, enable.booleanValue(), all.booleanValue());
    }

	/**
	 * The id is the text after the first colon of strPart; "SomeClass:12345" yields 12345. With no
	 * colon, indexOf gives -1 and the whole string is parsed. Non-numeric text throws
	 * NumberFormatException. The last matching row wins, and null means none.
	 */
	public static WfProcessTemplate getTemplate(String strName, String strPart)  throws WTException
	{
    String refString = strPart.substring(strPart.indexOf(":") + 1, strPart.length());
	 	Long refLong = new Long(refString);
		QuerySpec queryspec = new QuerySpec(WfProcessTemplate.class);
		queryspec.appendWhere(byName(strName));
		queryspec.appendAnd();
		queryspec.appendWhere(new SearchCondition(WfProcessTemplate.class,
												  "thePersistInfo.theObjectIdentifier.id",
												  "=",
												  refLong.longValue()));
		QueryResult queryresult = PersistenceHelper.manager.find(queryspec);
		 WfProcessTemplate theTemplate = null;
		 while (queryresult.hasMoreElements())
		 {
	  		theTemplate	= (WfProcessTemplate)queryresult.nextElement();
		 }
		 return theTemplate;
	}

	public static WfProcessTemplate getTemplate(String strName, WTContainerRef ref) throws WTException
	{
        return getTemplate(strName, ref, new Boolean(false));
	}
    
    /**
     * The container-scoped query runs only for a non-null ref and applies no version condition. If
     * it finds a template that the current principal has checked out, and that template is not
     * itself the working copy, the working copy is returned instead. Otherwise it falls back to a
     * version-conditioned container lookup. Neither query sets an order, and the last row returned
     * is kept.
     */
    public static WfProcessTemplate getTemplate(String strName, WTContainerRef ref, Boolean onlyEnabled) throws WTException
    {
		Object obj;
		WfProcessTemplate thePT = null;
		boolean onlyEnab = onlyEnabled.booleanValue();
		if( ref != null ){
			QuerySpec 	qs = new QuerySpec(WfProcessTemplate.class);
			qs.appendWhere(WTContainerHelper.getWhereContainerIs(ref));
			qs.appendAnd();
		    qs.appendWhere(byName(strName));
            if(onlyEnab){
		        qs.appendAnd();
			    qs.appendWhere(byEnabled());
            }
		    QueryResult qr= PersistenceHelper.manager.find(qs);
            while ( qr.hasMoreElements())
            {
	           obj = qr.nextElement();
              thePT = (WfProcessTemplate)obj;
            }
			 
			if(thePT != null){
			 	if ( WorkInProgressHelper.isCheckedOut(thePT,SessionHelper.manager.getPrincipal())&& !WorkInProgressHelper.isWorkingCopy(thePT))
				{
					 thePT  = (WfProcessTemplate)WorkInProgressHelper.service.workingCopyOf(thePT);
				}
				return(thePT);
			}
		}
		
        QuerySpec qs = new QuerySpec(WfProcessTemplate.class);
        qs.appendWhere(byVersion());
        qs.appendAnd();
        qs.appendWhere(byName(strName));
        if(onlyEnab){
		    qs.appendAnd();
		    qs.appendWhere(byEnabled());
        }
		// Disabling first-match-only makes the lookup return every match rather than stopping at
		// the first container. The veto exception from the setter is rethrown as WTException.
		LookupSpec lookupSpec = new LookupSpec(qs, ref);
		try{
		lookupSpec.setFirstMatchOnly(false);
		} catch (WTPropertyVetoException wtpve){
		  throw new WTException(wtpve);
		}
        QueryResult qr = WTContainerHelper.service.lookup(lookupSpec);
        WfProcessTemplate theWfProcessTemplate = null;
        while (qr.hasMoreElements())
        {
            obj = qr.nextElement();
		    theWfProcessTemplate = (WfProcessTemplate)obj;
        }
        
        return theWfProcessTemplate;
   }


	public static WfProcessTemplateMaster getTemplateMaster(String strName, WTContainerRef ref)
		throws WTException
    {
        return getTemplateMaster(strName, ref, new Boolean(false));
    }
    
    /**
     * Returns the master of whatever getTemplate finds, or null when it finds nothing.
     */
    public static WfProcessTemplateMaster getTemplateMaster(String strName, WTContainerRef ref, Boolean onlyEnabled)
		 throws WTException
    {
		WfProcessTemplate workTemplate = getTemplate(strName, ref, onlyEnabled);
    	if (workTemplate == null)
    	{
    		 return  null;
    	}
    	else
    	{
    		return (WfProcessTemplateMaster)workTemplate.getMaster();
    	}
    }

   /**
    * Keys come from getKey, and any later template with the same key replaces the earlier one in
    * the table.
    */
   public static Hashtable getTemplates(WTContainerRef ref) throws WTException
   {
      Hashtable theTemplates = new Hashtable(10);

      String cabinet = getCabinet();

      Enumeration theEnum = WfDefinerHelper.service.getAllTemplates(ref, true);

      WfProcessTemplate theProcess = null;
      while (theEnum.hasMoreElements())
      {
         theProcess = (WfProcessTemplate)theEnum.nextElement();

         ProcessInfo theInfo = getProcessInfo(theProcess, cabinet);

         String theKey = getKey(theInfo.getName(), theInfo.getOrganization());

         theTemplates.put(theKey,theInfo);
      }

      return theTemplates;
   }

   /**
    * Keyed by bare template name, so same-named templates overwrite each other and the last one
    * enumerated is kept.
    */
   public static Hashtable getEnabledTemplates(WTContainerRef ref) throws WTException
   {
      Hashtable theTemplates = new Hashtable(10);

      String cabinet = getCabinet();

      Enumeration theEnum = WfDefinerHelper.service.getEnabledTemplates(ref);

      WfProcessTemplate theProcess = null;
      while (theEnum.hasMoreElements())
      {
         theProcess = (WfProcessTemplate)theEnum.nextElement();

         ProcessInfo theInfo = getProcessInfo(theProcess, cabinet);

         theTemplates.put(theProcess.getName(),theInfo);
      }

      return theTemplates;
   }
   
   /**
    * The where clause goes unchanged to the definer service. Results are keyed by name, with later
    * duplicates replacing earlier ones.
    */
   public static Hashtable getSelectedWfTemplates(String whereClause) 
		 throws WTException
    {
		Hashtable theTemplateList = new Hashtable(10);
		
		String cabinet = getCabinet();
	 	
		Object obj;
		 WfProcessTemplate theTemplate = null;
		
		List listTemplates = WfDefinerHelper.service.getSelectedTemplates(whereClause);
		Iterator iter = listTemplates.iterator();
		
		while(iter.hasNext()){
			 obj = iter.next();
			 theTemplate = (WfProcessTemplate)obj;
            ProcessInfo wfProcessInfo = getProcessInfo(theTemplate, cabinet);
			theTemplateList.put(theTemplate.getName(), wfProcessInfo);
		}	 
		
		return(theTemplateList);	
	}
	
	
	/**
	 * Copies the service's templates, in order, into a new ArrayList without building ProcessInfo
	 * summaries.
	 */
	public static List getSelectedWfTemplateList(String whereClause) 
		 throws WTException
    {
		
		
		 List	listTemplates = WfDefinerHelper.service.getSelectedTemplates(whereClause);
				
		List theTemplateList = new ArrayList();
		
		Object obj;
		WfProcessTemplate theTemplate = null;
		
		Iterator iter = listTemplates.iterator();
		
		while(iter.hasNext()){
			    obj = iter.next();
			    theTemplate = (WfProcessTemplate)obj;
            
				theTemplateList.add(theTemplate);
     }	     	
		
	return(theTemplateList);	
	}
	
	
	public static ProcessInfo getProcessInfo(WfProcessTemplate theProcess)
		throws WTException
	{
		return getProcessInfo(theProcess,getCabinet());
	}

   /**
    * "Review" with "Org1" gives "Review:Org1"; a null or empty organization leaves just "Review".
    */
   public static String getKey(String name, String organization)
   {
      String key = name;

      if ((organization != null) && (organization.length() != 0))
      {
         key += ":" + organization;
      }

      return key;
   }

   /**
    * Builds the summary flags in this order: personal, then checked out, then enabled and
    * in-cabinet. A template counts as personal if it is a working copy or lives in a personal
    * cabinet. Checked out is tested only when it is not personal, so a working copy never reports
    * checked out.
    */
   public static ProcessInfo getProcessInfo(WfProcessTemplate theProcess, String cabinet)
      throws WTException
   {
      Boolean personal = Boolean.FALSE;
      Boolean checkedOut = Boolean.FALSE;
      Boolean inCabinet = Boolean.FALSE;
      Boolean enabled = Boolean.FALSE;
      int majorVersionID = 0;
      String minorVersionID = null;

      boolean isPersonalCabinetEnforced = false;
      Cabinet theCabinet=null;
      try
      {
         // Access checks are off only while the cabinet reference is read. setAccessEnforced
         // returns the previous setting, and the finally block restores it even if the read
         // throws.
         isPersonalCabinetEnforced = SessionServerHelper.manager.setAccessEnforced(false);
         theCabinet =(Cabinet)(theProcess.getCabinetReference().getObject());
      }
      finally
      {
         SessionServerHelper.manager.setAccessEnforced(isPersonalCabinetEnforced);
      }
      boolean isPersonalCabinet = theCabinet.isPersonalCabinet();    
      if ( WorkInProgressHelper.isWorkingCopy(theProcess)||isPersonalCabinet)
      {
         personal = Boolean.TRUE;
      }
      else
      {
         if (WorkInProgressHelper.isCheckedOut(theProcess))
         {
            checkedOut = Boolean.TRUE;
         }
      }

      if (theProcess.isEnabled())
      {
         enabled = Boolean.TRUE;
      }

      String cabinetName = theProcess.getCabinetName();
      // Marks the template as in the caller's cabinet when the two cabinet names are equal.
      if(cabinetName.equals(cabinet))
      {
         inCabinet = Boolean.TRUE;
      }
	 
      // a project template shows the name of the project's parent container
      String containerName = "";
	  WTContainer container = theProcess.getContainer();
	  if (container != null)
	  {
		  // A project template reports its project's parent container name, not the project's own
		  // name.
		  if (container instanceof Project2)
		  {
			  container = container.getContainer();
		  }
		  containerName = container.getName();
	  }
	  
      String objectID = theProcess.getPersistInfo().getObjectIdentifier().toString();
      
      ProcessInfo theInfo = new ProcessInfo(objectID, theProcess.getName(), theProcess.getCategory().getDisplay(), cabinetName, containerName, personal, checkedOut, inCabinet, enabled);

      return theInfo;
   }

    /**
     * Passes every argument through to the import service unchecked, with no jar validation. Each
     * Boolean must be non-null, since booleanValue is called on it.
     */
    public static IXBExpImpStatus importTemplates(WTContainerRef ref,
                                 IXBStreamer processes,
                                 IXBStreamer localEnv,
                                 Boolean importAddrs,
                                 String fileName,
                                 Boolean mapEntryVar,
                                 Boolean mapTrigger,
                                 String whereClause,
                                 IXBStreamer attributes,
                                 IXBStreamer addrs,
                                 Locale locale)
      throws WTException
    {
    IXBExpImpStatus theStatus=null;
     theStatus = IXBHelper.service.doImport(ref, 
                                 processes, 
                                 localEnv, 
                                 importAddrs.booleanValue(), 
                                 fileName,
                                 mapEntryVar.booleanValue(), 
                                 mapTrigger.booleanValue(), 
                                 whereClause, 
                                 attributes, 
                                 addrs, 
                                 locale);
       return theStatus;
 

    }

   
   /**
    * Each Vector element must be a String object id; any other type throws ClassCastException. The
    * ids are copied into the array in Vector order.
    */
   public static IXBExpImpStatus exportObjects(WTContainerRef ref, Vector processes, ObjectExportParameters options) 
   throws WTException
   {


	   String[] objectOIDs = new String[processes.size()];
	   for(int ii = 0; ii < processes.size(); ++ii)
	   {
		   objectOIDs[ii] = (String)processes.elementAt(ii); 
	   }

		return IXBHelper.service.exportObjects(ref, objectOIDs, options);
	}

   
   /**
    * Name of the current session principal's personal cabinet, compared against each template's
    * cabinet name in getProcessInfo.
    */
   private static String getCabinet() throws WTException
   {
      WTPrincipal principal = SessionHelper.manager.getPrincipal();

      return FolderHelper.service.getPersonalCabinet(principal).getName();
   }

   /**
    * Resolves the principal's organization and then that organization's org container.
    */
   private static OrgContainer getOrganization(WTPrincipal principal) throws WTException
   {
      WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(principal);

	  return WTContainerHelper.service.getOrgContainer(organization);
   }

   private static SearchCondition byVersion() throws WTException
   {
      SearchCondition newCondition=VersionControlHelper.getSearchCondition(WfProcessTemplate.class, true);
	  return newCondition;
   }

    /**
     * Matches on the master's name, so every iteration that shares that master passes this
     * condition.
     */
    private static SearchCondition byName(String strName) throws WTException
    {
    	return new SearchCondition(WfProcessTemplate.class, "master>name", "=", strName);
    }

	/**
	 * Tests the enabled flag stored on the master, not on the individual template.
	 */
	private static SearchCondition byEnabled() throws WTException
        {
        	return new SearchCondition(WfProcessTemplate.class, "master>enabled", "TRUE");
        }

	/**
	 * The template is refreshed before validating so the name check and the folder change work on
	 * its current persisted state. It is then moved into the target container's system cabinet.
	 * The catch block rethrows the same exception unchanged.
	 */
	public static void setWFTemplateContainer(WTContainerRef pContainer, WfProcessTemplate wfTemplate) throws NotAuthorizedException, WTException{
	
	WfProcessTemplate refWfTemplate = (WfProcessTemplate)PersistenceHelper.manager.refresh(wfTemplate);
	
	try{
		validateMoveAction(refWfTemplate,pContainer);
		Cabinet folder = WTContainerServerHelper.getSystemCabinetReadOnly( pContainer.getContainer());
		FolderHelper.service.changeFolder(refWfTemplate,folder);
		}catch(WTException e)
		{
			throw e;
		}
	}
	
	/**
	 * Scans every template the service returns for the target container. It throws the error keyed
	 * "380" when one with the same name belongs to exactly that container, and the reference
	 * comparison skips templates returned from other containers.
	 */
	public static void validateMoveAction(WfProcessTemplate wfTemplate, WTContainerRef pContainer) throws WTException{
	String templateName = wfTemplate.getName();
	Enumeration templates = WfDefinerHelper.service.getAllTemplates(pContainer, true).getEnumeration();
	
	while (templates.hasMoreElements()) {
		WfProcessTemplate theTemplate = (WfProcessTemplate)templates.nextElement();
	    if((theTemplate.getContainerReference().equals(pContainer)) && (templateName.equals(theTemplate.getName()))
	    ){
	    	throw new WTException(RESOURCE,"380",null);
	    	}
	}
}

    /**
     * The import runs only when localEnv's jar holds at least one .xml entry; otherwise a
     * localized WTException is thrown. After import, any checked-out message stored in the method
     * context is attached to the returned status.
     */
    public static  IXBExpImpStatus  validateAndImportTemplates(WTContainerRef ref,
                                 IXBStreamer processes,
                                 IXBStreamer localEnv,
                                 Boolean importAddrs,
                                 String fileName,
                                 Boolean mapEntryVar,
                                 Boolean mapTrigger,
                                 String whereClause,
                                 IXBStreamer attributes,
                                 IXBStreamer addrs,
                                 Locale locale)
      throws WTException
    {
    WTMessage checkedOutMsg = null;
    IXBExpImpStatus theStatus=null;
    boolean fileFound = false;
    fileFound=validateFile(localEnv);
    if(fileFound){
       theStatus=IXBHelper.service.doImport( ref, 
                                 processes, 
                                 localEnv, 
                                 importAddrs.booleanValue(), 
                                 fileName,
                                 mapEntryVar.booleanValue(), 
                                 mapTrigger.booleanValue(), 
                                 whereClause, 
                                 attributes, 
                                 addrs, 
                                 locale);
       checkedOutMsg=(WTMessage)MethodContext.getContext().get("checkedOutMsgValue");
       if(checkedOutMsg != null){
        	theStatus.addDetailedStatus("checkedOutMsgValue", checkedOutMsg);
        	// Removing the entry keeps a stale message from being attached to a later import in
        	// the same method context.
        	MethodContext.getContext().remove("checkedOutMsgValue");
          }
			
    }else {
		theStatus = new IXBExpImpStatus();
		theStatus.setOutcome(false);
		throw new WTException(WTMessage.getLocalizedMessage("wt.clients.workflow.definer.DefinerRB", DefinerRB.JAR_FILE_DOES_NOT_CONTAINS_XML));
    }
       return theStatus;
 

    }
    
    /**
     * An entry's extension is the text after its last dot, compared without regard to case.
     * "process.XML" gives "XML" and matches. "README", with no dot, gives the whole name and does
     * not match. An empty jar returns false. An IOException is printed and rethrown as a
     * WTException with the localized jar I/O error text.
     */
    private static boolean validateFile(IXBStreamer jarStreamer)throws WTException
    {
    	boolean fileType=false;
    	try{
    		java.io.File iXBJarfile = jarStreamer.getFile();
    		IXBJarReader jarReader  = new IXBJarReader(iXBJarfile);
    		String[] fileNamesInJar = jarReader.getFileNames();
    		for(int i =0;i < fileNamesInJar.length; i++){
    			String eachFileName = fileNamesInJar[i];
    			String fileExt = eachFileName.substring(eachFileName.lastIndexOf(".") + 1,eachFileName.length());
    			if(new String("xml").equalsIgnoreCase(fileExt)){
    				fileType = true;
    			}
    		}
    		return fileType;
    	}catch(IOException ie){
    		ie.printStackTrace();
    		throw new WTException(WTMessage.getLocalizedMessage("wt.clients.workflow.definer.DefinerRB",DefinerRB.JAR_FILE_IO_ERROR));
    	}
    	
    }
    

}
