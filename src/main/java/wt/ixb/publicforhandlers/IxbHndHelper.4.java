package wt.ixb.publicforhandlers;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.parallelImport.CommonAttributeCreationJob;
import wt.ixb.publicforapps.ImportContext;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.util.IXBVersionHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTContext;
import wt.util.WTException;
import wt.vc.OneOffVersioned;
import wt.vc.Versioned;
import wt.vc.views.View;
import wt.vc.views.ViewException;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * Helper for Ixb custom handlers development
 */
public class IxbHndHelper
	extends
	IxbHndCommonHelper
	implements
	IxbHndHelperConstants
{
	
	private static final String CONFLICT_RESOURCE = IXBImpConflictRB.class.getName();
	
	private static ResourceBundle ixbRB = ResourceBundle.getBundle(IxbHndHelper.IXB_RESOURCE, Locale.getDefault());
	
	private final static Logger LOGGER = LogR.getLogger("wt.ixb.handlers");
	
	private static final ReentrantLock folderCreationLock;
	
	private static int queryLengthSize;
	
	private synchronized static Folder createFolder(final String folderPath, final AdminDomainRef domain,
			final WTContainerRef cont) throws WTException
	{

		Folder folder;

		try
		{

			folder = getExistingFolder(folderPath, cont);

			if (null != folder)
			{	
				return folder;
			}

			LogHelper.userLog("folder_does_not_exist", folderPath);
			boolean createCabint = false;
			// A path with no '/' after the first character is a cabinet. "/Default" (index 0) and
			// "Default" (index -1) create cabinets; "/Default/Docs" (index 8) creates a subfolder
			// of "/Default".
			if (folderPath.lastIndexOf('/') <= 0)
				createCabint = true;

			if (createCabint)
			{
				log("getFolder 02a createCabint=<" + folderPath + ">");
				folder = runTask(new Callable<Folder>()
				{

					public Folder call() throws WTException
					{
						String fPath = folderPath;

						// folderPath must be non-empty here, since charAt(0) throws on an empty
						// string. A leading '/' is dropped, so "/Default" becomes cabinet name
						// "Default".
						if (fPath.charAt(0) == '/')
						{
							fPath = fPath.substring(1);
						}

						AdminDomainRef domainRef = domain;

						// The domain is used only for cabinets; subfolder creation takes just the
						// path and container.
						if (domainRef == null)
						{
							domainRef = cont.getContainer().getDefaultDomainReference();
							log("Null domain, using business domain" + domainRef.getName());
						}

						return FolderHelper.service.createCabinet(fPath, domainRef, "", cont);
					}

				});
				LogHelper.userLog("cabinet_created", folderPath);
				log("getFolder 03a cabinet has been created=<" + folder.getFolderPath() + ">");
			}
			else
			{
				log("getFolder 02 createSubFolder=<" + folderPath + ">");
				// The parent path, everything before the last '/', is passed to getFolder before
				// the child is created. For example, "/Default/A/B" gives "/Default/A".
				String super_folder = folderPath.substring(0, folderPath.lastIndexOf('/'));
				getFolder(super_folder, domain, cont);

				// The lock is taken only on the subfolder branch, after the parent has been
				// handled.
				folderCreationLock.lock();
				folder = runTask(new Callable<Folder>()
				{
					public Folder call() throws WTException
					{
						return FolderHelper.service.createSubFolder(folderPath, cont);
					}
				});
				LogHelper.userLog("folder_created", folderPath);
				log("getFolder 03 folder has been created=<" + folder.toString() + ">");

			}
		}
		finally
		{
			// The early return and the cabinet branch never lock, so the lock is released only if
			// this thread holds it.
			if(folderCreationLock.isHeldByCurrentThread()){
				folderCreationLock.unlock();
			}
		}
		return folder;
	}

	/**
	 * Runs the provided {@link Callable} task.
	 * 
	 * <br>
	 * If the current import context has an import executor, the task is
	 * executed by that executor. Otherwise it is executed on the calling thread.
	 * 
	 * 
	 * @param task the task to be executed.
	 * 
	 * @return the task execution result.
	 */
	public synchronized static <K> K runTask(Callable<K> task) throws WTException {

		try {
		    CommonAttributeCreationJob<K> job = new CommonAttributeCreationJob<K>(task);
		    ImportContext importContext = ImportContext.getImportContext();
		    if (null != importContext && null != importContext.getCurrentImportExceutor()) {
		        return importContext.getCurrentImportExceutor().executeTask(job);
		    } else {
		        return job.call();
		    }
		} catch(WTException e) {
		    throw e;
		} catch (Exception e) {
		    throw new WTException(e);
		}

	}

	private static Folder getExistingFolder(String folderPath, WTContainerRef container) throws WTException {
		Folder folder = null;

		try {
			folder = FolderHelper.service.getFolder(folderPath, container);
		} catch (FolderNotFoundException e) {
			log("Error finding folder [" + folderPath + "]. Creating folder in container " + container.getContainer().getName() + " !!!");
		}

		return folder;
	}

	/*
	 * Returns the Folder whose path is given as a parameter of the method.  Note, this
	 * method assumes that the user knows the container for the requested folder (it only
	 * looks for folders in the Classic context) and should only be used when the calling
	 * code is sure that the requested folder is under the Classic context. 
	 *
	 */
	public static Folder getFolder(String folderPath) throws WTException
	{
		Folder folder = null;
		LOGGER.info("getFolder(String folderPath) is DEPRECATED. See stacktrace to find the caller!!!");
		// The stack trace is printed on purpose so the caller of this deprecated method can be
		// found.
		new WTException().printStackTrace();
        // Always resolves against the Classic container and its default domain.
        WTContainerRef container = WTContainerHelper.service.getClassicRef();
        AdminDomainRef domain = container.getContainer().getDefaultDomainReference();

        folder = getFolder(folderPath, domain, container);

		return folder;
	}

	/**
	 * public method for use by other custom handlers
	 *
	 * @param name String name of property
	 * @return String value
	 * @exception WTException
	 */
	public static String getIxbProperty( String name )
		throws WTException
	{
		return getIxbProperty(name, null);
	}

	/**
	 * public method for use by other custom handlers
	 *
	 * @param name String name of property
	 * @param defalt boolean return value if no property
	 * @return boolean value
	 * @exception WTException
	 */
	public static boolean getIxbProperty( String name, boolean defalt )
		throws WTException
	{
		String res = getIxbProperty( name);
		boolean iRes = defalt;
		if ( res != null ) {
			// Only "true" in any case, with surrounding whitespace ignored, gives true. Any other
			// present value, such as "yes", gives false, not the default.
			iRes = "true".equalsIgnoreCase(res.trim());
		}
		log("getIxbProperty boolean res="+iRes);

		return iRes;
	}

	/**
	 * public method for use by other custom handlers
	 *
	 * @param name String name of property
	 * @param defalt int return value if no property
	 * @return int value
	 * @exception WTException
	 */
	public static int getIxbProperty( String name, int defalt )
		throws WTException
	{
		String res = getIxbProperty( name );
		int iRes = defalt;
		if ( res != null ) {
			// " 12 " gives 12. Text that is not an integer throws NumberFormatException, which is
			// unchecked and not a WTException.
			iRes = Integer.parseInt( res.trim() );
		}
		log("getIxbProperty boolean res="+iRes);
		return iRes;
	}

	/**
	 * Method for use by other custom handlers.
	 * Stores the given properties in the current context,
	 * where they stay until finishIxbLocalProperties() is called.
	 * Nothing is stored if props is null.
	 * @exception WTException
	 */
	public static void startIxbLocalProperties( Properties props )
		throws WTException
	{
		log("startIxbLocalProperties props="+props);

		try {
			// A null props leaves any previously stored properties in place. Failures are logged,
			// not thrown.
			if ( props != null ) {
				WTContext.getContext().put(ixbLocalPropertyKey,props);
			}
		} catch ( Exception e ) {
			LogHelper.devExc(e,"startIxbLocalProperties");
		}
	}

	/**
	 * Method for use by other custom handlers.
	 * Removes the local properties from the current context.
	 *
	 * @exception WTException
	 * @see #startIxbLocalProperties
	 */
	public static void finishIxbLocalProperties()
		throws WTException
	{
		log("finishIxbLocalProperties");
		try {
			WTContext.getContext().remove(ixbLocalPropertyKey);
		} catch ( Exception e ) {
			LogHelper.devExc(e,"finishIxbLocalProperties");
		}
	}

	/*
	 * A log method for the class; 
	 * The parameter required is the string to be logged.
	 * it will be prefixed by 'IxbHndHandler: '
	 */
	protected static void log( String message)
	{
		LogHelper.devLog( "IxbHndHandler: " + message );
	}
	
	/**
	 * Check if file name verifies extension.
	 *
	 * @param name: the name of the file to check.
	 * @param extension: the extension to verify.
	 * @return true if the file name verifies the extension, false otherwies.
	 */
	public static boolean verifiesFileNameExtension(String name, String extension) {
		int index = name.lastIndexOf('.');
		if (index == -1) {
			return false;
		}
		// Compares only the text after the last '.', ignoring case. "a.tar.GZ" matches "gz" but
		// not "tar.gz". The extension is given without its dot.
		String nameExt = new String(name.substring(index + 1));
		return nameExt.equalsIgnoreCase(extension);

	}
	
	/*
	 * Checks this attribute to make sure it has a valid value set for it.   If the value
	 * is valid in the XML, then the method returns true.   If it is NOT valid, 
	 * then this behaves differently for a partial import than for a non-partial import.
	 * For a non-partial import it prints an error (stating that the attribute
	 * is missing) and then it throws an
	 * exception. 
	 * For a partial import, the method returns false but does not print an error
	 * and does not throw an exception. 
	 */
	public static boolean checkIntegrityAttributeXml( String value, String att )
			throws LogHelper.IxbException
		{
			// Whitespace-only values count as missing.
			boolean missingAtt = value == null || value.trim().isEmpty();
			if ( missingAtt ) {
				if  (isPartialImport())
				{
					return false;
				}
				else 
				{
					System.err.println("ixb - missing xml tag attribute - <" + att + ">");
					Object[] args = new Object[ 1 ];
					args[ 0 ] = att;
					throw new LogHelper.IxbException(LogHelper.RESOURCE, "78", args);
				}
			}
			return true;
		}
	/**
	 * Check to see if the current import is a Partial Import
	 */
	public static boolean isPartialImport() 
	{
		boolean result  = false;
		Object value = MethodContext.getContext().get( "wt.ixb.import.partialimport" );
		// An absent or non-Boolean value counts as not partial.
		if (value instanceof Boolean) {
			result = ((Boolean) value).booleanValue();
		}
		return result;
	}
	
	public  static File writeManifest(Collection manifest, String zipFilePath) throws WTException
	{
		File oFile = null;
		
		try
		{
			oFile = new File(zipFilePath);
			OutputStream out = new FileOutputStream(oFile);
			BufferedWriter writer = null;
		
			writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				
		
			Iterator i = manifest.iterator();
			int index = 0;
			writer.write(ixbRB.getString("89")+"\n");						
			writer.write("-------------------------\n");
			
			for (; i.hasNext(); ++index)
			{
				// Every element must be a String. Any other type, like any I/O failure, ends in a
				// logged error and a null return.
				String oid = (String)i.next();
				writer.write(oid+"\n");
			}
			writer.write("-------------------------\n");
			// The count equals the number of oids written, so three oids give the total "3", with
			// no trailing newline.
			writer.write(ixbRB.getString("total_exp_objs")+ " " + index);
			writer.close();
			out.close();			
		}
		catch(Exception e)
		{
			LogHelper.devExc(e,"Exception when writing manifest to jar file");
			return null;
		}
		
		return oFile;
	}
	
	/**
	 * Finds the objects of the given type and containing the given roleA and roleB objects.
	 * @param cl class type
	 * @param usedBy roleA object
	 * @param uses roleB object
	 * @return a Query result, empty if no any found, or null in case of exception
	 * @exception WTException
	 */
	public static QueryResult findAlreadyImportedLinks(Class cl, Persistable usedBy, Persistable uses)
			throws WTException
	{
		log("findAlreadyImportedLink started...");
		log("   cl    ="+cl.getName()+"\n"+
			"   usedBy="+usedBy+"\n"+
			"   uses  ="+uses);
		try {
			QueryResult qr = null;
			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere( new SearchCondition( cl, "roleAObjectRef.key", "=",
					PersistenceHelper.getObjectIdentifier(usedBy) ) );
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( cl, "roleBObjectRef.key", "=",
					PersistenceHelper.getObjectIdentifier(uses) ) );
			qr = PersistenceHelper.manager.find( qs );
			// hasMoreElements does not consume, so the caller still receives every row.
			if ( qr.hasMoreElements() ) {
				log("  FOUND OLD LINKS");
			} else {
				log("  NOT FOUND OLD LINKS");
			}
			return qr;
		} catch ( Exception e ) {
			LogHelper.devExc( e,
				"findAlreadyImportedLinks: uses=<"+uses+">, usedBy=<"+usedBy+">");
		}
		// Reached only after an exception; an empty result is returned as an empty QueryResult,
		// not null.
		return null;
	}
	
	/**
	 * Finds the first versioned object of the specified class
	 * and number &amp; modifier from the provided element XML.<br>
	 *
	 * @param cl class type.
	 * @param nsClass the namespace class.
	 * @param importer instance.
	 * @param element the object definition xml element.
	 * 
	 * @return the found object, or null if no any found.
	 *
	 * @exception WTException
	 */
	@Deprecated
	public static Object findAlreadyImportedVersionedObject(Class cl, Class nsClass, IxbElement element,
			Importer importer) throws WTException {
		
		String number = element.getValue("number");
		boolean noError = true;

		try {
			// A missing number throws, here or below, in a non-partial import. It is rethrown as
			// IxbNumberConflictException when a number conflict resolver is present. In a partial
			// import it returns null.
			noError = checkIntegrityAttributeXml(number, "number");
		} catch(LogHelper.IxbException e) {
			if (isNumberConflictResolverPresent()) {
                e = new LogHelper.IxbNumberConflictException();
            } 
			throw e;
		}
		
		if (!noError) {
			return null;
		}
		
		try {
			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere( new SearchCondition( cl, "master>number", "=", number));
			
			String versionId = element.getValue("versionInfo/versionId");
			WTContainerRef existingContainer = getContainerRefFromImporter(element, importer);
			if (versionId == null) {
				// Check for version position...
				try {
					String versionPosition = element.getValue("versionInfo/versionPosition");
					if (null!=versionPosition && !"".equalsIgnoreCase(versionPosition)) {
						versionId = IXBVersionHelper.getVersionIdBasedOnVersionPosition(cl, existingContainer, versionPosition);
					}
				} catch(WTException e) {
					// NOT able to get the version id from information provided. Hence aborting this method call..
					LogHelper.devLog("NOT able to retrieve the Version Id based on Version Position information");
					return null;
				}
			} 
			
			if (versionId == null) {
				LogHelper.devLog("Version Id is found to be null. API cannot find proper object without version id.");
				return null;
			}
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( cl, "versionInfo.identifier.versionId", "=", versionId, false));
			
			String iterationId = getIterationIdBasedOnIterationPosition(element, importer);
			if (iterationId == null) {
				LogHelper.devLog("Iteration Id is found to be null. API cannot find proper object without iteration id.");
				return null;
			}
			qs.appendAnd();
			qs.appendWhere( new SearchCondition( cl, "iterationInfo.identifier.iterationId", "=", iterationId));
			
			String viewName = element.getValue("view");
			if ( viewName != null ) {
				element.getElement("view");
				// If the view is ignored and unknown, no view condition is added, so objects of
				// any view can match.
				boolean ignoreViewException = shouldIgnoreAttribute(element, "view", existingContainer);
				View view = null;
				try {
				    view = ViewHelper.service.getView(viewName);
				} catch(ViewException e) {
				    if (!ignoreViewException) {
				        throw e;
				    }
				}
				if (view != null) {
					qs.appendAnd();
					qs.appendWhere( new SearchCondition( cl, "view.key",
							"=",
							PersistenceHelper.getObjectIdentifier( view )));
				}
			}

			if ( WTContained.class.isAssignableFrom( cl ) ) {
				ContainerSpec cspec = new ContainerSpec();
				WTContainerRef nsref =
					importer.newWTContainerRef(WTContainerHelper.service.getNamespace(nsClass, existingContainer.getContainer()));
				log("Namespace for container "+getPathOfContainer(existingContainer)+
							"and class "+nsClass.getName()+" is "+getPathOfContainer(nsref));
				
				cspec.addSearchContainer(nsref); 
				cspec.setFilterByNamespace(true);
				
				qs.setAdvancedQueryEnabled(true);
				qs.appendAnd();
				qs.appendWhere( WTContainerHelper.getWhereContainerIn( cspec,cl ), 0 );
			}

			if( OrganizationOwnedVersion.class.isAssignableFrom(cl) )
			{
				String globalOrgId = element.getValue("organizationId");    
				// An organization id equal to this placeholder text adds no organization filter.
				if (globalOrgId != null && !globalOrgId.equals("(Secured information)"))
				{
					WTOrganization org = getOrganizationByGlobalOrgId(globalOrgId);
					if (org != null)
					{
						SearchCondition sc =  new SearchCondition( cl, "master>organizationReference.key.id", "=", PersistenceHelper.getObjectIdentifier(org).getId());
						qs.appendAnd();
						qs.appendWhere( sc );
					}
				}
			}
			log("findAlreadyImportedVersionedObject query : " + qs.toString());
			QueryResult qr = PersistenceHelper.manager.find(qs);
			while (qr.hasMoreElements()) {
			    Object candidate = (Object)qr.nextElement();
			    // Only an exact class match is returned. A subclass instance with the same number,
			    // version and iteration is logged and skipped, so the method can return null even
			    // though such a row exists.
			    if (candidate.getClass().equals(cl)) {
			        log("IxbHndHelper.findAlreadyImportedVersionedObject FOUND res=" + candidate);
	                return candidate;
			    } else {
			        LOGGER.info("Found object " + IxbHndHelper.getDisplayIdentityForIxb(candidate) +
			            "of the same identity in subclass: " + candidate.getClass() + " of target class " + cl);
			        LOGGER.info("This may result in uniqueness error!!!");
			    }
			}
		} catch (Exception e) {
			LogHelper.devExc(e,"findAlreadyImportedObject: class=<"+cl.getName()+">");
			return null;
		}
		return null;
	}
	
	private static QuerySpec buildQueryForVersionedObject(Class cl, IxbElement element, Importer importer)
			throws WTException {
		
		QuerySpec qs = new QuerySpec(cl);
		WTContainerRef existingContainer = getContainerRefFromImporter(element, importer);
		String number = element.getValue("number");
		qs.appendWhere(new SearchCondition(cl, "master>number", "=",
				number));
		
		String versionId = element.getValue("versionInfo/versionId");
		// Returns null, not a query, when neither a version id nor a resolvable version position
		// is given, or when no iteration id is found; callers must skip such elements.
		if (versionId == null) {
			// Check for version position...
			try {
				String versionPosition = element.getValue("versionInfo/versionPosition");
				if (null!=versionPosition && !"".equalsIgnoreCase(versionPosition)) {
					versionId = IXBVersionHelper.getVersionIdBasedOnVersionPosition(cl, existingContainer, versionPosition);
				}
			} catch(WTException e) {
				// NOT able to get the version id from information provided. Hence aborting this method call..
				LogHelper.devLog("NOT able to retrieve the Version Id based on Version Position information");
				return null;
			}
		} 

		if (versionId == null) {
			LogHelper.devLog("Version Id is found to be null. API cannot find proper object without version id.");
			return null;
		}			
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(cl, "versionInfo.identifier.versionId", "=",
				versionId, false));
		
        if (OneOffVersioned.class.isAssignableFrom(cl)) {
            String oneOffVersionId = element.getValue("versionInfo/oneOffVersionId");
            // A missing oneOffVersionId requires the column to be NULL, so a plain version never
            // matches a one-off of the same version and iteration.
            if (oneOffVersionId == null) {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(cl, "oneOffVersionInfo.identifier.oneOffVersionId", 
                    "IS NULL", false), new int[]{0});
            } else {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(cl, "oneOffVersionInfo.identifier.oneOffVersionId", 
                    "=", oneOffVersionId, false), new int[]{0});
            }
        } 
		
		String iterationId = getIterationIdBasedOnIterationPosition(element, importer);
		if (iterationId == null) {
			LogHelper.devLog("Iteration Id is found to be null. API cannot find proper object without iteration id.");
			return null;
		}
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(cl, "iterationInfo.identifier.iterationId", "=",
				iterationId));

        String viewName = element.getValue("view");
        if (viewName != null) {
            element.getElement("view");
            boolean ignoreViewException = shouldIgnoreAttribute(element, "view", existingContainer);
            View view = null;
            try {
                view = ViewHelper.service.getView(viewName);
            } catch (ViewException e) {
                // A missing view is tolerated when the EXTERNAL_FIND_OBJECTS_INVOCATION
                // custom parameter is set.
                if (!ignoreViewException && (importer.getContextData().getCustomParams() == null
                        || importer.getContextData().getCustomParams().get("EXTERNAL_FIND_OBJECTS_INVOCATION") == null)) {
                    throw e;
                }
            }
            if (view != null) {
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(cl, "view.key", "=",
                        PersistenceHelper.getObjectIdentifier(view)));
            }
        }
        
        return qs;
        
	}
	
	/**
     * Finds the versioned objects of the specified class
     * and number &amp; modifier from the provided element XMLs.
     *
     * @param cl class type.
     * @param nsClass the namespace class.
     * @param importer instance.
     * @param elements the list of object definition XML elements.
     * 
     * @return the found objects, keyed by the object key built from their attributes.
     *
     * @exception WTException
     */
    public static HashMap<String, List<Object>> findAlreadyImportedVersionedObjects(Class cl, Class nsClass,
            List<IxbElement> elements, Importer importer) throws WTException {

        try (final ProfilePoint pp = ProfilePoint
                .profileAction("ProfAction_IxbHndHelper_findAlreadyImportedVersionedObjects")) {


            List<QuerySpec> internalQueries = new ArrayList<>();
            QuerySpec qs = new QuerySpec(cl);
            int currentQuerySpecSize = 0;
            HashMap<String, List<Object>> res = new HashMap<>();
            String CONFLICT_PARAM = "";

            for (int i = 0; i < elements.size(); i++) {
                IxbElement element = elements.get(i);

                String number = element.getValue("number");
                boolean noError = false;

                try {
                    noError = checkIntegrityAttributeXml(number, "number");
                } catch (LogHelper.IxbException e) {
                    // With a number conflict resolver, a missing number becomes a recorded
                    // conflict and the element is skipped. Without one, the first missing number
                    // aborts the whole lookup. In a partial import, noError stays false and the
                    // element is skipped silently.
                    if (isNumberConflictResolverPresent()) {
                        CONFLICT_PARAM = importer.generalConflictSet.getCurrentObjectID();
                        importer.generalConflictSet.addConflict(IXBConflictType.NUMBER_NOT_FOUND_CONFLICT,
                                new IXBImpConflict(CONFLICT_RESOURCE, "111", new Object[] { CONFLICT_PARAM },
                                        CONFLICT_PARAM, true),
                                element, importer, null);
                    } else {
                        throw e;
                    }
                }

                if (noError) {
                    qs = buildQueryForVersionedObject(cl, element, importer);

                    if (qs != null) {
                        String query = qs.toString();
                        currentQuerySpecSize += query.length();
                        internalQueries.add(qs);
                    }

                    // The threshold is checked after a query is added, so a batch can exceed
                    // queryLengthSize by up to one query's length. For example, with a limit of
                    // 4000 and queries of 1500 characters each, the batch runs after the third
                    // (4500).
                    if (currentQuerySpecSize > queryLengthSize) {
                        qs = buildMainQueryForVersionedObjects(internalQueries, cl);
                        executeQueryAndGetResults(qs, cl, res);
                        internalQueries.clear();
                        currentQuerySpecSize = 0;
                    }
                }
            }

            // Failures in this last batch are logged and the results gathered so far are returned.
            // Failures in a batch run inside the loop propagate instead.
            try {
                if (internalQueries.isEmpty() == false) {
                    qs = buildMainQueryForVersionedObjects(internalQueries, cl);
                    executeQueryAndGetResults(qs, cl, res);
                    internalQueries.clear();
                }

            } catch (Exception e) {
                LogHelper.devExc(e, "findAlreadyImportedObject: class=<" + cl.getName() + ">");
                return res;
            }
            return res;
        }
    }
    

	
	private static void addObjectDataForMapping(Object result, HashMap<String, List<Object>> resultHash) throws WTException {
        String number;

        try {
            // getNumber is looked up by reflection, so result need not share a declared type with
            // a number. Every reflection failure is wrapped in a WTException.
            number = (String) result.getClass().getMethod("getNumber", new Class[] {}).invoke(result);
        } catch (SecurityException e) {
            throw new WTException(e);
        } catch (NoSuchMethodException e) {
            throw new WTException(e);
        } catch (IllegalArgumentException e) {
            throw new WTException(e);
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        } catch (InvocationTargetException e) {
            throw new WTException(e);
        }

        String view = null;

        // A null number leaves the object out of the map. Otherwise result must be Versioned.
        if (number != null) {
            // Objects that are not ViewManageable get a null view, which appears as "null" in the
            // key.
            if (result instanceof ViewManageable) {
                view = ((ViewManageable) result).getViewName();
            }
            
            Versioned resVersioned = (Versioned) result;

            String iterationId = resVersioned.getIterationInfo().getIdentifier().getValue();
            String versionId = resVersioned.getVersionInfo().getIdentifier().getValue();
            String oneOffVersionId = null;
            if (resVersioned instanceof OneOffVersioned) {
                oneOffVersionId = ((OneOffVersioned)resVersioned).getOneOffVersionIdentifier().getValue();
            }

            String hashid = buildObjectKeyFromAttributes(number, versionId, iterationId, view, oneOffVersionId);

            // Several objects can share a key; all are kept in its list.
            if (resultHash.containsKey(hashid)) {
                resultHash.get(hashid).add(result);
            } else {
                List<Object> objList = new ArrayList<Object>();
                objList.add(result);
                resultHash.put(hashid, objList);
            }
        }
    }
	
	public static String buildObjectKeyFromAttributes(String number, String versionId, String iterationId, String view,
	        String oneOffVersionId) {
	    // Null parts become the text "null". For example, ("P100", "A", "3", null, null) gives
	    // "P100:A:3:null:null". Lookups must build their key the same way.
	    return number + ":" + versionId + ":" + iterationId + ":" + view + ":" + oneOffVersionId; 
	}
 
}
