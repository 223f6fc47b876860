/*
 * Runs object export and import on the server. Each request becomes an ObjectExportParameters or
 * ObjectImportParameters, an application handler is chosen, and an Exporter or Importer is built
 * around it. The work runs inside a Transaction, and an IXBExpImpStatus comes back with outcome,
 * counts, messages and a streamer to the jar. Exports write one jar, or one inner jar per
 * generator packed into an outer jar whose manifest marks it; imports read that marker to pick the
 * matching path. Scratch files live under IXB_TEMP_DIRECTORY, named from one shared Random inside
 * synchronized methods.
 */
package wt.ixb.clientAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.profile.ProfilePoint;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.facade.ixb.verification.VerificationDataCollectorFactory;
import wt.facade.ixb.verification.VerificationReport;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.objectset.ObjectSetFilter;
import wt.ixb.objectset.ObjectSetGenerator;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.objectset.WTHashSet;
import wt.ixb.objectset.handlers.navigator.GeneralNavigator;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.ApplicationHandlerFactory;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforapps.contextData.ExportContextData;
import wt.ixb.publicforapps.contextData.FederationContextType;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.ixb.publicforhandlers.ClassExporter;
import wt.ixb.publicforhandlers.IXLogger;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.serveraccess.IXBSvrService;
import wt.ixb.serveraccess.IXBSvrStreamer;
import wt.ixb.util.ActorHelper;
import wt.ixb.util.IXBConflictException;
import wt.ixb.util.IXBMultiTrasanctionExceptionHolder;
import wt.ixb.verification.XmlVerificationDataProcessor;
import wt.method.AuthenticationException;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.recent.RecentlyVisitedHelper;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.ufid.FederatableServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Serves both the client-facing IXBService and the server-side IXBSvrService contracts. The static
 * helpers reach the registered instance through retriveService, so the Random field and the
 * synchronized name generators are shared by every caller of that instance.
 */
public class StandardIXBService extends StandardManager implements IXBService, IXBSvrService, Serializable
{
    public String getConceptualClassname() {
        return StandardIXBService.CLASSNAME;
    }
    
    /**
     * Factory for the service framework: initialize() from StandardManager must run on the new
     * instance before it is used, so a bare constructor call is not enough.
     */
    public static StandardIXBService newStandardIXBService() throws WTException
    {
        StandardIXBService instance = new StandardIXBService();
        instance.initialize();
    	return instance;
    }
    
    protected void performStartupProcess() throws ManagerException
    {
        super.performStartupProcess();
    }
	
	/**
	 * Drawn from only by getUniqueLogFileName, getUniqueFileNameToSave and
	 * getUniqueDirectoryNameToSave, which are synchronized on this instance, so their draws never
	 * interleave.
	 */
	private Random randomNumGenerator = new Random();
    private static final String CLASSNAME = StandardIXBService.class.getName();
    private static final String PREVIEW_LOG = "PreviewLog";
    private static String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
    /**
     * Set once by the static block to the wt.temp property plus "IXBExpImp", possibly with a
     * numeric suffix; getUniqueLogFileName also fills it if it is still null. Every export and
     * import scratch file is placed below it.
     */
    private static String IXB_TEMP_DIRECTORY = null;
    private static final String UPGRADE_ENABLED = "com.ptc.windchill.ixupgrade.upgradeEnabled";
    private static boolean bUpgradeEnabled;
    
    static
    {
    	// Any Throwable raised while reading the properties or creating the directory is printed
    	// and rethrown as ExceptionInInitializerError, so the class fails to load instead of
    	// running without a scratch directory.
    	try{
    		WTProperties localProperties = WTProperties.getLocalProperties();
    		
    		bUpgradeEnabled = localProperties.getProperty(UPGRADE_ENABLED, false);
    		
    		String logicalTempDir = localProperties.getProperty("wt.temp");

    		IXB_TEMP_DIRECTORY = logicalTempDir  + File.separator + "IXBExpImp";
        int index=0;
        File dirForCheck = new File(IXB_TEMP_DIRECTORY);
        
		    // a plain file with the same name exists: pick a suffixed directory name instead
		    while (dirForCheck.exists() && !dirForCheck.isDirectory()){
		    // Example: if base "IXBExpImp" is a plain file the next try is "IXBExpImp_1"; if that
		    // is also a file the next is "IXBExpImp_1_2", because each suffix is appended to the
		    // name already suffixed.
		    IXB_TEMP_DIRECTORY = IXB_TEMP_DIRECTORY + "_" +(++index);
		    dirForCheck = new File(IXB_TEMP_DIRECTORY);
		   }
        
         // The directory is made eagerly at class load; getUniqueFileNameToSave makes it again if
         // it has been removed since.
         if(!dirForCheck.exists()){
            dirForCheck.mkdirs();
        }
    		
    	}
    catch(Throwable ex)
    {
    	System.err.println(StandardIXBService.CLASSNAME + ": Error in initializing StandardIXBService");
      ex.printStackTrace(System.err);
      throw new ExceptionInInitializerError(ex);
    }
    }
    
    
    
	
	/**
	 * Static entry for callers without an instance: it fetches the registered service and asks it
	 * for a new unique .expimp file. Lookup and I/O failures are logged and null is returned, so
	 * callers must handle null.
	 */
	public static File getSaveFileOnServer()
	{
		try
		{
			return retriveService().getUniqueFileNameToSave();
		}
		catch (WTException e) 
		{
			PP("getSaveFileOnServer Exception:" + e.toString());
		}
		catch(java.io.IOException e)
		{
			PP("getSaveFileOnServer Exception:" + e.toString());
		}
		return null;
	}

	/**
	 * Reflectively calls a public static method named serverMethod that takes one Vector, passing
	 * vAllParam. Only an AuthenticationException thrown by the target escapes; every other
	 * failure, including an unknown class or method, is logged and the call returns normally.
	 */
	public void testOnServer(String serverClass, String serverMethod, Vector vAllParam)  throws WTException
	{
		try{
			Class cls = Class.forName(serverClass);
			Class[] paramListType = {Vector.class};
			Method method = cls.getMethod(serverMethod, paramListType);

			Object[] allParam = {vAllParam};
			method.invoke(null, allParam);
		}
		catch (Exception e)
		{
			if (e instanceof InvocationTargetException )
			{
				// The invoked method's own exception arrives wrapped in InvocationTargetException;
				// unwrapping it is what lets an AuthenticationException be recognised and
				// rethrown.
				Throwable T = ((InvocationTargetException)e).getTargetException ();
				if ( T instanceof  AuthenticationException ) throw (AuthenticationException)T ;
				LogHelper.devExc(e, "Exception in testOnServer");
			}
			else
			{
				LogHelper.devExc(e, "Exception in testOnServer");
			}
		}
	}

	public IXBHandlerDescription[] getGeneratorList(boolean useLocalizedNames, Locale currLocale) throws WTException
	{
        // put the locale into the SessionContext
        SessionContext sc = SessionContext.getContext();
        // The locale is stored under "wt.ixb.locale-" plus the session id, the same key that
        // findNavigatorTopObjectsBySearchSpec and doImportImplSingleJar write, so handler code in
        // this session can read it later.
        sc.put("wt.ixb.locale-"+sc.getSessionId(), currLocale );
        
        
        
		try
        {
			Vector  vGeneratorList= new Vector();
			Vector vGenerators   = ObjectSetHelper.getListOfObjectSetGenerators(useLocalizedNames);
			
			for (int i=0,s=vGenerators.size(); i<s;i++)
			{
				ObjectSetGenerator generator   = ObjectSetHelper.newObjectSetGenerator((String)vGenerators.elementAt(i));
				IXBHandlerDescription  hnDescr = IXBHandlerDescription.newGeneratorDesc(generator.getId(), generator.getLocalizedName(currLocale), generator.getAppletClassName(), currLocale);
                
                PP("getGeneratorList hndDescr=<"+  hnDescr+">");

				// Vector.contains compares with equals, so a generator id that yields an equal
				// description twice appears once, at its first position.
				if (vGeneratorList.contains(hnDescr)==false) vGeneratorList.addElement(hnDescr);
			}

			IXBHandlerDescription  sDesc[] = new IXBHandlerDescription[vGeneratorList.size()];
			for (int i=0; i<sDesc.length;i++) sDesc[i]=(IXBHandlerDescription)vGeneratorList.elementAt(i);

			return sDesc;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getGeneratorList");
        }
        return null;
	}

	/**
	 * Builds one description per filter id, index for index, without the de-duplication
	 * getGeneratorList does; any failure is logged and null is returned instead of an array.
	 */
	public IXBHandlerDescription[] getFilterList(boolean useLocalizedNames, Locale currLocale) throws WTException
	{
        
  		 PP( "getFilterList started");

        try
        {
			Vector  vFilterList   = ObjectSetHelper.getListOfObjectSetFilters(useLocalizedNames);
			IXBHandlerDescription[] sDesc    = new IXBHandlerDescription[vFilterList.size()]; 
            
			for (int i=0; i<vFilterList.size();i++)
			{
				 ObjectSetFilter eosf = ObjectSetHelper.newObjectSetFilter((String)vFilterList.elementAt(i));
                 sDesc[i] = IXBHandlerDescription.newFilterDesc(eosf.getId(), eosf.getLocalizedName(currLocale), eosf.getAppletClassName(), currLocale);
			}
			return sDesc;
		}
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getFilterList");
        }

        return null;
	}
    
    
	/** 
     *  Implementation of singature for Intrenational version, 
     *  when specific locale must be presented explicitly
     */ 
    public Vector getListOfObjectSetHandlerIds(String aHandlerClassName, Locale currentLocale) throws WTException
	{
        // Passes false for includeInactive, so only active handlers are listed.
        return getListOfObjectSetHandlerIds(aHandlerClassName, currentLocale, false);
    }
        
	/** 
     *  Returns list of handlers. Handlers contains info about coresponding handler, 
     *  and about function of handler:
     *  used in default query, or in not default, or not used
     **/ 
    public Vector getListOfObjectSetHandlerIds(String aHandlerClassName, Locale currentLocale, boolean includeInactive) throws WTException
	{
        // Each raw entry must read "<id>(display)<flag>": the id picks the generator and the flag
        // becomes the description's display setting. Example: "myNav(display) true" gives id
        // "myNav" and display true. Duplicate descriptions are dropped; any malformed entry aborts
        // the whole list, which the catch turns into a logged null.
        try
        {
            Vector vAllDescr = new Vector(); 

			Vector vAllId = ObjectSetHelper.getListOfObjectSetHandlerIds(aHandlerClassName, includeInactive);

			for (int  i=0, s=vAllId.size();  i< s; i++)
			{
                String strIdVsDisplaySign = (String)vAllId.elementAt(i);
                String DISPLAY_STR = "(display)";
                int    displayInd = strIdVsDisplaySign.indexOf( DISPLAY_STR );
                // Requiring an index above zero also rejects an entry that starts with the marker,
                // since that would leave an empty id.
                if (displayInd <= 0) throw new WTException("getListOfObjectSetHandlerIds - Wrong string format. It must be <id>" +DISPLAY_STR+"<display> ");
                String strId      = strIdVsDisplaySign.substring(0, displayInd);
                String strDisplay = strIdVsDisplaySign.substring(displayInd+ DISPLAY_STR.length()).trim();

          		 ObjectSetGenerator eosg  = ObjectSetHelper.newObjectSetGenerator(strId);
                 IXBHandlerDescription  genDescr = IXBHandlerDescription.newGeneratorDesc(eosg.getId(), eosg.getLocalizedName(currentLocale), eosg.getAppletClassName(), currentLocale);

                 // Boolean(String) is true only for "true" in any letter case; any other text,
                 // including an empty flag, gives false.
                 genDescr.setDisplay( new Boolean(strDisplay) );

				if (vAllDescr.contains(genDescr)==false)
                    vAllDescr.addElement(genDescr);

			}

			return vAllDescr;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getGeneratorList");
        }

        return null;
    }
	

	/**
	 * Builds a fresh generator, loads it from the serialized parameter string and asks it for its
	 * localized description; nothing is cached, so each call parses again. Errors are logged with
	 * the id and parameters, and null is returned.
	 */
	public String getLocalizedDescrForInitedGenerator(String strGeneratorID, String objectNavigator_Description_data) throws WTException
	{
        PP( "getLocalizedDescrForInitedGenerator started");
        try
        {
			ObjectSetGenerator ObjectSetGenerator = ObjectSetHelper.newObjectSetGenerator(strGeneratorID);
			ObjectSetGenerator.setParametersAsString(objectNavigator_Description_data);
			String strDesc = ObjectSetGenerator.getLocalizedDescription();
			
            PP( "getLocalizedDescrForInitedGenerator finished res=<"+strDesc+">");
			return strDesc;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getLocalizedDescrForInitedGenerator id="+strGeneratorID+", initParams="+objectNavigator_Description_data+'.');
        }

        return null;
	}
    
    
	/**
	 * Same contract as getLocalizedDescrForInitedGenerator, applied to a filter.
	 */
	public String getLocalizedDescrForInitedFilter(String strFilterID, String objectFilter_Description_data) throws WTException
	{
        PP( "getLocalizedDescrForInitedFilter started");

        try
        {
            ObjectSetFilter eosf = ObjectSetHelper.newObjectSetFilter(strFilterID);
            eosf.setParametersAsString(objectFilter_Description_data);
            String strDesc = eosf.getLocalizedDescription();
        
            PP( "getLocalizedDescrForInitedFilter finished res=<"+strDesc+">");
            return strDesc;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getLocalizedDescrForInitedFilter id="+strFilterID+", initParams="+objectFilter_Description_data+'.');
        }
        return null;
    }
    
	public Object getExportHandler(String aClassName) throws WTException
	{
		return getExportHandler(aClassName, IxbHelper.STANDARD_DTD);
	}
    
	/**
	 * Returns the exporter's class name rather than the exporter, so the answer can travel to a
	 * client. Null means no exporter is registered for that class and DTD under the "default" key;
	 * preview and navigateAndPreview use this to leave unexportable objects out of the list.
	 */
	public Object getExportHandler(String aClassName, String dtd) throws WTException
	{
		IxbHandlersManager ixbHandlersManager = new IxbHandlersManager();
		ClassExporter localExp = ixbHandlersManager.getClassExporter(aClassName, dtd, "default");
		if(localExp!=null){
			return localExp.getClass().getName();
		
		}
		else return null;
	}

	public Vector getListOfExportActors(Locale currLocale) throws WTException
	{
        // Passes true, so disabled actors are included.
        return ActorHelper.getListOfExportActors(true, currLocale);
    }

	public Vector getListOfExportActors(boolean bIncludeDisabled, Locale currLocale) throws WTException
	{
        return ActorHelper.getListOfExportActors(bIncludeDisabled, currLocale);
    }

	public String getObjectDisplayId(Persistable objectId, Locale currLocale) throws WTException
	{
		String objDisplayId = IxbHndHelper.getDisplayIdentityForIxb(objectId, currLocale);
		
		PP("getObjectDisplayIdByObjectId : " + objDisplayId);
		return objDisplayId;
	}
	

	/**
	 * Index 0 of the result is the localized top-level object type and indices 1..n are the
	 * localized key names in navigator order; two keys give an array of length 3. An id that is
	 * not a GeneralNavigator fails the cast, which, like any error, is logged and yields null.
	 */
	public String[] getNavigatorTopObjectsSearchSpec(String navigatorID, Locale currLocale) throws WTException
	{
        try
        {
			GeneralNavigator navigator = (GeneralNavigator)ObjectSetHelper.newObjectSetGenerator(navigatorID);

			String strTopLevelObjectType = navigator.getTopLevelObjectSearchInfo_LocalazedDescription(currLocale);
			Vector vNames2Search = navigator.getTopLevelObjectSearchInfo_KeyLocalazedNames(currLocale);

			String sNames[] = new String[1+vNames2Search.size()];
			sNames[0]= strTopLevelObjectType;
			for (int i=0, isize=vNames2Search.size(); i< isize; i++)
			{
				 sNames[i+1]= (String)vNames2Search.elementAt(i);
			}

            PP( "                getNavigatorTopObjectsSearchSpec finished");
            return sNames;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getNavigatorTopObjectsSearchSpec navId="+navigatorID+'.');
        }

        return null;
	}

	/**
	 * Resolves TopLevelObjectID to its persistable, sets it as the navigator's top object and
	 * returns the navigator's parameters in the string form that setParametersAsString reads back;
	 * errors are logged and null is returned.
	 */
	public String getNavigatorParamString(String navigatorID, String TopLevelObjectID) throws WTException
	{
        PP( "----------- getNavigatorParamString started navId=<"+navigatorID+">, topLevelObId=<"+TopLevelObjectID+">");
        
        try
        {
			GeneralNavigator navigator = (GeneralNavigator)ObjectSetHelper.newObjectSetGenerator(navigatorID);
			navigator.setTopLevelObject(IxbHndHelper.getObjectOfObjId(TopLevelObjectID));

			String strParam = navigator.getParametersAsString();
            
            PP( "     getNavigatorParamString finished res=<"+strParam+">");
			return strParam;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "getNavigatorParamString navId="+navigatorID+", topLevelObId="+TopLevelObjectID+'.');
        }

        return null;
	}

	public IXBObjectInfo[] findNavigatorTopObjectsBySearchSpec(String navigatorID, String[] searchParams) throws WTException
	{
        return findNavigatorTopObjectsBySearchSpec(navigatorID, searchParams, getClassicRef());
    }

	/**
	 * Searches in the given container, replaces working copies by their predecessors, skips
	 * objects in personal cabinets and removes duplicates with equals. Each survivor becomes an
	 * IXBObjectInfo built from its id image, the navigator's localized image and getObjectNumber.
	 * Any error is logged and null is returned.
	 */
	public IXBObjectInfo[] findNavigatorTopObjectsBySearchSpec(String navigatorID, String[] searchParams, WTContainerRef ctx) throws WTException
	{
        
        // put the session locale into the SessionContext
        SessionContext sc = SessionContext.getContext();
        // No locale argument exists here, so the session's own locale is stored under the same
        // per-session key getGeneratorList uses.
        sc.put("wt.ixb.locale-"+sc.getSessionId(), SessionHelper.getLocale() );

        PP("findNavigatorTopObjectsBySearchSpec started navId="+navigatorID+"; WTContainerRef="+ctx);

        try
        {
			GeneralNavigator navigator = (GeneralNavigator)ObjectSetHelper.newObjectSetGenerator(navigatorID, ctx);
			Enumeration enu = navigator.findTopLevelObject(searchParams);
			Vector vObjects = new Vector();
			while (enu.hasMoreElements())
            {
				Persistable nextObject = (Persistable)enu.nextElement();
				
                // substitute object by its predecessor 
                // in case it is isWorkingCopy
                    if (nextObject instanceof Workable 
                            && WorkInProgressHelper.isWorkingCopy((Workable)nextObject) 
                            )
                    {
                        PP("  "+ nextObject +" is isWorkingCopy; substitute it by its predecessor ");
                        // The predecessor, not the working copy, then goes through the
                        // personal-cabinet test and the duplicate check, so a working copy and its
                        // predecessor found together end up as one entry.
                        nextObject = (Persistable) VersionControlHelper.service.predecessorOf((Workable)nextObject);
                    }
                
                // skip objects from personal cabinets
                    if (nextObject instanceof CabinetBased
                            && FolderHelper.inPersonalCabinet( (CabinetBased)nextObject)
                            )
                    {
                        PP(nextObject + " is in personal cabinet; skip this object");
                        continue;
                    }
                
                // Uses equals, so an object returned twice by the search, or once directly and
                // once through a working copy, is kept once.
                if (vObjects.contains(nextObject)==false) vObjects.addElement(nextObject);
            }
			int vObjectsSize = vObjects.size();
			IXBObjectInfo top[] = new IXBObjectInfo[vObjectsSize];
			
            // objects are returned in inverted order
            for (int i=0; i<vObjectsSize;i++) 
            {
				Persistable no = (Persistable)vObjects.elementAt(i);
				String strObjectDisplayIdentityForIxb = IxbHndHelper.getObjectIdImage(no);
				String strObjectNumber = getObjectNumber(no);
				String strObjectLocalizedImage = navigator.getTopLevelObjectLocalizedImage(no);
				// The array is filled from its end: objects found in the order A, B, C land at
				// indices 2, 1, 0, so the result reads C, B, A.
				top[vObjectsSize -i-1] = 
                    new IXBObjectInfo(strObjectDisplayIdentityForIxb, strObjectLocalizedImage, strObjectNumber);
			}
            
            return top;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "findNavigatorTopObjectsBySearchSpec navId="+navigatorID+'.');
        }

        return null;
	}
    
    public boolean checkUserConfigSpecExists() throws WTException
	{
        // Returns true unconditionally; no check is made.
        return true;
    }

    
	/**
	 * Same search, substitution, cabinet filtering and de-duplication as
	 * findNavigatorTopObjectsBySearchSpec, but in the navigator's default context, without storing
	 * a session locale, and returning the persistables themselves in found order. Failures are
	 * logged and null is returned.
	 */
	public Vector findTopObjects(String navigatorID, String[] searchParams) throws WTException
	{
        
        PP("findTopObjects started navId="+navigatorID);
        try
        {
			GeneralNavigator navigator = (GeneralNavigator)ObjectSetHelper.newObjectSetGenerator(navigatorID);
			Enumeration enu = navigator.findTopLevelObject(searchParams);
			Vector vObjects = new Vector();
			while (enu.hasMoreElements())
            {
				Persistable nextObject = (Persistable)enu.nextElement();
				
                // substitute object by its predecessor 
                // in case it is isWorkingCopy
                    if (nextObject instanceof Workable 
                            && WorkInProgressHelper.isWorkingCopy((Workable)nextObject) 
                            )
                    {
                        PP("  "+ nextObject +" is isWorkingCopy; substitute it by its predecessor ");
                        nextObject = (Persistable) VersionControlHelper.service.predecessorOf((Workable)nextObject);
                    }
                
                // skip objects from personal cabinets
                    if (nextObject instanceof CabinetBased
                            && FolderHelper.inPersonalCabinet( (CabinetBased)nextObject)
                            )
                    {
                        PP(nextObject + " is in personal cabinet; skip this object");
                        continue;
                    }
                
				if (vObjects.contains(nextObject)==false) vObjects.addElement(nextObject);
			}

			return vObjects;
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "findTopObjects navId="+navigatorID+'.');
        }

        return null;
	}
	
	/**
	 * These overloads map positional arguments onto ObjectExportParameters through the private
	 * doExportImpl taking a container, which always runs a single-jar, client-side export; the
	 * streamer named dtd is stored as the rule file.
	 */
	public IXBExpImpStatus doExport(boolean bPreviewOnly, String generatorIDs[], String objectNavigator_Description_data[], String filterIDs[], String objectFilter_Description_data[], IXBStreamer dtd, String logDisplay, boolean bDetailedLog, IXBStreamer policyFile, String selectedActor) throws WTException
	{
		return doExportImpl(this.getClassicRef(),  bPreviewOnly, generatorIDs, objectNavigator_Description_data, filterIDs, objectFilter_Description_data, dtd, bDetailedLog, policyFile, selectedActor, null, logDisplay,null);
	}
	
	public IXBExpImpStatus doExport(WTContainerRef ctx, boolean bPreviewOnly, String generatorIDs[], String objectNavigator_Description_data[], String filterIDs[], String objectFilter_Description_data[], IXBStreamer dtd, String logDisplay, boolean bDetailedLog, IXBStreamer policyFile, String selectedActor, String clientFileName) throws WTException
	{
		return doExportImpl(ctx,  bPreviewOnly, generatorIDs, objectNavigator_Description_data, filterIDs, objectFilter_Description_data, dtd, bDetailedLog, policyFile, selectedActor, clientFileName, logDisplay,null);
	}
	
	public IXBExpImpStatus doExport(boolean bPreviewOnly, String generatorIDs[], String objectNavigator_Description_data[], String filterIDs[], String objectFilter_Description_data[], IXBStreamer dtd, boolean bDetailedLog, String strDTD) throws WTException
	{
		// Unlike the other two overloads, this one passes an explicit DTD string and leaves policy
		// file, actor, GUI id and client file name null.
		return doExportImpl(this.getClassicRef(),  bPreviewOnly, generatorIDs, objectNavigator_Description_data, filterIDs, objectFilter_Description_data, dtd, bDetailedLog, null, null, null, null,strDTD);
	}
	
	public IXBExpImpStatus doExport(ObjectExportParameters exportParams) throws WTException{
		// Runs as a client-side export: aPart false means every streamer must be an IXBStreamer.
		return doExport(exportParams, false);
	}
	
	/**
	 *  Logs the export parameters
	 */
	private void logExportParas(ObjectExportParameters exportParams) throws WTException{
		String sourceRepo = IxbHndHelper.getRepositoryXmlImage(FederatableServerHelper.getLocalRepository());	
		String WindchillVersion = IxbHelper.getWindchillVersion();
		String ExportImportFormatType= exportParams.getFormatType().getDisplay();
		String clientFileName        = exportParams.getClientFileName();
		String seedName              = null;
		String fileExtension 		 = null;
		int index                    = 0;
		// Splits the client file name at its last dot: "parts.jar" gives seed "parts" and
		// extension "jar"; "parts" or ".jar", whose dot is at index 0, keep the whole name as seed
		// with a null extension; a null name leaves both null.
		if(null != clientFileName){
			index = clientFileName.lastIndexOf(".");	
		}
		if (index > 0)
		{
			seedName	  = clientFileName.substring(0, index);
			fileExtension = clientFileName.substring(index+1);
		}else{
			seedName      = clientFileName;
		}
		
		String globalContentFilterStr = null;
		if(exportParams.getGlobleContentFilter() != null){
			globalContentFilterStr = exportParams.getGlobleContentFilter().toString();
		}
		String actionName = exportParams.getActionName();
		String localeName = null;
		if(exportParams.getLocale() != null){
			localeName     = exportParams.getLocale().getDisplayName();
		}
		
		HashMap parmap = new HashMap();
		parmap.put("sourceRepository",    sourceRepo);
		parmap.put("windchill-version",   WindchillVersion);
		parmap.put("format",              ExportImportFormatType);
		parmap.put("seedName",            seedName);
		parmap.put("fileExtension",       fileExtension);
		parmap.put("contentFilter",       globalContentFilterStr);
		parmap.put("actionName",          actionName);
		parmap.put("Locale",              localeName);
		LogHelper.userLog("ExportParameters", parmap , IXB_RESOURCE, null, null);
	}
	
	public IXBExpImpStatus doExport(ObjectExportParameters exportParams, ConflictResolution[] resolutions) throws WTException{
		return doExport(exportParams,resolutions, false);
	}
	
	/**
	 * removeConflictResolutions runs in the finally block even when validation of the resolutions
	 * or the export throws.
	 */
	public IXBExpImpStatus doExport(ObjectExportParameters exportParams, ConflictResolution[] resolutions, boolean aPart) throws WTException{
		try{
			setConflictResolutions(resolutions);
			return doExport(exportParams, aPart);
		}
		finally{
			removeConflictResolutions();
		}
	}
	
	/**
	 *  Entry point for export; dispatches to the jar-in-jar
	 *  or the single jar export
	 **/
	public IXBExpImpStatus doExport(ObjectExportParameters exportParams, boolean aPart) throws WTException
	{
		ProfilePoint pp = ProfilePoint.profileActivity("ProfActivity_StandardIXBService_doExport");
		try{
		    // aPart doubles as the server-side flag: true requires IXBSvrStreamer inputs and false
		    // requires IXBStreamer inputs, and a mismatch throws before any handler is built.
		    validateParametersForExpImp(exportParams,aPart);
			if(exportParams.isJarInJarFlag()){
				return doExportImplJarOfJars(exportParams,aPart);
			}else{
				return doExportImplSingleJar(exportParams, aPart);
			}
		}
		finally{
			if (pp!= null)
				pp.close();
		}
	}
	
	/**
	 * Exports an explicit list of object id strings. The rule file is parsed into an IxbDocument,
	 * a handler and Exporter are built, and then either a preview lists display identities or all
	 * objects are exported in one transaction. Any exception becomes outcome false with a null
	 * streamer, and the log environment is finished in finally.
	 */
	public IXBExpImpStatus exportObjects(WTContainerRef ctx,
									String[] oids,
									ObjectExportParameters exportParams) throws WTException{
		IXBExpImpStatus result = new IXBExpImpStatus();  
		ApplicationExportHandlerTemplate handler = null;
	   
		Exporter exporter = null;
		boolean startedLogEnvironment=false;
		try{
			IxbDocument rule = null;
			IXBStreamer streamForRule =  ((IXBStreamer)exportParams.getRuleFile());
            if (streamForRule!=null)
            {
                InputStream ruleStream =  new FileInputStream(streamForRule.getFile());
                rule = IxbHelper.newIxbDocument(ruleStream,false);
            }
			
			handler = ApplicationHandlerFactory.getApplicationExportHandler(result, exportParams);
			
			String guiId  = exportParams.getGuiId();
			if (guiId != null) {
				handler.setIxbWithGUI(true);
				setExpImpClientGuiId(guiId);
			}
			else{
				handler.setIxbWithGUI(false);
			}
			PP("exportObjects - handler :"+ handler);
			
			// Level 10 is used for a detailed log and 50 otherwise; these are the only two levels
			// this class passes to handlers.
			handler.setUserLogLevel(exportParams.isDetailedLog()? 10 : 50 ) ;
			
			// The returned flag is kept and handed to finishIxbLogEnvironment in the finally
			// block, so the environment is finished with the same flag it was started with.
			startedLogEnvironment = LogHelper.startIxbLogEnvironment(handler);
			
			IXBStreamer streamForPolicy =  ((IXBStreamer)exportParams.getPolicyFile());
			String actionName = exportParams.getActionName();
			// The branches differ only in what reaches newExporter: without a policy file the
			// action name is passed, with one the policy file is passed and the action name is
			// null.
			if(streamForPolicy==null){
				exporter = IxbHelper.newExporter(handler, ctx, IxbHelper.STANDARD_DTD, rule, null, actionName);
			}else{
				exporter = IxbHelper.newExporter(handler, ctx, IxbHelper.STANDARD_DTD, rule, streamForPolicy.getFile(), null);
			}
            
            // apply the content filters
            exporter.setSelectedObjContentFilterMap(exportParams.getSelectedObjContentFilterMap());
            exporter.setGlobleContentFilter(exportParams.getGlobleContentFilter());

			String targetFileName = exportParams.getClientFileName();
			WTContext.getContext();
			
			if(targetFileName!=null){
				// The workspace name is the client file name up to its last dot: "Parts.v2.jar"
				// gives "Parts.v2", while "Parts" and ".jar" stay whole because the dot is missing
				// or at index 0. It is stored as CHECKOUT_WORKSPACE_NAME in the exporter's general
				// context.
				int extension = targetFileName.lastIndexOf(".");
				String workSpaceName = null;
				//if extension<0, meaning there's no extension in the file name upon passing in
				if(extension>0){
				 workSpaceName = targetFileName.substring(0, extension);
				}else{
				 workSpaceName = targetFileName;
				}
				exporter.generalContext.put("CHECKOUT_WORKSPACE_NAME", workSpaceName);
				PP("Jar file name (to be used as ch-out WS name) : " + workSpaceName); 
			}
			
			
            // Preview loads each id and logs its display identity between blank lines, then logs
            // oids.length as the count, so a repeated id is listed and counted twice. No
            // transaction runs and no jar or streamer is produced.
            if (exportParams.isPreviewOnly())
            {
                LogHelper.userLog("71");
                LogHelper.userLog("73", "");
                
                for( int i=0; i<oids.length; ++i)
                {
                    ObjectIdentifier oid    = ObjectIdentifier.newObjectIdentifier(oids[i]);
                    Persistable obj         = PersistenceHelper.manager.refresh(oid);
                    String previewLog       = IxbHndHelper.getDisplayIdentityForIxb(obj);
                    LogHelper.userLog("73", previewLog);
                }

                LogHelper.userLog("73", "");
                LogHelper.userLog("72", Integer.toString(oids.length));
                // we didn't create streamer in preview mode 
                result.setStreamer(null);
                result.setOutcome(true);
                return result;
            }

			LogHelper.userLog("30"); 
			LogHelper.userLog("29", Integer.toString(oids.length)); 

			Transaction trx = new Transaction();
			try{
				// With the "Export_NoAction" actor no transaction is started, committed or rolled
				// back; with any other actor, or none, every object is exported inside one
				// transaction.
				if (actionName == null || !actionName.equals("Export_NoAction")){
					trx.start();
				}
				
				for(int index=0;index<oids.length;index++){
					ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(oids[index]);
					Persistable obj = PersistenceHelper.manager.refresh(oid);
					
					PP("       exportObjects :"+ IxbHndHelper.getDisplayIdentityForIxb(obj));
					exporter.doExport(obj);
				}
	
				LogHelper.userLog("73", " ");
				
				if (actionName == null || !actionName.equals("Export_NoAction")){
					trx.commit();
				}
				// Clearing trx after commit tells the finally block there is nothing to roll back;
				// if any doExport throws, trx is still set and is rolled back, except under
				// Export_NoAction.
				trx = null;
				
				PP("exportObjects part 1 finished");
			}
			finally{
				if (trx != null) {                  
					if (actionName == null || !actionName.equals("Export_NoAction")){
						trx.rollback();
					}
					trx = null;
		        }                
			}
			
			LogHelper.userLog("31");

			// The exporter and the jar are finalized only when at least one object was exported;
			// the jar is then offered to the client as "stream_to_client". With none exported the
			// streamer is null, yet the outcome is still true.
			if(exporter.getTotalExportedObjects()>0){
				exporter.finalizeExport(true);
				handler.getJarWriter().finalizeJar();
				File exportedObject = handler.getJarFile();
				IXBStreamer  streamer  = new IXBStreamer(exportedObject, "stream_to_client");
				result.setStreamer(streamer);
				
			}else{
				result.setStreamer(null);
				LogHelper.userLog("jar_not_created");
			}
			
			result.setOutcome(true);
		
			PP("doExportImpl finished");

			// On this success path the handler is finalized with the outcome; on the failure path
			// the catch hands it to devExcFinalize instead.
			handler.finalizeExport(result.getOutcome());
		}catch(Exception e){
			PP("exportObjects finished with exception");

			LogHelper.devExcFinalize(e, "doExport", handler);

			// Any export failure is absorbed into outcome false with a null streamer; only a veto
			// from the status setters escapes, wrapped in WTException.
			try{
				result.setStreamer(null);
				result.setOutcome(false);
			} catch(WTPropertyVetoException e1) {
				throw new WTException(e1);
			}
		}finally{
			PP_GC("exportObjects FINISH ");
			LogHelper.finishIxbLogEnvironment(startedLogEnvironment);
		}
		
		return result;
	}
	
	public Vector getListOfImportActors(Locale currLocale)throws WTException{
		// Passes true, so disabled actors are included.
		return ActorHelper.getListOfImportActors(true, currLocale);
	}

	public Vector getListOfImportActors(boolean bIncludeDisabled, Locale currLocale) throws WTException
	{
		return ActorHelper.getListOfImportActors(bIncludeDisabled, currLocale); 
	}
	
	/**
	 * These overloads end in doImportImpl, which always runs a single-jar, client-side import and
	 * never checks a manifest for the jar-of-jars marker.
	 */
	public IXBExpImpStatus doImport(IXBStreamer ruleFile, IXBStreamer streamer, boolean bOverrideConflicts, String logDisplay, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor, IXBStreamer pf, Locale currLocale) throws WTException
	{
		return doImport(ruleFile, streamer, bOverrideConflicts, logDisplay, bPreviewOnly, bDetailedLog, selectedActor, pf, currLocale, null);
	}
	
	public IXBExpImpStatus doImport(WTContainerRef ctx, IXBStreamer ruleFile, IXBStreamer streamer, boolean bOverrideConflicts, String logDisplay, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor, IXBStreamer pf, Locale currLocale) throws WTException
	{
		return doImportImpl(ctx, ruleFile, streamer, bOverrideConflicts, bPreviewOnly, bDetailedLog, selectedActor, pf, null, null, logDisplay,null,currLocale);
	}
	
	public IXBExpImpStatus doImport(IXBStreamer ruleFile, IXBStreamer streamer, boolean bOverrideConflicts, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor, String strDTD) throws WTException
	{
		return doImport(ruleFile, streamer, bOverrideConflicts, bPreviewOnly, bDetailedLog, selectedActor, strDTD, null);
	}
	
	public IXBExpImpStatus doImport(WTContainerRef ctx, IXBStreamer ruleFile, IXBStreamer streamer, boolean bOverrideConflicts, String logDisplay, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor, IXBStreamer pf, IXBStreamer cp, Locale currLocale) throws WTException
	{
		// cp is forwarded as the container mapping file, with validate left null.
		return doImport(ctx, ruleFile, streamer, bOverrideConflicts, logDisplay, bPreviewOnly, bDetailedLog, selectedActor, pf, cp, currLocale,null);
	}
	
	public IXBExpImpStatus doImport(IXBStreamer ruleFile, IXBStreamer streamer, boolean bOverrideConflicts, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor, String strDTD, Boolean validate ) throws WTException
	{
		return doImportImpl(this.getClassicRef(), ruleFile, streamer, bOverrideConflicts, bPreviewOnly, bDetailedLog, selectedActor, null, null, validate, null, strDTD,null);
	}
	
	public IXBExpImpStatus doImport(IXBStreamer rule, IXBStreamer streamer, boolean overrideConflicts, String logDisplay, boolean previewOnly, boolean detailedLog, String selectedActor, IXBStreamer policyFile, Locale currLocale, Boolean validate) throws WTException
	{
		return doImportImpl(this.getClassicRef(), rule, streamer, overrideConflicts, previewOnly, detailedLog, selectedActor, policyFile, null, validate, logDisplay, null,currLocale);
	}

    public IXBExpImpStatus doImport(WTContainerRef wtContainer,IXBStreamer rule, IXBStreamer streamer, boolean overrideConflicts, String logDisplay, boolean previewOnly, boolean detailedLog, String selectedActor, IXBStreamer policyFile, IXBStreamer containerMappingFile, Locale currLocale, Boolean validate) throws WTException
    {
        return doImportImpl(wtContainer, rule, streamer, overrideConflicts, previewOnly, detailedLog, selectedActor, policyFile, containerMappingFile, validate, logDisplay, null,currLocale);
    }

	public IXBExpImpStatus doImport(ObjectImportParameters importParas)  throws WTException{
		return doImport(importParas,false);
	}
	
	public IXBExpImpStatus doImport(ObjectImportParameters importParas,ConflictResolution[] resolutions)  throws WTException{
		return	doImport(importParas,resolutions,false);
	}
	
	public IXBExpImpStatus doImport(ObjectImportParameters importParas, ConflictResolution[] resolutions, boolean aPart)  throws WTException{
		try{
			setConflictResolutions(resolutions);
			return doImport(importParas,aPart);
		}
		finally{
			removeConflictResolutions();
		}
	}
	
	/**
	 * Validates the streamers, then, for a file-based import, opens the data file as a jar
	 * repository and reads the first manifest line. Only a first line exactly equal to
	 * JAR_OF_JAR_TRUE selects the jar-of-jars path; no manifest, another first line, or a supplied
	 * repository leads to the single-jar path. Exceptions from either path are rewrapped as
	 * WTException.
	 */
	public IXBExpImpStatus doImport( ObjectImportParameters importParas, boolean aPart) throws WTException{
		
		ProfilePoint point = ProfilePoint.profileActivity("ProfActivity_StandardIXBService_doImport2");
		try{
			    validateParametersForExpImp(importParas,aPart);		
            ImportContextData contextData = (ImportContextData) importParas.getContextData();
			    boolean isJarOfJar = false;
					
			
          if (importParas.getRepository() == null){
				
				File streamerFile   = importParas.getDataFile().getFile();
				IxbReadRepository currJarRepo = null;
			
				try{
				    currJarRepo =  IxbHndHelper.getIxbJarRepositoryReaderInstance(streamerFile.getAbsolutePath());
				}catch(IOException exp){
					throw new WTException(IXB_RESOURCE, "INVALID_IMPORT_FILE" , null);
				}
				
				try{
					InputStream streamToReadManifest = null;
					// The manifest is looked for under METADATA/ first and then at the jar root;
					// checkDTDConflict, logImportParam and findLastKnownRepository use the same
					// two-step lookup.
					streamToReadManifest = currJarRepo.getStreamByName("METADATA/" + IxbHelper.JAR_MANIFEST_NAME);
                    if(streamToReadManifest == null){
                        streamToReadManifest = currJarRepo.getStreamByName(IxbHelper.JAR_MANIFEST_NAME);
                    }
					if(streamToReadManifest != null){
						BufferedReader bReader = new BufferedReader(new InputStreamReader(streamToReadManifest, "UTF-8"));
						if(bReader != null){
							String firstLine = bReader.readLine();
							// Only the first line is examined, and equals compares the untrimmed
							// line, so a marker with leading or trailing spaces still leads to a
							// single-jar import.
							if(    null != firstLine
								 &&!firstLine.trim().equals("")
								 && firstLine.equals(	IxbHelper.JAR_OF_JAR_TRUE)
								 )
							{
									isJarOfJar = true;
							}
							bReader.close();
						}
					}
				}catch(Exception exp){
					throw new WTException(exp);
				}finally{
					try{
						// The repository is closed here because the chosen import path opens the
						// data file again by its path; errors while closing are ignored.
						if( null != currJarRepo) currJarRepo.closeRepository();
					}catch(WTException exp){}
				}
			
		
            }
			try{
				if(isJarOfJar){
					return doImportImplJarOfJars(importParas, aPart);
				}else{
					return doImportImplSingleJar(importParas, aPart);
				}
			}catch(Exception exp){
                throw new WTException(exp);
            }
        }finally{
			if (point != null)
				point.close();
		}
	}
	
	public String getObjectId(Persistable obj) throws WTException{
		return IxbHndHelper.getObjectIdImage(obj);
	}

	
	/**
	 * Differs from getGeneratorList: the id list is requested with useLocalizedNames false,
	 * duplicate descriptions are kept, the session is not touched and exceptions reach the caller.
	 */
	public Vector getAllAvaiableGenerators(Locale currLocale) throws WTException
	{			
		Vector  vGeneratorList= new Vector();
		Vector vGenerators   = ObjectSetHelper.getListOfObjectSetGenerators(false);
			
		for (int i=0; i<vGenerators.size();i++)
		{
			ObjectSetGenerator generator  = ObjectSetHelper.newObjectSetGenerator((String)vGenerators.elementAt(i));
			IXBHandlerDescription  hnDescr = IXBHandlerDescription.newGeneratorDesc(generator.getId(), generator.getLocalizedName(currLocale), generator.getAppletClassName(), currLocale);
				
			vGeneratorList.addElement(hnDescr);
		}		
		return vGeneratorList;
	}

	/**
	 * Filter counterpart of getAllAvaiableGenerators, with the same differences from
	 * getFilterList.
	 */
	public Vector getAllAvaiableFilters(Locale currLocale) throws WTException
	{				
		Vector  vFilterList   = ObjectSetHelper.getListOfObjectSetFilters(false);	
		Vector vFiltrList=new Vector();
		
		for (int i=0; i<vFilterList.size();i++)
		{
			ObjectSetFilter eosf = ObjectSetHelper.newObjectSetFilter((String)vFilterList.elementAt(i));
			IXBHandlerDescription hndD = IXBHandlerDescription.newFilterDesc(eosf.getId(),                                eosf.getLocalizedName(currLocale), eosf.getAppletClassName(), currLocale);
			vFiltrList.addElement(hndD); 
		}
		return vFiltrList;
	}	
	 
	/**
	 * A client-side export gets a fresh unique .expimp file in the scratch directory; a
	 * server-side export writes to the file named in its export parameters. Failures are logged
	 * and null is returned.
	 */
	private File getJarOfJarFile(ObjectExportParameters exportParas,boolean aPart){
		File retFile=null;
		try{
			if(!aPart){
				retFile = getUniqueFileNameToSave();
			}else{
				retFile =IxbHelper.getJarFileFromExportParams(exportParas);
			}
		}catch (WTException e) 
		{
			PP("getJarOfJarFile Exception:" + e.toString());
		}
		catch(java.io.IOException e)
		{
			PP("getJarOfJarFile Exception:" + e.toString());
		}
		return retFile;
	}
	
	/**
	 * Export that packs the result of each generator as an entry of one jar of jars
	 */
	private IXBExpImpStatus doExportImplJarOfJars(ObjectExportParameters exportParams,boolean aPart) throws WTException
	{
		ProfilePoint pp = ProfilePoint.profileAction("ProfAction_StandardIXBService_doExportImplJarOfJars");
		
		try{
			PP( "doExportImplJarOfJars( ObjectExportParameters exportParam ) started");

			ApplicationExportHandlerTemplate  handler = null;
			IXBJarWriter jarOfJarWriter = null;

			boolean  startedLogEnvironment = false;
			// This one-element array is reused for every generator: each pass makes exportParams
			// hold only the current generator, so after the loop exportParams lists only the last
			// one.
			ObjectSetGeneratorInfo[] genParams = new ObjectSetGeneratorInfo[1];
			ObjectSetGeneratorInfo[] generatorInfo = exportParams.getGenerators();
			IXBExpImpStatus result = new IXBExpImpStatus();
			int itemIndex = 0;
			int totalTags = 0;
			// When the export uses a collection, totalTags stays 0 and the loop writes nothing, so
			// the else branch below finalizes and deletes the empty outer jar.
			if(!exportParams.useCollection()){
				totalTags= generatorInfo.length;
			}
			boolean exportHasResult = false;
			File jarOfJarsFile = null;
			File exportTagManifestFile =null;
			try{
				jarOfJarsFile = getJarOfJarFile(exportParams,aPart);
				jarOfJarWriter = IxbHndHelper.getIXBJarWriterInstance(jarOfJarsFile);
				
				for(int index=0;index<totalTags;index++){
					genParams[0] = generatorInfo[index];
					exportParams.setGenerators(genParams);
					// A server-side handler is built without the status object; a client-side
					// handler is given result, matching doExportImplSingleJar.
					if(aPart){
						handler = ApplicationHandlerFactory.getApplicationExportHandler(exportParams);
					}else{
					handler = ApplicationHandlerFactory.getApplicationExportHandler(result, exportParams);
					}
					// The log environment is started with the first generator's handler only and
					// finished once in the outer finally block.
					if(!startedLogEnvironment){
						startedLogEnvironment=LogHelper.startIxbLogEnvironment(handler);
					}
					IXBExpImpStatus generatorResult = 
						doExportImpl(exportParams,handler);
					result.addMessages(generatorResult.getMessages());
					result.setOutcome(generatorResult.getOutcome());
					// One failed generator aborts the whole export: the bare WTException reaches
					// the catch, which zeroes the count, clears the streamer and sets outcome
					// false, and the finally deletes the partial outer jar.
					if(!generatorResult.getOutcome()){
						LogHelper.userLog("jar_not_created");
						throw new WTException();	
					}
					if(generatorResult.getObjectCount()>0){
						// Counts accumulate across generators: generators exporting 3 and 5
						// objects leave an object count of 8.
						itemIndex+=generatorResult.getObjectCount();
						result.setObjectCount(itemIndex);
						// In preview no inner jar exists, so counts still add up but
						// exportHasResult stays false and the outer jar is deleted.
						if(!exportParams.isPreviewOnly()){
							File tagExportJar = handler.getJarFile();
							StringBuilder subTagName = new StringBuilder();
                            subTagName.append("TAG-");
                            // The entry name is "TAG-" plus the generator parameter after its last
                            // dot, with colons turned into dashes first: "a.b.Nav:42" becomes
                            // "a.b.Nav-42" and then "TAG-Nav-42.jar". Without a dot the whole
                            // parameter is used; generators with equal tails get equal entry
                            // names.
                            String genID=genParams[0].getGeneratorParam().replace(":","-");
                            subTagName.append(genID.substring(genID.lastIndexOf(".")+1));
                            subTagName.append(".jar");
							FileInputStream colTagExpJarStream = null;
							try{
								colTagExpJarStream = new FileInputStream(tagExportJar);
								jarOfJarWriter.addEntry(colTagExpJarStream, subTagName.toString());
							}catch(IOException exp){
								LogHelper.devExcFinalize(exp, "doExport", handler);
								throw exp;
							}
							finally{
								if(colTagExpJarStream != null){
									colTagExpJarStream.close();
								}
								// Whether or not addEntry succeeded, the inner stream is closed,
								// the handler finalized and its inner jar deleted. The handler is
								// cleared only after a successful add, and a handler left set is
								// finalized again and its jar deleted in the outer finally.
								handler.finalizeExport(result.getOutcome());
								tagExportJar.delete();
							}
							handler = null;
							exportHasResult=true;
						}
					}
				}
				if(exportHasResult){
					// The manifest goes to a temp file named by the current time in milliseconds,
					// written in UTF-8 by writeConstantAttributes with the jar-of-jars marker as
					// first line, and is added at the jar root, where doImport finds it on its
					// second lookup.
					exportTagManifestFile =  new File(IXB_TEMP_DIRECTORY, System.currentTimeMillis() + ".manifest");
					FileOutputStream exportTagMFStream = new FileOutputStream(exportTagManifestFile);
					BufferedWriter bufWriter= new BufferedWriter(new OutputStreamWriter(exportTagMFStream, "UTF-8"));
					writeConstantAttributes(bufWriter, true);
					bufWriter.flush();
					bufWriter.close();
					FileInputStream exportTagMFileStream = new FileInputStream(exportTagManifestFile);
					jarOfJarWriter.addEntry(exportTagMFileStream, 
						IxbHelper.JAR_MANIFEST_NAME);
					jarOfJarWriter.finalizeJar();
					exportTagMFileStream.close();
					LogHelper.userLog("31");
					// The server side gets an IXBSvrStreamer on the outer jar; the client side
					// gets an IXBStreamer labelled "stream_to_client".
					result.setStreamer(
					    aPart ? 
							new IXBSvrStreamer(jarOfJarsFile):
							new IXBStreamer(jarOfJarsFile, "stream_to_client")
							);
				}else{
					jarOfJarWriter.finalizeJar();
					jarOfJarsFile.delete();
					LogHelper.userLog("jar_not_created");
				}
			}
			catch(Exception e){
				PP("doExportImpl finished with exception");
				try{
					result.setObjectCount(0);
					result.setStreamer(null);
					result.setOutcome(false);
					jarOfJarWriter.finalizeJar();
				}
				catch(WTPropertyVetoException e1){
					throw new WTException(e1);
				}
				catch(IOException e1){
					throw new WTException(e1);
				}
			}
			finally{
				if(handler != null){
					handler.finalizeExport(result.getOutcome());
					handler.getJarFile().delete();
				}
				// The outer jar is deleted only on failure, while the manifest temp file is always
				// removed; policy and rule files are deleted only for client-side calls, so
				// server-side callers keep theirs.
				if(!result.getOutcome() && jarOfJarsFile != null){
					jarOfJarsFile.delete();
				}
				if(exportTagManifestFile != null){
					exportTagManifestFile.delete();
				}
				if(!aPart){
					IXBCommonStreamer pf = exportParams.getPolicyFile();
					if ( null != pf ) IxbHndHelper.deleteIXBTempFile(pf.getFile());
					IXBCommonStreamer rule = exportParams.getRuleFile();
					if ( null != rule ) IxbHndHelper.deleteIXBTempFile(rule.getFile());
				}
				LogHelper.finishIxbLogEnvironment(startedLogEnvironment);
			}
			return result;
		}
		finally{
			if (pp!= null)
				pp.close();
		}
	}
		
	/**
	 * Builds one handler, runs doExportImpl with it, and on a non-empty result streams the
	 * handler's output: one file to a client, or the handler's outputs wrapped in an
	 * IXBSvrStreamer on the server. Messages from the handler's own status are appended. On
	 * failure the jar is deleted; client-side policy and rule files are always removed.
	 */
	private IXBExpImpStatus doExportImplSingleJar(ObjectExportParameters exportParams, boolean aPart) throws WTException
	{
		ProfilePoint pp = ProfilePoint.profileAction("ProfAction_StandardIXBService_doExportImplSingleJar");
		
		try{
			PP( "doExportImpl( ObjectExportParameters exportParam ) started");
			
			IXBExpImpStatus result = new IXBExpImpStatus();
			ApplicationExportHandlerTemplate  handler = null;

			boolean startTime=false;

			try{
				if(aPart){
					handler = ApplicationHandlerFactory.getApplicationExportHandler(exportParams);
				}else{
				    handler = ApplicationHandlerFactory.getApplicationExportHandler(result, exportParams);
				}
				startTime = LogHelper.startIxbLogEnvironment(handler);

				IXBExpImpStatus exportResult = doExportImpl(exportParams,handler);
				// From here on the status returned by doExportImpl is the result, so the object
				// given to the client handler factory is no longer returned; the handler's
				// messages are copied in from getIXBExpImpStatus below.
				result = exportResult;
				// A streamer is set only when objects were exported; an empty export keeps
				// doExportImpl's outcome, which is true, with no streamer.
				if(result.getObjectCount()>0){
					LogHelper.userLog("31");
					java.io.File fileToStream = handler.getOutput();
					IXBCommonStreamer  streamer  = aPart ? (new IXBSvrStreamer(handler.getOutputs())) : ( new IXBStreamer(fileToStream, "stream_to_client"));
					result.setStreamer(streamer);
				}else{
					LogHelper.userLog("jar_not_created");
				}
				
				IXBExpImpStatus status = handler.getIXBExpImpStatus();
				if(null != status)
					result.addMessages(status.getMessages());
			}catch(Exception e){
				PP("doExportImpl finished with exception");
	
				try{
					result.setStreamer(null);
					result.setOutcome(false);
				} catch(WTPropertyVetoException e1) {
					throw new WTException(e1);
				}
			}
			finally{
				// The jar is deleted only when the outcome is false; on success it stays on disk
				// for the streamer to deliver.
				if(handler !=null && !result.getOutcome() && handler.getJarFile() != null){
					handler.getJarFile().delete();
				}
				if(!aPart){
					IXBCommonStreamer pf = exportParams.getPolicyFile();
					if ( null != pf ) IxbHndHelper.deleteIXBTempFile(pf.getFile());
					IXBCommonStreamer rule = exportParams.getRuleFile();
					if ( null != rule ) IxbHndHelper.deleteIXBTempFile(rule.getFile());
				}
				LogHelper.finishIxbLogEnvironment(startTime);
			}
			return result;
		}
		finally{
			if (pp!= null)
				pp.close();
		}
		
	}
		
	/**
	 * Core export: sets up the handler, builds and configures the Exporter, then either previews
	 * or exports everything in one transaction. After the commit it adds verification data to the
	 * jar, and its finally block finalizes the jar and handler. The object count comes from the
	 * jar's file count for CONTENT_ONLY and from the exporter otherwise; any exception becomes
	 * outcome false with the exception's localized message.
	 */
	private IXBExpImpStatus doExportImpl(	ObjectExportParameters  exportParams,
										ApplicationExportHandlerTemplate application) throws WTException
	{
		ProfilePoint pp = ProfilePoint.profileAction("ProfAction_StandardIxbService_doExportImpl");
		try{
			IXBExpImpStatus result = new IXBExpImpStatus();
			
			Exporter exporter         = null;
			File verificationFile     = null;
			
			ApplicationExportHandlerTemplate handler=null;
			IxbHandlersManager transformer = null;
			int totalExportedObj = 0;
			
			
			
			try{
				handler = application;
				
			
					// An empty GUI id counts as absent here, whereas exportObjects tests only for
					// null.
					if( exportParams.getGuiId()!=null && !exportParams.getGuiId().equals("")){
						handler.setIxbWithGUI(true);
						setExpImpClientGuiId(exportParams.getGuiId());
					}
					else{
						handler.setIxbWithGUI(false);
					}
		    	
	
				PP("doExportImpl - handler :"+ handler);
				
				handler.setUserLogLevel(exportParams.isDetailedLog()? 10 : 50 ) ;
				
				String strDTD = exportParams.getDtd();
				// A blank DTD is replaced by STANDARD_DTD and written back into exportParams, so
				// later getExportHandler calls in preview use the same DTD.
				if(strDTD==null || strDTD.trim().equals("")){
					strDTD = IxbHelper.STANDARD_DTD;
					exportParams.setDtd(strDTD);
				}
					
				 // The two branches differ only in which of action name and policy file reaches
				 // newExporter; the other is passed as null.
				 if(exportParams.getPolicyFile()==null){
					 exporter = IxbHelper.newExporter(handler, exportParams.getContainer(), strDTD,
							 	(exportParams.getRuleFile()==null)? null
									:(exportParams.getRuleFile().getFile()) , 
									null, exportParams.getActionName());
				}
				else{
					exporter = IxbHelper.newExporter(handler, exportParams.getContainer(), strDTD,
							(exportParams.getRuleFile()==null)? null:exportParams.getRuleFile().getFile(), 
							exportParams.getPolicyFile().getFile(), null);
					}
				
				ExportContextData exportCD = (ExportContextData) exportParams.getContextData();
				// Without context data in the parameters, the exporter's own is used. Either way
				// it gets COLLABORATION_AWARE federation and is set back on the exporter, so
				// handler and exporter work from the same context object.
				if(null == exportCD)
			    	exportCD = (ExportContextData)	exporter.getContextData();
				
				handler.setTargetVersion(exportCD.getTargetVersion());
				handler.setIXApplicationContext(exportCD.getIXApplicationContext());
				handler.setSaveMsgToResultVector(exportCD.isLogMessagesToResult());
				exportCD.setFederationContext(FederationContextType.COLLABORATION_AWARE);
				
				//set up the merged export context data to the exporter
				exporter.setContextData(exportCD);

				// Common attributes are exported only for WNC_FORMAT.
				exporter.setExportCommonAttributes( ExportImportFormatType.WNC_FORMAT == exportParams.getFormatType()? true : false );
				
				// delta exports use the object reference handlers
				if ((null == exporter.getContextData().getCustomParams()) ||
				 		  (exporter.getContextData().getCustomParams().get("DELTA_OBJECTS") == null )
				           ){
						  // Normally the handlers manager is looked up by the context's format
						  // type name; when custom parameters carry DELTA_OBJECTS it is looked up
						  // under "OBJECT_REFERENCE". Manager and exporter are then linked both
						  // ways.
						  transformer = (IxbHandlersManager)DefaultServiceProvider.getService( 
				                                                  IxbHandlersManager.class, 
				                                                  exportCD.getFormatType().toString(),
				                                                  new Object() );
				}else{
						  transformer = (IxbHandlersManager)DefaultServiceProvider.getService( 
															  IxbHandlersManager.class, 
															  "OBJECT_REFERENCE",
															  new Object() );
				}
				transformer.setExpImporter(exporter);
				exporter.ixbHandlersManager = transformer;
				
				

				exporter.setSelectedObjContentFilterMap(exportParams.getSelectedObjContentFilterMap());
                exporter.setGlobleContentFilter(exportParams.getGlobleContentFilter());
				
				// set the delta manager
                exporter.setDeltaManager(exportParams.getDeltaManager());                      
                
                // Additional iteration info is enabled only for HIGH fidelity; null or any other
                // fidelity leaves the exporter's default.
                IXFidelity fidelity = exporter.getContextData().getIXFidelity();
                if(fidelity!=null && IXFidelity.HIGH.equals(fidelity)){
					exporter.setUseAdditionalIterationInfo(true);    
                }
				
                // set job's name to exporter context
				String targetFileName = exportParams.getClientFileName();
				if(targetFileName!=null){
					int extension = targetFileName.lastIndexOf(".");
					String workSpaceName = null;
					//if extension<0, meaning there's no extension in the file name upon passing in
					if(extension>0){
					 workSpaceName = targetFileName.substring(0, extension);
					}else{
					 workSpaceName = targetFileName;
					}
					exporter.generalContext.put("CHECKOUT_WORKSPACE_NAME", workSpaceName);
					PP("Jar file name (to be used as ch-out WS name) : " + workSpaceName); 
				}				
				
				LogHelper.userLog("27");
				
				// Preview returns before the transaction: a collection goes to preview, generators
				// to navigateAndPreview. No jar is finalized, the handler is not finalized and no
				// object count is set; the outcome is true.
				if( exportParams.isPreviewOnly()){
					if(exportParams.useCollection()){
						preview(exportParams, exporter);
					}
					else{
						navigateAndPreview(exportParams, exporter);
					}	
					result.setStreamer(null);
					result.setOutcome(true);
					return result;
				}
				else{
					LogHelper.userLog("30"); 
				}
				
				
				Transaction trx = null;
                // The transaction carries a WTMessage built from IXB_RESOURCE key "168";
                // navigation, export and delta registration all run inside it.
                String pkgLabel= "168";
                
                WTMessage wtm = new WTMessage(IXB_RESOURCE, pkgLabel, null);
                trx = new Transaction(wtm);
                
				ExportImportFormatType exportFormatType = exportParams.getFormatType();
                try{                   
					// includeContent is false exactly for CONTENT_ONLY and reaches
					// exporter.finalizeExport through export or navigateAndExport.
					boolean includeContent = !(exportFormatType.equals(ExportImportFormatType.CONTENT_ONLY));
					// The summary event context added here is removed in the finally block,
					// whether the export succeeds or not.
					IxbHelper.addSummaryEventContext();
                    trx.start();
					if(exportParams.useCollection()){
						export(exportParams, exporter, includeContent);
					}
					else{
						navigateAndExport(exportParams, exporter, includeContent);
					}
               // Delta shadow registration is committed inside the transaction, before trx.commit.
               if (exporter.getDeltaManager() != null){
				 ProfilePoint pp2 = ProfilePoint.profileAction("ProfAction_StandardIxbService_commitRegistration");
				 try{
					exporter.getDeltaManager().getShadowManager().commitRegistration();
				 }
				 finally{
					 if (pp2 != null)
						 pp2.close();
				 }
               }

			   //Commit the transaction which will be opened throughout export process
			   trx.commit();
	
			   // trx is cleared right after the commit, so a failure in writing verification data
			   // does not cause a rollback in the finally block.
			   trx = null;
			   //The verification data will be exported to jar file along with export result.				
			   verificationFile = writeExpVerificationDataToFile(handler, "export_verification_report.data");	
            }finally{
					IxbHelper.removeSummaryEventContext();
					try{
						// The finally block finalizes the jar, finalizes the handler with true,
						// deletes the verification temp file, which by then has been copied into
						// the jar, and rolls back only a transaction that was not committed. An
						// IOException from finalizeJar sets outcome false and is rethrown as
						// WTException.
						if(handler != null && handler.getJarWriter() != null) {
			           		handler.getJarWriter().finalizeJar();
							
		           	    }
					}catch(IOException exp){
						result.setOutcome(false);
						throw new WTException(exp);
					}
					handler.finalizeExport(true);
					//Delete the verification report xml file
					if (verificationFile != null) {
						verificationFile.delete();
					}
           			
					if (trx != null) {                  
                 		trx.rollback();
                   	 	trx = null;
	                }                
            }
			
			// CONTENT_ONLY counts files in the jar rather than exported objects; a count of 0 in
			// either mode leaves no streamer and deletes the jar.
			if (exportFormatType.equals(ExportImportFormatType.CONTENT_ONLY) )
			{
				totalExportedObj = handler.getJarWriter().getFileCountInJar();
			}
			else
			{
				totalExportedObj =exporter.getTotalExportedObjects();
			}
			result.setObjectCount(totalExportedObj); 
            
            if(totalExportedObj>0)
            {
					// The JAXB object is copied only when requested, when at least one object was
					// exported and when the handler has one.
					if(exportParams.isExportAsJaxbObject())
					{
						if(application.getJaxbObject() != null)
						{
							result.setJaxbObject(application.getJaxbObject());
						}
					}
					
            }else{
				result.setStreamer(null);
           		//Delete the jar file if no object is exported.
           		handler.getJarFile().delete();
            }

			result.setOutcome(true);
			
            PP("doExportImpl finished");
		}catch(Exception e){
			PP("doExportImpl finished with exception");
			LogHelper.devExcFinalize(e, "doExport", handler);

			// Failures are absorbed into the result: failure message, null streamer and outcome
			// false; only a veto from the setters escapes.
			try{
				result.setFailureMessage(e.getLocalizedMessage());
				result.setStreamer(null);
				result.setOutcome(false);
			} catch(WTPropertyVetoException e1) {
				throw new WTException(e1);
			}
		}finally{
			PP_GC("doExportImpl FINISH ");
		}
		
		return result;
		}
		finally{
			if (pp!= null)
				pp.close();
		}
	}
    
    private boolean isExportToExcel(ObjectExportParameters exportParams) throws WTException{
    	ObjectSetGeneratorInfo[] generatorInfo = exportParams.getGenerators();
    	// True only when the first generator's id equals "productStructureNavigatorExportToExcel";
    	// a null array gives false and an empty array throws ArrayIndexOutOfBoundsException.
    	if(	generatorInfo!=null &&
    		generatorInfo[0].getGeneratorId().equals("productStructureNavigatorExportToExcel")){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Writes three manifest lines: the jar-of-jars marker, which doImport compares against the
     * first line, then a version attribute, then STANDARD_DTD_ATTR_NAME=STANDARD_DTD, the line
     * checkDTDConflict splits at "=".
     */
    private void writeConstantAttributes(BufferedWriter out,boolean isJarOfJars ) 
    throws IOException, WTException{
      
            if(isJarOfJars){
                out.write(IxbHelper.JAR_OF_JAR_TRUE);
            }else{
                out.write(IxbHelper.JAR_OF_JAR_FALSE);
            }
            out.newLine();
            String windchillVersion = IxbHelper.getWindchillVersion();
            out.write(IxbHelper.WINDCHILL_VERSION_ATTR_NAME +
                      "=" +
                      windchillVersion);
            out.newLine();
            String     dtdName = IxbHelper.STANDARD_DTD;
            out.write(IxbHelper.STANDARD_DTD_ATTR_NAME + "=" + dtdName);
            out.newLine();
        
    }
    
	private IXBExpImpStatus doExportImpl(WTContainerRef ctx, boolean bPreviewOnly, String pGeneratorIDs[], String pNavigator_Description_data[], String pFilterIDs[], String pFilter_Description_data[], IXBStreamer dtd, boolean bDetailedLog, IXBStreamer pf, String selectedActor, String clientFileName, String logDisplay,String strDTD) throws WTException
	{
    	try{
			ObjectExportParameters exportParams = new ObjectExportParameters();
			// A null container falls back to the classic container; a blank DTD string falls back
			// to IxbHelper.calculateStringDTD(); validation is off. The result always comes from a
			// client-side single-jar export.
			exportParams.setContainer(ctx == null ? getClassicRef() : ctx);
			exportParams.setActionName(selectedActor);
			exportParams.setPreviewOnly(bPreviewOnly);
			exportParams.setDetailedLog(bDetailedLog);
			exportParams.setRuleFile(  dtd );
			
			exportParams.setPolicyFile( pf );
			
			strDTD = (null ==strDTD || strDTD.length()<=0 )?IxbHelper.calculateStringDTD(): strDTD;
			
			exportParams.setDtd(strDTD);
			
			exportParams.setGuiId(logDisplay);
            exportParams.setClientFileName( clientFileName );
            exportParams.setValidation(false);
           
            ObjectSetFilterInfo[] filters = new ObjectSetFilterInfo[0];
            ObjectSetGeneratorInfo[] generators = new ObjectSetGeneratorInfo[0];
            if (pGeneratorIDs != null)
            	LogHelper.assertValue(pGeneratorIDs.length == pNavigator_Description_data.length);
            if (pFilterIDs != null)
            	LogHelper.assertValue(pFilterIDs.length == pFilter_Description_data.length);
            // Generator and filter arrays are built pairwise from the id and description arrays; a
            // length mismatch is reported through LogHelper.assertValue, and a null id array gives
            // zero entries.
            filters = ((pFilterIDs != null) ? new ObjectSetFilterInfo[pFilter_Description_data.length] : new ObjectSetFilterInfo[0]);
            generators = ((pGeneratorIDs != null) ? new ObjectSetGeneratorInfo[pNavigator_Description_data.length] : new ObjectSetGeneratorInfo[0]);

            for (int i=0;i<filters.length;i++)
                filters[i] = new ObjectSetFilterInfo(pFilterIDs[i],pFilter_Description_data[i]);
            for (int i=0;i<generators.length;i++)
                generators[i] = new ObjectSetGeneratorInfo(pGeneratorIDs==null?null:pGeneratorIDs[i],pNavigator_Description_data[i]);
    
    		exportParams.setFilters(filters);
    		exportParams.setGenerators(generators);
	
	    	return doExportImplSingleJar(exportParams, false);
		}catch(WTPropertyVetoException e1) {
			throw new WTException(e1);
		}
	}
    
	/**
	 * Copies one nested entry to a file named entryName under path. The input stream is not closed
	 * here, and the output stream is closed in finally with close errors ignored.
	 */
	private File getJarInJarFile(InputStream input, String path, String entryName) throws WTException {
		File jarInJar = new File(path, entryName);
		FileOutputStream outStream = null;
		try {
			File baseDir = new File(path).getCanonicalFile();
			// Example: with path "/tmp/IXBExpImp/1000-42", the entry "../../other.jar" resolves to
			// "/tmp/other.jar", which does not start with the base directory, so a WTException is
			// thrown and nothing is written outside the extraction directory.
			if (!jarInJar.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				throw new WTException("Invalid jar entry name: " + entryName);
			}
			outStream = new FileOutputStream(jarInJar);
			IXBJarWriter.copyStreams(input, outStream);
		} catch(IOException exp) {
			throw new WTException(exp);
		} finally {
			try {
				if(outStream != null)
					outStream.close();
			} catch(IOException exp) {
			}
		}
		return jarInJar;
		
	}
	
    /**
     * Extracts each nested .jar entry into a per-call directory and imports it with
     * doImportImplSingleJar, counting successes and failures. The outcome is true when at least
     * one entry succeeded. Messages and counts are merged, a summary is logged in finally, and the
     * extraction directory, the outer jar and client-side streamer files are removed.
     */
    private IXBExpImpStatus doImportImplJarOfJars(ObjectImportParameters importParas, boolean aPart)  
                                            throws WTException {
		ProfilePoint pp = ProfilePoint.profileAction("ProfAction_StandardIXBService_doImportImplJarOfJars");
		try{
	        PPMem( "doImportImplJarOfJars START");
	        // getSaveDirectoryOnServer creates a unique directory under IXB_TEMP_DIRECTORY, and
	        // only its name is kept and joined to that same parent; the finally block deletes it.
	        String currDirectName =new StringBuilder(String.valueOf(IXB_TEMP_DIRECTORY)).append(File.separator).append(getSaveDirectoryOnServer().getName()).toString();
	        IXBExpImpStatus result =  new IXBExpImpStatus();
	        IxbReadRepository allInOneJar = null;
	        File jarFile =null;
	        int fail = 0;
	        int success = 0;
	        boolean hasAtLeastOneSuccess = false;
	        StringBuffer failedEntries = new StringBuffer();
	        try{
	            jarFile = importParas.getDataFile().getFile();
				allInOneJar = IxbHndHelper.getIxbJarRepositoryReaderInstance(jarFile.getAbsolutePath());
				String[] jarFiles = allInOneJar.getFileNamesByExtension("jar");
				File localJarForObjetsExtraction = null;
				ObjectImportParameters innerImportParams =null;
				
				// mark the jar-in-jar import in the method context
				MethodContext.getContext().put(IxbHelper.JAR_OF_JAR_TRUE, IxbHelper.JAR_OF_JAR_TRUE);
		        // Entries come from the outer jar by the "jar" extension, in the order the
		        // repository returns them. The method context was marked with JAR_OF_JAR_TRUE, as
		        // both key and value, just before this loop.
		        for(int index=0;index<jarFiles.length;index++){
				    InputStream currInZip = null;
				    try{
						currInZip = allInOneJar.getStreamByName(jarFiles[index]);
						localJarForObjetsExtraction = getJarInJarFile(currInZip, currDirectName,jarFiles[index]);
						currInZip.close();
						currInZip = null;
						
						// innerImportParams is the caller's own object, so setDataFile replaces
						// the caller's data file for each entry; the outer file was saved in
						// jarFile earlier for deletion.
						innerImportParams = importParas;
						
						IXBCommonStreamer dataStream = new IXBSvrStreamer(localJarForObjetsExtraction);
						dataStream.setAttrib("saved_as_file",localJarForObjetsExtraction);
						innerImportParams.setDataFile(dataStream);

						// aPart passes straight through; for a client-side call the nested import
						// deletes the extracted file itself, and the finally here deletes it again
						// through deleteIXBTempFile.
						IXBExpImpStatus importResult = doImportImplSingleJar(innerImportParams,aPart);
						result.addMessages(importResult.getMessages());
						// A nested outcome of false or a thrown exception counts as one failure
						// and the loop continues with the next entry; only positive object counts
						// are added.
						if(importResult.getOutcome()){
							if(importResult.getObjectCount()>0){
								result.setObjectCount(result.getObjectCount()+importResult.getObjectCount());
							}
							success++;
							hasAtLeastOneSuccess=true;
							LogHelper.userLog("IMPORT_RESULT_COMPLETED",jarFiles[index]);
						}else{
							fail++;
							failedEntries=failedEntries.append(jarFiles[index]).append(",");
							LogHelper.userLog("IMPORT_RESULT_FAILED",jarFiles[index]);
						}
				    }catch(Exception exp){
						 PP("Failed to import Jar-In-Jar Entry Name :"+ jarFiles[index]);
						 fail++;
						 failedEntries=failedEntries.append(jarFiles[index]).append(",");
						 LogHelper.userLog("IMPORT_RESULT_FAILED",jarFiles[index]);
					}finally{
							IxbHndHelper.deleteIXBTempFile(localJarForObjetsExtraction);
							if(currInZip != null){
								try{ currInZip.close(); }catch(IOException e){}
							}
				    }
				}
				// Example: with 3 entries of which 1 succeeds, the outcome is true and the log
				// reports 1 success and 2 failures; no entries, or all failing, give false.
				result.setOutcome(hasAtLeastOneSuccess);
			}catch(Exception e){
	            PP("doImportImpl finished with exception");
	            try{
	                    result.setStreamer(null);
	                    result.setOutcome(false);
	            }catch(WTPropertyVetoException e1){
	                    throw new WTException(e1);
	            }
	        }finally{
	                    // The summary is logged from finally, so it appears even when opening the
	                    // outer jar failed.
	                    LogHelper.userLog("IMP_JAR_IN_JAR_RESULT_SUMMARY");
	                    LogHelper.userLog("IMP_JAR_IN_JAR_SUCCESS_ENTRY_COUNT", Integer.toString(success));
	                    LogHelper.userLog("IMP_JAR_IN_JAR_FAILED_ENTRY_COUNT", Integer.toString(fail));
	                    if(fail>0){
	                        // Removes the trailing comma: "a.jar,b.jar," becomes "a.jar,b.jar".
	                        failedEntries.delete(failedEntries.lastIndexOf(","), failedEntries.lastIndexOf(",")+1);
	                        LogHelper.userLog("IMP_JAR_IN_JAR_FAILED_ENTRY_LIST", failedEntries.toString());
	                    }
	                    // The outer jar is deleted only for client-side calls; close errors are
	                    // ignored.
	                    try{if( null != allInOneJar) allInOneJar.closeRepository();
	                            if(null !=jarFile && !aPart) jarFile.delete();
	                       }catch(WTException exp){}
	                    if(!aPart)
							deleteStreamerFiles(importParas);
						IxbHndHelper.deleteIXBTempFile(new File(currDirectName));
	            }
	        
	            PP_GC("doImportImplJarOfJars FINISH");
	
	            return result;
    	}
		finally{
			if (pp!= null)
				pp.close();
		}
    }

    /**
     * Deletes the container mapping, policy and rule temp files; any exception is only logged, so
     * cleanup never fails the import.
     */
    private void deleteStreamerFiles(ObjectImportParameters importParas) {
        try {
            IXBCommonStreamer containerMappingFile = importParas.getContainerMappingFile();
            if (null != containerMappingFile) {
                IxbHndHelper.deleteIXBTempFile(containerMappingFile.getFile());
            }

            IXBCommonStreamer policyFile = importParas.getPolicyFile();
            if (null != policyFile) {
                IxbHndHelper.deleteIXBTempFile(policyFile.getFile());
            }

            IXBCommonStreamer ruleFile = importParas.getRuleFile();
            if (null != ruleFile) {
                IxbHndHelper.deleteIXBTempFile(ruleFile.getFile());
            }
        } catch (Exception e) {
            PP_GC("deleteStreamerFiles: Unable to delete Streamer Files :: " + e.getMessage());
        }
    }

    /**
     * Imports one jar or repository: builds the handler and the Importer, checks the application
     * context, sets up repository mapping and the handlers manager, then hands control to
     * ImportFlowDecider. Failures are turned into status fields instead of exceptions. The finally
     * block undoes every per-call setting, closes the repository and removes temp files.
     */
    private IXBExpImpStatus doImportImplSingleJar(ObjectImportParameters importParas, boolean aPart)
            throws WTException {
        ProfilePoint pp = ProfilePoint.profileAction("ProfAction_StandardIXBService_doImportImplSingleJar");
        try {
            PPMem("doImportImpl START");
            IXBExpImpStatus result = new IXBExpImpStatus();
            ApplicationImportHandlerTemplate handler = null;

            boolean startTime = false; // flag to decide if a new import log env shall start
            File jarFile = null;
            Importer importerResult = null;
              // For PACKAGE imports the recently-visited list is bypassed; the finally block
              // restores it by the same test.
              if(IXApplicationContext.PACKAGE.equals(importParas.getContextData().getIXApplicationContext()))
         	   {                   	   
        	      RecentlyVisitedHelper.service.setBypassRecentList(Boolean.TRUE);
         	   }
			try{
                // Both the summary event context and the DTD version check are per-call and are
                // undone in the finally block.
                IxbHelper.addSummaryEventContext();
                // Enable the checks for standard dtd version for export and import
                IxbHelper.enableCheckForDTDVersion();
				String strDTD = importParas.getDtd();
				if(strDTD==null || strDTD.isEmpty())
					strDTD = IxbHelper.STANDARD_DTD;
				PP("IxbHelper.STANDARD_DTD is :" + strDTD);
				// A file-based import builds the handler from the data file's path; otherwise the
				// supplied repository is used, and then jarFile stays null and is not deleted.
				if(importParas.getRepository() == null){
					jarFile = importParas.getDataFile().getFile();
					handler = ApplicationHandlerFactory.getApplicationImportHandler(result, jarFile.getAbsolutePath(),importParas);
				}else{
					handler = ApplicationHandlerFactory.getApplicationImportHandler(result, importParas.getRepository(), importParas);
				}
	    	
                String guiId = importParas.getGuiId();
                // An empty or null GUI id turns GUI mode off; otherwise the id is stored for
                // progress feedback.
                if (guiId != null && !guiId.isEmpty()) {
                    handler.setIxbWithGUI(true);
                    setExpImpClientGuiId(guiId);
                } else {
                    handler.setIxbWithGUI(false);
                }

                Locale lc = null;
                // Only a non-null locale is stored, under the same per-session key the lookup
                // methods use.
                if (null != ( lc = importParas.getLocale())) {
                    SessionContext sc = SessionContext.getContext();
                    sc.put("wt.ixb.locale-" + sc.getSessionId(), lc);
                }

				handler.setUserLogLevel(importParas.isDetailedLog()? 10 : 50 ) ;
				// Light preview runs write their log to a file with the PreviewLog suffix; other
				// runs use no suffix.
				String fileSuffix = ""; // by default log file name would not have any suffix 
				// light preview logs get their own file name suffix
				if(importParas.isLightPreviewOnly()){
					fileSuffix = PREVIEW_LOG;
				}
				startTime = LogHelper.startIxbLogEnvironment(handler,fileSuffix);
                // When checkDTDConflict reports that the jar's DTD conflicts, the error
                // cross_release_import_not_allowed is logged through LogHelper.userError.
                if (checkDTDConflict(handler.getJarRepository())) {
                    LogHelper.userError("cross_release_import_not_allowed");
                }
				String ruleFile = null;
				if (importParas.getRuleFile() != null){
                	ruleFile      = importParas.getRuleFile().getFile().getAbsolutePath();
                }
                
                String policyFile = null;
            	if (importParas.getPolicyFile() != null){
                    policyFile      = importParas.getPolicyFile().getFile().getAbsolutePath();
                }
				
            	String containerMappingFile = null;
            	if(importParas.getContainerMappingFile() != null){
                	containerMappingFile      = importParas.getContainerMappingFile().getFile().getAbsolutePath();
                }
            	
				// Validation is on when the parameters ask for it; otherwise the
				// import.parser.validate property decides, defaulting to true. Example: parameter
				// false and property unset gives true.
				boolean validate = importParas.isValidation();
				
				if (! validate ){
					validate = IxbHndHelper.getIxbProperty("import.parser.validate", true);
				}
            	importerResult = 
		       		IxbHelper.newImporter(handler, importParas.getContainer(), strDTD, ruleFile, policyFile, containerMappingFile, importParas.getActionName(),
		       							  importParas.isOverrideConflicts(), validate, importParas.isLightPreviewOnly());
				ImportContextData importCD = (ImportContextData) importParas.getContextData();
				if(importCD == null){
					importCD = (ImportContextData)importerResult.getContextData();
				}
				handler.setSaveMsgToResultVector(importCD.isLogMessagesToResult());
				importCD.setRecoverDTDErrors(handler.isRecoverFromDTDErrors());
				importCD.setFederationContext(FederationContextType.COLLABORATION_AWARE);
			
				IXApplicationContext contextInParas = importCD.getIXApplicationContext();
				IXApplicationContext contextInHandler = handler.getIXApplicationContext();
				// When both the parameters and the jar's handler name an application context, they
				// must be equal; otherwise the import stops with the message from
				// getInvalidFileError. The parameters' context is then set on the handler.
				if(contextInHandler !=null && contextInParas!=null){
					if(!contextInHandler.equals(contextInParas)){
						String error = IxbHndHelper.getInvalidFileError(contextInParas, contextInHandler);
						throw new WTException(error);
					}
				}
				handler.setIXApplicationContext(contextInParas);

				// PACKAGE imports report conflicts without treating them as errors and tell the
				// importer that changedPartFolder children are relative paths.
				if(IXApplicationContext.PACKAGE.equals(contextInParas))
				{
					importerResult.generalConflictSet.setConflictAsError(false);
					//giving importer an 'tip' that in <changedPartFolder>, its subtag literally is 
					//relative path against company/library or GDA nodes.
					importerResult.generalContext.put("changeFolderAsInXML",Boolean.TRUE);
				}
				// BAC imports also report conflicts without treating them as errors.
				if(IXApplicationContext.BAC.equals(contextInParas))
                {
                    importerResult.generalConflictSet.setConflictAsError(false);
                }

				// Context mapping is on when the parameters ask for it, otherwise when the
				// import.federation.context.mapping property is true, which defaults to false.
				boolean needContextMapping = importParas.isNeedContextMapping();
				if(!needContextMapping)
					needContextMapping = IxbHndHelper.getIxbProperty("import.federation.context.mapping", false);
				importerResult.setNeedContextMapping(needContextMapping);
				
				// The lastKnownRepository manifest value, or null when absent, goes into the
				// context before the mapping is built.
				String lastKnownRepository = findLastKnownRepository(handler.getJarRepository());
				importCD.setLastknownRepository(lastKnownRepository);
				importerResult.setContextData(importCD);
				//"setMapping" method has to be set after setting the lastKnowRepository for the jar.
				importerResult.setMappingforLastknownRepository();
				
				// Unlike export, no delta variant exists here: the handlers manager is always
				// chosen by the format type name.
				IxbHandlersManager transformer = (IxbHandlersManager)
												 DefaultServiceProvider.getService(	
												   IxbHandlersManager.class, 
												   importCD.getFormatType().toString(), 
												   new Object() );
				transformer.setExpImporter(importerResult);
				importerResult.ixbHandlersManager = transformer ;
				// Only file-based imports record the client jar name and derive the workspace name
				// from it, cutting at the last dot as the export code does.
				if(importParas.getRepository() == null){
					String name=importParas.getDataFile().getInFileName();
					importerResult.setClientJarFileName(name);
					if(name!=null){
						int extension = name.lastIndexOf('.');
						String workSpaceName = null;
						if(extension>0){
							workSpaceName = name.substring(0, extension);
						}else{
							workSpaceName = name;
						}
						importerResult.generalContext.put("CHECKOUT_WORKSPACE_NAME", workSpaceName);
						PP("GOT WS NAME FROM CLIENT AND PUT TO CONTEXT: " + workSpaceName);
					}
				}
                // ImportFlowDecider performs the actual import with the importer, parameters,
                // handler and status; the returned count is getCountFilesImported narrowed to int.
                ImportFlowDecider importFlowDecider = new ImportFlowDecider(importerResult, importParas, handler, result);
                importFlowDecider.doImport();

				PP("doImportImpl finished");
                result.setObjectCount((int) importerResult.getCountFilesImported());
                return result;
            } catch (Exception e) {
                PP("doImportImpl finished with exception");
                // Conflict details or failure text are copied into the result before the handler
                // is finalized; a veto from the setters is ignored, so the status is returned
                // either way.
                setExceptionOnImportResult(result, e);
                LogHelper.devExcFinalize(e, "doExport", handler);
                try {
                    result.setStreamer(null);
                    result.setOutcome(false);
                } catch (WTPropertyVetoException e1) {
                }
            } finally {
            	// The engine registered for the repository is removed first, so stopImport cannot
            	// reach it afterwards.
            	ImportEngineRepositoryMap.removeEngine(importParas.getRepository());
                 IxbHndHelper.finishIxbLocalProperties();
                 IxbHelper.removeSummaryEventContext();
                 //So that cross release validation check for standard dtd gets disabled. 
                 IxbHelper.disableCheckForDTDVersion();
                 if(IXApplicationContext.PACKAGE.equals(importParas.getContextData().getIXApplicationContext()))
                 {
                     RecentlyVisitedHelper.service.setBypassRecentList(Boolean.FALSE);
                 }

                try {
                    if (handler != null) handler.getJarRepository().closeRepository();
                } catch (WTException exp) {
                }
                // The data file is deleted only for client-side calls, and the handler cleans up
                // with the final outcome.
                if (null != jarFile && !aPart) jarFile.delete();
                if (handler != null) handler.cleanUpAfterImport(result.getOutcome());
                // When the importer reports a jar-in-jar import, streamer files are kept here and
                // doImportImplJarOfJars deletes them once after all entries.
                if (importerResult != null && !importerResult.isJarInJarImport()) {
                    //cleanup all the input file stream files
                    if (!aPart) {
                        deleteStreamerFiles(importParas);
                    }
                }
                
                LogHelper.finishIxbLogEnvironment(startTime);
             
            }
            PP_GC("doImportImpl FINISH");

            return result;
        }
        finally {
            if (pp != null)
                pp.close();
        }
    }
    

    /**
     * Three cases. A conflict exception copies its conflict elements into the result. Any other
     * exception except IXBMultiTrasanctionExceptionHolder sets its localized message. A holder is
     * unpacked error by error.
     */
    private void setExceptionOnImportResult(IXBExpImpStatus result, Exception opEx) {

        List conflictList = null;
        StringBuilder failureMessage = new StringBuilder();

        if (opEx instanceof IXBConflictException) {
            result.setConflictElements(((IXBConflictException) opEx).getConflictElements());
            return;
        }


        if (!(opEx instanceof IXBMultiTrasanctionExceptionHolder)) {
            result.setFailureMessage(opEx.getLocalizedMessage());
            return;
        }

        IXBMultiTrasanctionExceptionHolder ixbExp = (IXBMultiTrasanctionExceptionHolder) opEx;
        Throwable[] errors = ixbExp.getErrors();

        // Example: a holder with conflict exceptions of 2 and 1 elements and one other error
        // yields 3 conflict elements and that error's message. Messages from several non-conflict
        // errors are joined with no separator, and a holder with only conflicts leaves an empty
        // failure message.
        for (Throwable err : errors) {
            if (err instanceof IXBConflictException) {
                if (conflictList == null) {
                    conflictList = new ArrayList();
                }
                ConflictElement[] conflictElementsRet = ((IXBConflictException) err).getConflictElements();

                for (ConflictElement eachCon : conflictElementsRet){
                    conflictList.add(eachCon);
                }
            } else {
                failureMessage.append(err.getLocalizedMessage());
            }
        }
        if (null !=conflictList && conflictList.size() > 0) {
            ConflictElement[] returnArray = new ConflictElement[conflictList.size()];
            ConflictElement[] conflictArray = (ConflictElement[]) conflictList.toArray(returnArray);
            result.setConflictElements(conflictArray);
        }

        String failureMsg = failureMessage.toString();
        result.setFailureMessage(failureMsg);
    }
    
	private IXBExpImpStatus doImportImpl(WTContainerRef ctx, IXBStreamer rule, IXBStreamer data, boolean
	bOverrideConflicts, boolean bPreviewOnly, boolean bDetailedLog, String selectedActor,
	IXBStreamer pf, IXBStreamer mapping, Boolean validate, String logDisplay, String strDTD,
	Locale currentLocale)
	throws WTException
	{
		try{
			ObjectImportParameters importParas = new ObjectImportParameters();
			importParas.setActionName(selectedActor);
			// A null container falls back to the classic container, and a blank DTD falls back to
			// IxbHelper.calculateStringDTD().
			importParas.setContainer(ctx == null ? getClassicRef() : ctx);
			importParas.setContainerMappingFile(mapping);
			importParas.setDataFile(data);
			importParas.setDetailedLog(bDetailedLog);

			strDTD = (null ==strDTD || strDTD.length()<=0 )?IxbHelper.calculateStringDTD(): strDTD;

			importParas.setDtd(strDTD);
	
			importParas.setGuiId(logDisplay);
			importParas.setLocale(currentLocale);
			importParas.setOverrideConflicts(bOverrideConflicts);
			importParas.setPolicyFile(pf);
			importParas.setPreviewOnly(bPreviewOnly);
			importParas.setRuleFile(rule);
			// Validation comes from the import.parser.validate property, defaulting to true.
			importParas.setValidation(IxbHndHelper.getIxbProperty("import.parser.validate", true));
			return doImportImplSingleJar(importParas,false);	
		}catch(WTPropertyVetoException e1) {
			throw new WTException(e1);
		}
	}

    // unique log file name under the IxbLog temp directory
    public synchronized File getUniqueLogFileName() throws IOException
    {
        String logTempDir = null;
        // Normally the static block has already set IXB_TEMP_DIRECTORY, so logs go under
        // IXBExpImp/IxbLog. If it is still null, the server's wt.temp value is used and stored in
        // the field for later calls.
        if (IXB_TEMP_DIRECTORY == null) {
            WTProperties serverProperties = WTProperties.getServerProperties();
            logTempDir = serverProperties.getProperty("wt.temp");
            IXB_TEMP_DIRECTORY = logTempDir;
        } else
            logTempDir = IXB_TEMP_DIRECTORY;

        logTempDir = logTempDir + File.separator + "IxbLog";

        File dir = new File(logTempDir);
        if (false == dir.exists())
        {
            dir.mkdirs();
        }

        String ext = ".log";
        int iRand = randomNumGenerator.nextInt();
        // Example: time 1000 and random 42 give "1000-42-.log"; the extra dash comes from
        // appending "-" before ext, and a negative random gives names like "1000--7-.log".
        String name = System.currentTimeMillis() + "-" + iRand + "-" + ext;

        return new File(logTempDir ,name);
    }
    
    public synchronized File getUniqueFileNameToSave() throws IOException
	{
		// Only a name is made here; no file is created. Uniqueness rests on the timestamp and the
		// random int: time 1000 and random 42 give "1000-42.expimp". The directory is created
		// again if it is missing.
		String ext = ".expimp";
		int iRand = randomNumGenerator.nextInt();
		
		// current time in ms plus a random number
		String name = System.currentTimeMillis() + "-" + iRand + ext;
		
		File dir = new File(IXB_TEMP_DIRECTORY);
		
		if(false == dir.exists())
		{
			dir.mkdirs();
		}
		
		return new File(IXB_TEMP_DIRECTORY,name);
	}
	
	private static StandardIXBService retriveService() throws WTException
	{
		// Fetches the instance registered with the manager framework, which the static helpers
		// rely on.
		return (StandardIXBService)ManagerServiceFactory.getDefault().getManager(
		StandardIXBService.class);
	}
   
    // create a unique directory
    public synchronized File getUniqueDirectoryNameToSave()
    throws IOException
    {
        // The base name is "<millis>-<random>". If that directory exists, "_1" up to "_9999" are
        // tried in turn and the first free one is kept. When all exist, the last name tried is
        // kept, mkdirs fails and null is returned.
        String name = Long.toString(System.currentTimeMillis());
        int iRand = randomNumGenerator.nextInt();       
        name += "-" + iRand;
        File subDir = new File(IXB_TEMP_DIRECTORY, name);
        if(subDir.exists()){
            for (int i = 1; i < 10000; ++i){
                String curtName = name + "_" + i;
                subDir = new File(IXB_TEMP_DIRECTORY, curtName);
                if(!subDir.exists())
                    break;
            }
        }
        File dir = subDir;
        
        // mkdirs returns false when nothing was created, so an existing directory or a failed
        // creation both yield null.
        if(false == dir.mkdirs())
        {
            dir = null;
        }       
        return dir;
    }
    
    /**
     * Static counterpart of getUniqueDirectoryNameToSave; lookup and I/O errors are logged and
     * null is returned.
     */
    public static File getSaveDirectoryOnServer()
    {
        try 
        {
            return retriveService().getUniqueDirectoryNameToSave();
        }
        
        catch(WTException e)
        {
            PP("getSaveDirectoryOnServer Exception:" + e.toString());
        }
        
        catch(java.io.IOException e)
        {
            PP("getSaveDirectoryOnServer Exception:" + e.toString());
        }
        return null;
    }
    
    // store the client GUI id for progress feedback, keyed by the method context id
    private void setExpImpClientGuiId(String guiId)
    {        
        // The GUI id is stored in WTContext under "exp_imp_op_feedback" plus the method context
        // id; sendProgressMessageToClient reads the same key, so only operations that set a GUI id
        // send progress.
        WTContext wtContext = WTContext.getContext();
        if (guiId != null && wtContext != null)
        {
            Object key = MethodContext.getContext().getId();
            wtContext.put("exp_imp_op_feedback" + key, guiId);
        }
    }
    
    /**
     * Without a stored GUI id for this context nothing is sent and true is returned; otherwise the
     * message is wrapped in ExpImpUpdateMsg and the result of sendFeedback is returned.
     */
    public synchronized boolean sendProgressMessageToClient(String xmlMsg, boolean isEnd, MethodContext context)
    {
        WTContext wtContext = WTContext.getContext();
        String strId = null;
        if (wtContext != null)
            strId = (String) wtContext.get("exp_imp_op_feedback" + context.getId()); 
        if (strId != null)
        {
            ExpImpUpdateMsg updateMsg = new ExpImpUpdateMsg(xmlMsg, strId);
            return context.sendFeedback(updateMsg);                        
        }
        return true;
    }
    
    private static void PP(String aMess)
    {              
        LogHelper.devLog("StandardIXBService: " + aMess);
    }
        
    private static void PPMem(String aMess)
    {
        long free = Runtime.getRuntime().freeMemory();
        PP(aMess + ": free memory=" + free);
    }
    
    /**
     * Logs two lines: one with total and free memory, then one with free memory only.
     */
    private static void PP_GC(String aMess)
    {
        long total = Runtime.getRuntime().totalMemory();
        PPMem(aMess + ": total memory=" + total);
        PPMem(aMess);
    }


    /**
     * Returns the number of a WTPart, WTDocument or EPMDocument; any other type, or null, gives an
     * empty string.
     */
    public String getObjectNumber(Persistable aObject) throws WTException
    {
        if (aObject instanceof WTPart)
    	{	
    		return ((WTPart)aObject).getNumber();
    	}
    	else if (aObject instanceof WTDocument)
    	{
    		return ((WTDocument)aObject).getNumber();
	}
    	else if (aObject instanceof EPMDocument)
    	{
    		return ((EPMDocument)aObject).getNumber();
	}
    	return "";
    }
    
    private WTContainerRef getClassicRef() throws WTException
	{
		return WTContainerHelper.service.getClassicRef();
	}
    
    /**
     * Scans the manifest for the first line containing STANDARD_DTD_ATTR_NAME and hands its value
     * to IxbHelper.checkDTDConflict. No manifest, or no such line, gives false.
     */
    private boolean checkDTDConflict(IxbReadRepository xjar) throws WTException{
		boolean res = false;
		String exportPackageReleaseVersion = "";
		
		InputStream streamToReadManifest = null;
		BufferedReader bReader = null;
		try {
			streamToReadManifest = xjar.getStreamByName("METADATA/" + IxbHelper.JAR_MANIFEST_NAME);
            if(streamToReadManifest == null){
                streamToReadManifest = xjar.getStreamByName(IxbHelper.JAR_MANIFEST_NAME);
            }
			String line = null;
			
			if(streamToReadManifest != null){
				bReader = new BufferedReader(new InputStreamReader(streamToReadManifest,"UTF-8"));
				while( (line = bReader.readLine()) != null)
				{
					if(line.contains(IxbHelper.STANDARD_DTD_ATTR_NAME))
					{
						// The value is the text between the first and second "=": "name=a=b" gives
						// "a".
						exportPackageReleaseVersion = line.split("=")[1];
						res = IxbHelper.checkDTDConflict(exportPackageReleaseVersion);
						break;
					}
				}
			
			}
		}catch(IOException ie){
			throw new WTException(ie);
		}finally{
			try{
				// Closing the reader also closes the stream beneath it; the raw stream is closed
				// only when no reader was built.
				if(bReader != null) bReader.close();
				else if(streamToReadManifest != null) streamToReadManifest.close();
			}catch(IOException exp){
			}
		}		
		return res;
	}
    
    /**
     * Keeps only objects whose numeric id was not yet in exportedObjSet, adding the new ids as it
     * goes; HashSet.add returns false for ids already seen, so across pages each object is
     * exported once.
     */
    private WTHashSet removeAlreadyExportedObjects( WTHashSet queryResult, HashSet<Long> exportedObjSet)
    throws WTException {
    	
    	WTHashSet partialALoneSet  = new WTHashSet();
    	
    	for(Object elem : queryResult){
    		Persistable obj =(Persistable)elem;
    		ObjectIdentifier objId=PersistenceHelper.getObjectIdentifier(obj);
    		if(exportedObjSet.add(objId.getId()))
    			partialALoneSet.add(obj);
    	}
    	return partialALoneSet;
   }

	/**
	 * Fills matchingObjs by walking the generators in windows starting at pageIndex and returns
	 * the index the helper reports for the next call. The loop runs while matchingObjs holds fewer
	 * than pageSize objects and stops once a window reaches the last generator.
	 */
	private int navigate(WTHashSet matchingObjs, ObjectExportParameters  exportParams, int pageIndex,int pageSize) throws WTException{
		int currentPageIndex  = pageIndex;
		int i =0;
		int totalFoundTag =  exportParams.getGenerators().length;
		ObjectSetGeneratorInfo[] genrInfos = null;
		
		while(matchingObjs.size()<pageSize ){
			currentPageIndex=pageIndex;
			int leftTagSize = totalFoundTag - currentPageIndex;
			// Each window holds pageSize/2+1 generators, cut down to those left. Example: pageSize
			// 4 and 10 generators give windows of 3; pageSize Integer.MAX_VALUE gives 1073741824,
			// so every remaining generator fits in one window.
			int thisPageTagSize = pageSize/2+1;
			if(thisPageTagSize>leftTagSize){
				thisPageTagSize = leftTagSize;
			}
			genrInfos = new ObjectSetGeneratorInfo[thisPageTagSize];
			
			for( i=0; i<thisPageTagSize && ((i+currentPageIndex) < totalFoundTag); i++)
			{
				genrInfos[i] = (ObjectSetGeneratorInfo) exportParams.getGenerators()[i+currentPageIndex];
			}

			pageIndex = ObjectSetHelper.accumulateObjectsToPageForGeneratorsAndFilters(
                    matchingObjs, 
                    genrInfos,
                    exportParams.getFilters(),
                    exportParams.getContainer(),
                    pageIndex,
                    pageSize,
                    exportParams.getNavigationCriteria());
			
			PP("    ii is "+ i + "; startingIndex is "+currentPageIndex+"; generatorIds.length: "+(totalFoundTag));
			// When the window reached the last generator no further window is possible, so the
			// loop ends even if the page is not full.
			if(!((i+currentPageIndex) < totalFoundTag)){
				PP("         ii+startingIndex >= generatorIds.length: "+(i+currentPageIndex));
				break;
			}
		}
			return pageIndex;
			
	}

    
    /**
     * The TreeSet sorts identities alphabetically and merges equal strings, so the logged count is
     * the number of distinct display identities, not of objects.
     */
    private void genPreviewMessage(SortedSet  previewResult){
    	int previewSize = 0;
		Iterator it_previewResult = previewResult.iterator();
		LogHelper.userLog("73", ""); 
		while ( it_previewResult.hasNext() )
		{ 
			String previewLog = (String) it_previewResult.next(); 
			LogHelper.userLog("73", previewLog);
			previewSize++;
		}
		LogHelper.userLog("73", "");
		LogHelper.userLog("72", Integer.toString(previewSize));
	}
    /**
     * Reads pages of OBJECT_PAGE_SIZE until one comes back smaller, reusing pageSize to hold the
     * size just found. Only objects whose class has an exporter for the parameters' DTD are
     * listed.
     */
    private void navigateAndPreview(ObjectExportParameters  exportParams, Exporter exporter) throws WTException
    {
        LogHelper.userLog("71");


        int pageSize = ObjectSetHelper.OBJECT_PAGE_SIZE;
        int startingIndex = 0;
        
        SortedSet previewResult = new TreeSet();
        
        // read page by page until a page comes back smaller than the page size
        while (pageSize>=ObjectSetHelper.OBJECT_PAGE_SIZE) 
        {
       		
       		WTHashSet matchingObjs = new WTHashSet();
      		
       		startingIndex= navigate(matchingObjs,exportParams,startingIndex,ObjectSetHelper.OBJECT_PAGE_SIZE);
      		pageSize = matchingObjs.size();

            for(Object elem : matchingObjs){
            	Persistable thePers = (Persistable)elem;
            	Class cls = thePers.getClass();
              
              // Objects with no registered exporter are left out of the preview list.
              if(getExportHandler(cls.getName(), exportParams.getDtd())!=null)
              {
            	  String previewLog = IxbHndHelper.getDisplayIdentityForIxb(thePers);
            	  previewResult.add(previewLog);
              }
           }
        }

        genPreviewMessage(previewResult);
    }

    /**
     * Lists the collection's exportable objects. A null or empty collection still logs the header
     * and a count of 0, while export throws for the same input.
     */
    private void preview(ObjectExportParameters  exportParams, Exporter exporter) throws WTException
    {
        LogHelper.userLog("71");
        
        SortedSet previewResult = new TreeSet();
        
        WTCollection wtColl = exportParams.getCollection();
        
        if( (wtColl!=null) && wtColl.isEmpty()==false) {
	        for(Iterator itr = wtColl.persistableIterator();itr.hasNext();){
          	   final Persistable thePers = (Persistable) itr.next();
	           Class<?> cls = thePers.getClass();
	             
	             if(getExportHandler(cls.getName(), exportParams.getDtd())!=null)
	             {
                     String previewLog = IxbHndHelper.getDisplayIdentityForIxb(thePers);
                     previewResult.add(previewLog);
	             }
	        }
        }

        genPreviewMessage(previewResult);
    }


    
	/**
	 * Exports page by page until a page comes back smaller than OBJECT_PAGE_SIZE, then finalizes
	 * the exporter once. Ids of exported objects are remembered so no object is exported twice
	 * across pages.
	 */
	private void navigateAndExport(ObjectExportParameters  exportParams, Exporter exporter, boolean includeContent) throws java.io.IOException, WTException
	{
		int pageSize = ObjectSetHelper.OBJECT_PAGE_SIZE;
		int foundSize = ObjectSetHelper.OBJECT_PAGE_SIZE;
		int startingIndex = 0;

        // remember the ids of exported objects so that no object is exported twice
        HashSet<Long> expObjects = new HashSet<Long>();

		// With more than one export thread the whole result is asked for in a single page, while
		// the loop test still compares against OBJECT_PAGE_SIZE.
		if(Exporter.getNumThreads() > 1) {
			pageSize = Integer.MAX_VALUE;
		}

			// read page by page until a page comes back smaller than the page size
			while (foundSize>=ObjectSetHelper.OBJECT_PAGE_SIZE)
			{
        	WTHashSet matchingObjs = new WTHashSet();
      		
       		startingIndex= navigate(matchingObjs,exportParams,startingIndex,pageSize);
      		foundSize = matchingObjs.size();

        	if(foundSize > 0){
				LogHelper.userLog("29", Integer.toString(matchingObjs.size()));
				// The count logged above is the page size before de-duplication, so it can exceed
				// the number actually exported.
				exporter.doExport(removeAlreadyExportedObjects(matchingObjs, expObjects));
	
				LogHelper.userLog("73", " ");
			}
			
		}
        exporter.finalizeExport(includeContent);
	}

	/**
	 * Exports the whole collection in one doExport call and finalizes the exporter. A null or
	 * empty collection throws, which doExportImpl's catch turns into outcome false with this
	 * message.
	 */
	private void export(ObjectExportParameters  exportParams, Exporter exporter, boolean includeContent) throws java.io.IOException, WTException
	{
       
		WTCollection wtColl = exportParams.getCollection();
        
        if( (wtColl!=null) && wtColl.isEmpty()==false) {
        	
        	int objCount = wtColl.size();
		LogHelper.userLog("29", Integer.toString(objCount));
			exporter.doExport(wtColl);

        	LogHelper.userLog("73", " ");
        	exporter.finalizeExport(includeContent);
	        }
        else
            throw new WTException("Cannot export empty collection");
        
	}
    
    /**
     * Rejects the array when one conflict code appears with two different resolver codes, listing
     * every resolution in the message. A code repeated with the same resolver is accepted, and the
     * full array, repeats included, is installed. A null array installs nothing.
     */
    private void setConflictResolutions(ConflictResolution[] conflictResolutions) throws WTException{
		Map conflictResMap = null; 
		
		if(conflictResolutions!=null){
			conflictResMap = new HashMap(); 
			for(int index = 0; index < conflictResolutions.length;++index){
				ConflictResolution conflictResolution = conflictResolutions[index];
				// The first resolution seen for a code is what later ones are compared against.
				if(conflictResMap.containsKey(conflictResolution.getConflictCode())){
					if(	!((ConflictResolution)conflictResMap.get(conflictResolution.getConflictCode())).getResolverCode() 
						.equals(conflictResolution.getResolverCode())){
						StringBuilder errorMsg = new StringBuilder();
						errorMsg.append("Conflict resolution duplicated: \n"); 
						for(int errorFeedbackIndex = 0; errorFeedbackIndex < conflictResolutions.length;++errorFeedbackIndex){
							ConflictResolution conf = conflictResolutions[errorFeedbackIndex];
							errorMsg.append(String.format("[ConflictType=%s, ResolutionType=%s]\n", conf.getConflictCode(), conf.getResolverCode()));
						}
						throw new WTException(errorMsg.toString());
					}
				}else{
					conflictResMap.put(conflictResolution.getConflictCode(), conflictResolution);
				}
			}
			ConflictServerHelper.setInputConflictResolutions(conflictResolutions);
		}
	}

	/**
	 * Removes RESOLUTIONS_STORE from the current method context when present; with no context or
	 * no entry it does nothing.
	 */
	private void removeConflictResolutions() throws WTException{
		MethodContext context = MethodContext.getContext();
		if(context !=null && context.get("RESOLUTIONS_STORE") != null){
			context.remove("RESOLUTIONS_STORE");
		}
	}
	
	/**
	*  Logs the import parameters
	*/
	private void logImportParam(ObjectImportParameters importParas, IxbReadRepository jarRepository) throws WTException{
		HashMap parmap = new HashMap();

		String sourceRepo = null;
		String windchillVersion = null;
		String format = null;
		String targetVersion = null;
		String applicationContext = null;

		InputStream streamToReadManifest = null;
        BufferedReader bReader = null;
	    
		// Each manifest line "attr=value" is split at its first "=", so "format=X=Y" gives
		// attribute "format" and value "X=Y". Lines with no "=" or a leading "=" are skipped, and
		// a later line with a known attribute overwrites an earlier one.
		try{
			streamToReadManifest =jarRepository.getStreamByName("METADATA/" + IxbHelper.JAR_MANIFEST_NAME);
            if(streamToReadManifest == null){
                streamToReadManifest = jarRepository.getStreamByName(IxbHelper.JAR_MANIFEST_NAME);
            }
			if(streamToReadManifest != null){
				bReader = new BufferedReader(new InputStreamReader(streamToReadManifest,"UTF-8"));
				String currLine = null;
				while(	(currLine = bReader.readLine()) != null)
				{
					int indexOfEqual = currLine.indexOf("=");
					if(indexOfEqual>0){
						String attr   = currLine.substring(0, indexOfEqual);
						String value = currLine.substring(indexOfEqual+1);
						if(attr.equals("lastKnownRepository")){
							sourceRepo = value;
						}else
						if(attr.equals("windchill-version")){
							windchillVersion = value;
						}else
						if(attr.equals("format")){
							format = value;
						}else
						if(attr.equals(IxbHelper.TARGET_VERSION_ATTR_NAME)){
							targetVersion = value;
						}
						if(attr.equals(IxbHelper.IX_APPLICATION_CONTEXT)){
							applicationContext = value;
						}
					}
				}
			}
		}catch(Exception e){
			throw new WTException(e);
		}finally{
			// Errors while closing are rethrown as WTException here, unlike
			// findLastKnownRepository, which ignores them.
			if(bReader != null) {
		        try{
			        bReader.close();
		        }catch(IOException e){
					throw new WTException(e);
		        }
			}
			if(streamToReadManifest != null) {
		        try{
					streamToReadManifest.close();
		        }catch(IOException e){
					throw new WTException(e);
		        }
			}
		}

		parmap.put("sourceRepository",              sourceRepo);
		parmap.put("windchill-version",             windchillVersion);
		parmap.put("format",                        format);
		parmap.put(IXLogger.TARGET_VERSION,         targetVersion);
		parmap.put(IXLogger.IX_APPLICATION_CONTEXT, applicationContext);
		String localRepository = FederatableServerHelper.getLocalRepository().getDisplayName();
		parmap.put("localRepository",               localRepository);
		String targetContext = null;
		if(importParas.getContainer() != null)
		targetContext=importParas.getContainer().getName();
		parmap.put("context",targetContext);
		parmap.put("actionName",                    importParas.getActionName());
		String  locale  =null;
		if(importParas.getLocale()!=null){
			locale=importParas.getLocale().toString();
		}
		parmap.put("Locale",			locale);
		// Light preview takes precedence over preview; with neither set the mode is "import".
		parmap.put("mode", importParas.isLightPreviewOnly() ? "light preview" : (importParas.isPreviewOnly() ? "preview" : "import"));
		parmap.put("contextMapping",              importParas.isNeedContextMapping());
		
		LogHelper.getLogger(getClass()).getLogger("ImportParameters").logData(parmap, null, null);
	}
	/**
	 * Returns the value of the first lastKnownRepository line in the manifest, or null when there
	 * is no manifest or no such line; close errors are ignored.
	 */
	private String findLastKnownRepository(IxbReadRepository xjar) throws WTException{
		String lastKnownRepository = null;
		InputStream streamToReadManifest = null;
		BufferedReader bReader = null;
		try {
			streamToReadManifest = xjar.getStreamByName("METADATA/" + IxbHelper.JAR_MANIFEST_NAME);
            if(streamToReadManifest == null){
                streamToReadManifest = xjar.getStreamByName(IxbHelper.JAR_MANIFEST_NAME);
            }
			if(streamToReadManifest != null){
				bReader = new BufferedReader(new InputStreamReader(streamToReadManifest,"UTF-8"));
				String line = null;
				while( (line = bReader.readLine()) != null)
				{
					int indexOfEqual = line.indexOf("=");
					if(indexOfEqual>0){
						String attr   = line.substring(0, indexOfEqual);
						String value  = line.substring(indexOfEqual+1);
						if(attr.equals("lastKnownRepository")){
							lastKnownRepository = value;
							break;
						}
					}
				}
			}
		}catch(Exception e){
			throw new WTException(e);
		}finally{
			if(bReader != null) {
				try{
					bReader.close();
				}catch(IOException exp){
				}
			}
			if(streamToReadManifest != null) {
				try{
					streamToReadManifest.close();
				}catch(IOException exp){
				}
			}
		}
		return lastKnownRepository;
	}
	
	/**
	 * Method to check validity of streamer while doing export/import
	 * If server side operation, then streamer must be an instance of IXBSvrStreamer.
	 * Otherwise it must be an IXBStreamer instance.
	 * @param streamer
	 * @param serverSide true in case of server side operation otherwise false
	 * @throws WTException
	 */
	private void validateIXBStreamerForExpImp( IXBCommonStreamer streamer, boolean serverSide) throws WTException{
		// A null streamer is accepted in either mode, since every file except the data file is
		// optional.
		if(null == streamer){
			return;
		}
		// Server-side operations require IXBSvrStreamer and client-side ones require IXBStreamer;
		// each mismatch throws with the expected class name as message argument.
		if(serverSide &&
		   !(streamer instanceof IXBSvrStreamer)
		){
		 throw  new WTException(IXB_RESOURCE, "invalid_streamer_type_for_serverside_export_import", new String[] 	{IXBSvrStreamer.class.getName()});
		}
		if(!serverSide &&
			(!(streamer instanceof IXBStreamer) ))
		{
			throw new WTException(IXB_RESOURCE, "invalid_streamer_type_for_clientside_export_import", new String[] 	{IXBStreamer.class.getName()});
		}
	}
	
	/**
		* Method to check validity of streamers while doing export/import
		* @param expImpParameters
		* @param serverSide true in case of server side operation otherwise false
		* @throws WTException
		*/
	private void validateParametersForExpImp(ExportImportParameters expImpParameters, boolean serverSide) throws WTException{
		// Checks policy and rule files, the element mapping file when context data exists and, for
		// imports, the data and container mapping files.
		validateIXBStreamerForExpImp(expImpParameters.getPolicyFile(), serverSide);
		validateIXBStreamerForExpImp(expImpParameters.getRuleFile(), serverSide);
		if(expImpParameters.getContextData() != null){
			validateIXBStreamerForExpImp(expImpParameters.getContextData().getElementMappingFile(), serverSide); 
		}
		if(expImpParameters instanceof ObjectImportParameters){
			validateIXBStreamerForExpImp(((ObjectImportParameters)expImpParameters).getDataFile(),serverSide);
			validateIXBStreamerForExpImp(((ObjectImportParameters)expImpParameters).getContainerMappingFile(),serverSide);
		}
	}
	
	/**
	 * Stops the engine registered for this repository; doImportImplSingleJar removes that
	 * registration in its finally block, so this works only while that import is running.
	 */
	public boolean stopImport(IxbReadRepository jarReader) throws WTException{
		ImportEngineRepositoryMap.getEngine(jarReader).stop();
		return true;
	}
	
	/**
	 * Turns the accumulated verification data into a report and writes it to a temporary XML file
	 * of the given name. That file is added to the handler's jar under the same name and returned
	 * so the caller can delete it; a null file adds nothing and returns null.
	 */
	private File writeExpVerificationDataToFile(ApplicationExportHandlerTemplate aHandler, String filename) throws WTException
	{
		// Collect the verification data
		Map eventDataList;
		eventDataList = VerificationDataCollectorFactory.getAccumulatedVerificationData();
		VerificationReport expReport = new VerificationReport();
		expReport.addReportData(eventDataList);
		XmlVerificationDataProcessor xmlDataProcessor = new XmlVerificationDataProcessor(expReport);
		
		// Write Report data to temporary xml file
		 File dataFile = xmlDataProcessor.writeReportData(filename);
		 if(dataFile != null){
		 	try{
				aHandler.getJarWriter().addEntry(dataFile,filename);
			 }catch(IOException exp){
				 throw new WTException(exp);
			}
		 }
		 return dataFile;
	}
}
