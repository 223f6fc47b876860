package wt.ixb.publicforhandlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.IxbHndHelperConstants;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Importer;
import wt.log4j.LogR;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionToVersionLink;

/**
 * Various utilities supporting Importer and Exporter.
 *
 */

@SuppressWarnings({"deprecation", "rawtypes"})
public class IxbHndHelper extends IxbHndCommonHelper implements IxbHndHelperConstants {
	private static final Logger LOGGER = LogR.getLogger("wt.ixb.handlers");


	// Builds one text from the files in dirName whose names end with fileNameSuffix. The file
	// whose name starts with "main" is the frame, and the other files are joined in the order
	// File.list returns them, which is not sorted. If several files start with "main", the last
	// one listed wins.
	public static String getRegistryDirectoryContentAsString(String dirName, String fileNameSuffix) throws WTException
	{
		String res="";
		String indexBegContent = null;
		int indexBody, lengthBody=("BODY").length();
		try {
			String fileName;
			String[] list = getListOfFilesInDir(dirName);

			// If the directory does not exist, list is null and list.length throws. The catch
			// below then makes the method return null.
			for(int i=0; i<list.length; i++) {
				String content="";
				fileName = list[i];
				if( verifiesFileNameExtension(fileName, fileNameSuffix) ) {
					String fileContentAsString = getFileContentAsString(fileName, dirName);
					content = fileContentAsString;

					if(fileName.startsWith("main")) 
						indexBegContent=content;
					else
						res += content;
				}
			}
			// Without a "main" file, indexBegContent stays null, so no joined content is returned.
			LogHelper.assertValue(indexBegContent!=null);
			// the other files' content replaces the BODY marker of the main file
			indexBody = indexBegContent.indexOf("BODY");
			String str1=null,str2=null;

			// Only the first BODY is replaced. Each line carries the "\n" added when the file was
			// read. For example, a main file "<a>BODY</a>" with others "x" and "y" gives
			// "<a>x\ny\n</a>\n". If there is no BODY, res keeps only the other files and the main
			// file's text is dropped.
			if(indexBody >= 0) {
				str1=indexBegContent.substring(0, indexBody);
				str2=indexBegContent.substring(indexBody+lengthBody);
				res=str1+res+str2;
			}

		} catch(Exception e) {
			LogHelper.devExc(e, "getDirectoryContent dirName=<"+dirName+">");
			res = null;
		}
		return res;
	}

	public static String[] getListOfFilesInDir(String path) throws WTException
	{
		String[] res;
		try {
			File dir = new File(path);
			res = dir.list();
		} catch(Exception e) {
			LogHelper.devExc(e, "getListOfFilesInDir path=<"+path+">");
			res = null;
		}
		return res;
	}

	// Reads with the platform default charset and ends every line, including the last, with "\n",
	// so CRLF files come back with LF. Returns null on any read failure.
	private static String getFileContentAsString(String fileName, String path) throws WTException{
		String res;
		InputStream inp;
		BufferedReader bufReader;
		StringWriter output;
		try {
			File srcFile = new File(path,fileName);
			inp = new FileInputStream(srcFile);
			bufReader = new BufferedReader(new InputStreamReader(inp));
			output = new StringWriter();
			while (true) {
				String line = bufReader.readLine();
				if(line == null)
					break;
				output.write(line+"\n");
			}
			inp.close();
			bufReader.close();
			res = output.toString();
		} catch(Exception e) {
			LogHelper.devExc(e, "getFileContentAsString fn=<"+fileName+">,path=<"+path+">");
			res=null;
		}
		return res;
	}


	/**
	 * Get WTObject by provided attr. and val.
	 * @param ClCn WTObject type
	 * @param attrName Name of the attribute
	 * @param attrVal Value of the attribute
	 * @exception wt.util.WTException
	 */
	public static WTObject getWTObject(Class ClCn, String attrName, String attrVal) throws WTException {
		// Returns the first match only, or null on no match or any error. The printed stack trace
		// shows who still calls this.
		WTObject res = null;
		try {
			QuerySpec qs = new QuerySpec(ClCn);
			qs.appendWhere(new SearchCondition(ClCn, attrName, "=", attrVal, false));
			LOGGER.info("GETWTOBJECT SHOULD NOT BE CALLED ANYMORE! CONVERT TO 7.0");
			new WTException().printStackTrace();
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (WTObject)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "getIteratedObjectOfNumber: "+attrName+" = <"+attrVal+">");
		}
		return res;
	}



	// Null gives null. An Iterated gives its master, and anything else must already be Mastered or
	// the cast throws.
	public static Mastered makeSureItIsMaster(Persistable ob) {
		Mastered res = null;
		if(ob!=null) {
			if(ob instanceof Iterated) {
				res = ((Iterated)ob).getMaster();
			} else {
				res = (Mastered)ob;
			}
		}
		return res;
	}


	public static InputStream getSetupFileInputStream(String propKey, String suffix, String fileNameExtension) throws WTException, FileNotFoundException
	{
		InputStream res=null;
		String fileName = getSetupFileName(propKey, suffix);
		log("XML File name :"+fileName);
		try {
			res = getRegistryDirectoryContentAsInputStream(fileName, fileNameExtension);			
		} catch(Exception e) {
			// On failure, logs user error "13" for the file and returns null instead of throwing.
			LogHelper.userError("13", fileName);
		}
		return res;
	}


	// If the property is not set, the default path is
	// <wt.codebase.location>/registry/ixb/<fileName0>. Returns null on failure.
	public static String getSetupFileName(String propertyNeme, String fileName0) throws WTException
	{
		String res;
		try {
			String codeBase = WTProperties.getLocalProperties().getProperty("wt.codebase.location");
			String subPath = "registry" + File.separator + "ixb" + File.separator + fileName0;
			String defVal = codeBase + File.separator + subPath;
			res = getIxbProperty(propertyNeme, defVal);
		} catch(Exception e) {
			LogHelper.devExc(e, "getSetupFileName propertyName="+propertyNeme);
			res = null;
		}
		return res;
	}


	public static Persistable getObjectOfObjId(String objId) throws WTException {
		return getObjectOfObjId(getObjectIdentifierOfString(objId));
	}
	public static Persistable getObjectOfObjId(ObjectIdentifier objId) throws WTException {
		Persistable res=null;
		try {
			// Loading the class first makes an unknown class name fail here, so the method returns
			// null. A null objId, as produced by a failed parse, also ends in null.
			Class cl = Class.forName(objId.getClassname());
			try {
				res = PersistenceHelper.manager.refresh(objId);
			} catch(ObjectNoLongerExistsException e) {
				res=null; 
			}

		} catch(Exception e) {
			LogHelper.devExc(e, "getObjectOfObjId: objId="+objId);
			res=null;
		}
		return res;
	}


	// Delegates to the local-id attribute handler registered on the importer. Failures are logged,
	// not rethrown.
	public static void rememberNewObjectInfoForOldObjectId(Persistable newOb, boolean objectIsReallyNew, String oldObjectId, Importer owner) throws WTException
	{
		log("rememberNewLocalIdForOldObjectId: newOb=" + newOb + ", objectIsReallyNew=" + objectIsReallyNew + ", oldObjectId=" + oldObjectId);
		try {
				ExpImpForLocalIdAttr expImpForLocalIdAttrForCat = (ExpImpForLocalIdAttr)owner.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
				expImpForLocalIdAttrForCat.rememberNewObjectInfoForOldObjectId(newOb, objectIsReallyNew, oldObjectId, owner);
		} catch(Exception e) {
			LogHelper.devExc(e, "rememberNewLocalIdForOldObjectId: newOb=" + newOb + ", objectIsReallyNew=" + objectIsReallyNew + ", oldObjectId=" + oldObjectId);
		}
	}
	// Has no catch, so handler exceptions reach the caller. The result may be null when the id is
	// unknown.
	public static Boolean getObjectIsNewByOldObjectId(String objId, Importer owner) throws WTException
	{
		ExpImpForLocalIdAttr expImpForLocalIdAttrForCat = (ExpImpForLocalIdAttr)owner.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
		Boolean res = expImpForLocalIdAttrForCat.getObjectIsNewByOldObjectId(objId, owner);
		return res;
	}
	public static Persistable getNewObjectByOldObjectId(String objId, Importer owner) throws WTException
	{
		Persistable res = null;
		try {
			ExpImpForLocalIdAttr expImpForLocalIdAttrForCat = (ExpImpForLocalIdAttr)owner.attributeExporterImporterManager.getAttributeExporterImporter(ExpImpForLocalIdAttr.class);
			res = expImpForLocalIdAttrForCat.getNewObjectByOldObjectId(objId, owner);
		} catch(Exception unknown) {
			LogHelper.devExc(unknown, "getNewLocalIdByOldLocalId: unable to find NewLocalId by OldLocalId = <"+objId+">");
		}
		return res;
	}

	/**
	 * ObjectIdentifier Of String. Returns ObjectIdentifier
	 * @param objectId The objId
	 * @exception wt.util.WTException
	 */
	@Deprecated
	public static ObjectIdentifier ObjectIdentifierOfString(String objectId) throws WTException {
		return getObjectIdentifierOfString(objectId);
	}
	/**
	 * ObjectIdentifier Of String. Returns ObjectIdentifier
	 * @param objectId The objId
	 * @exception wt.util.WTException
	 */
	public static ObjectIdentifier getObjectIdentifierOfString(String objectId) throws WTException {
		ObjectIdentifier res = null;
		try {
			// Expects "className:number" and splits at the last colon, so "wt.folder.Folder:1234"
			// gives class wt.folder.Folder and id 1234. With no colon, or a non-numeric id or an
			// unknown class, the method returns null.
			int index = objectId.lastIndexOf(':');
			String className = objectId.substring(0, index);
			String oid = objectId.substring(index+1);
			long id = Long.parseLong(oid);
			Class cl = Class.forName(className);
			res = ObjectIdentifier.newObjectIdentifier(cl, id);
		} catch(Exception e) {
			LogHelper.devExc(e, "Can not convert objId <"+objectId+"> into ObjectIdentifier");
			res = null;
		}
		return res;
	}

	/**
	 * Get WTObject reference by OldId. Returns WTObject
	 * @param oldId The identifier
	 * @exception wt.util.WTException
	 */
	public static WTObject getWTObjectectOfOldId(String oldId, Importer owner) throws WTException {
		// Returns null both when the old id was not imported and when the object is not a
		// WTObject.
		WTObject res = null;
		try {
			Persistable ob = getNewObjectByOldObjectId(oldId, owner);
			if(ob == null)
				LogHelper.devError("There is no imported object with original identifier "+oldId); 
		
			else res = (WTObject)ob;

		} catch(Exception e) {
			LogHelper.devExc(e, "oldId="+oldId);
		}
		return res;
	}

	/**
	 * Get Mastered Object by provided attr. and val.
	 * @param cl WTObject type
	 * @param attrName Name of the attribute
	 * @param attrVal Value of the attribute
	 * @exception wt.util.WTException
	 */
	public static Mastered getMasterObject(Class cl, String attrName, String attrVal) throws WTException {
		// Unlike its neighbours, this method lets query exceptions reach the caller. Only the
		// first match is returned.
		Mastered res = null;
		LOGGER.info("Attepmting a non-container aware query! Please convert to 7.0!!!");
		QuerySpec qs = new QuerySpec(cl);
		qs.appendWhere(new SearchCondition(cl, attrName, "=", attrVal, false));
		QueryResult qrIt = PersistenceHelper.manager.find(qs); 
		if ( qrIt.hasMoreElements() )
			res = (Mastered)qrIt.nextElement();
		return res;
	} 

	/**
	 * Get Iterated object by provided attrName and attrValue.
	 * @param clCn The iterated object class
	 * @param attrName Name of the attribute
	 * @param attrVal Value of the attribute
	 * @exception wt.util.WTException
	 */
	@Deprecated
	public static Iterated getIteratedObject(Class clCn, String attrName, String attrVal) throws WTException {
		Iterated res = null;
		try {
			QuerySpec qs = new QuerySpec(clCn);
			qs.appendWhere(new SearchCondition(clCn, attrName, "=", attrVal, false));
			LOGGER.info("A non-container aware method was called, convert to 7.0. See stack trace to fix your problem.");
			new WTException().printStackTrace();
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (Iterated)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "getIteratedObjectOfNumber: "+attrName+" = <"+attrVal+">");
		}
		return res;
	}





	// The container filter is added only for WTContained classes, and the organization filter only
	// for OrganizationOwnedVersion classes with a non-null org. The query has no ordering, so with
	// several matches the one returned is not fixed by the query.
	public static Iterated getIteratedObjectOfNumber(Class clCn, String attrName, String attrValue, 
			WTContainerRef ic, WTOrganization org) throws WTException{
		Iterated res = null;
		try {
			QuerySpec qs = new QuerySpec(clCn);
			qs.appendWhere(new SearchCondition(clCn, attrName, "=", attrValue, false));
			boolean searchInAdminDomainOnly = true;
			if(WTContained.class.isAssignableFrom(clCn)) {
				ContainerSpec cs = new ContainerSpec();
				cs.addSearchContainer(ic);
				cs.setFilterByNamespace(searchInAdminDomainOnly);
				qs.setAdvancedQueryEnabled(true);
				qs.appendAnd();
				// Index 0 ties the container condition to the first, and only, class in the
				// QuerySpec.
				qs.appendWhere(WTContainerHelper.getWhereContainerIn(cs, clCn),0);
			}
			if(OrganizationOwnedVersion.class.isAssignableFrom(clCn) && org!=null) {
				SearchCondition sc = new SearchCondition(clCn, "master>organizationReference.key.id", "=", 
						PersistenceHelper.getObjectIdentifier(org).getId());
				qs.appendAnd();
				qs.appendWhere(sc);
			}


			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (Iterated)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "getIteratedObjectOfNumber: "+attrName+" = <"+attrValue+">");
		}
		return res;
	} 

	@Deprecated
	public static Persistable getObjectByObjectReferenceElement(IxbElement objectReferenceElement, Importer owner) throws WTException
	{
		List<IxbElement> list = new ArrayList<>();
		list.add(objectReferenceElement);
		Map<IxbElement, Persistable> map = getObjectByObjectReferenceElement(list, owner);
		// Returns null when the element cannot be resolved.
		return map!=null ? map.get(objectReferenceElement) : null;
	}

	// Each element is resolved through the importer's old-to-new id records, trying ufid, localId,
	// objectId and customId/number in that order. Elements that match none of these and have no
	// ufid are left out of the result.
	public static Map<IxbElement, Persistable> getObjectByObjectReferenceElement(List<IxbElement> objectReferenceElements, Importer owner) throws WTException
	{
		Map<IxbElement, Persistable> result = new HashMap<IxbElement, Persistable>();
		Map<WTContainerRef, List<String>> container2ufidList = new HashMap<WTContainerRef,List<String>>();
		Map<String, List<IxbElement>> ufidToObRefs = new HashMap<String, List<IxbElement>>();
		
		for(IxbElement element : objectReferenceElements) {
			Persistable res = getNewObjectByElementAndTag(element, "ufid", owner);
			if(res == null)
				res = getNewObjectByElementAndTag(element, "localId", owner);
			if(res == null)
				res = getNewObjectByElementAndTag(element, "objectId", owner);
			if(res == null)
				res = getNewObjectByElementAndTag(element, "customId/number", owner);
			
			if(res != null) {
				result.put(element, res);
				continue;
			}
				
			String ufid = element.getValue("ufid");
			if(ufid != null) {
				log("getObjectByObjectReferenceElement ufid="+ufid);
				// In an archive restore, each ufid is looked up directly. The result is stored
				// even when it is null.
				if(ArchiveHelper.isArchiveRestoreContext(owner)) {
					res = getObjectOfUfid(ufid);
					result.put(element, res);
				} else {
					// The container is chosen by later steps overriding earlier ones: the target
					// container, then the XML path (only when useContainerFromXML), then the
					// containerMapping entry, then getMappedContainer.
					WTContainerRef cont = owner.getTargetContainerRef();
					String containerPath = (String)element.getValue("objectContainerPath");
					if(containerPath != null) {
						if(owner.isUseContainerFromXML()) {
							WTContainerRef newContainer = owner.getContainerRefFromPath(containerPath);
							cont = newContainer;
						}

						Hashtable containerMapping = owner.getContainerMapping();
						if(containerMapping != null) {
							WTContainerRef newContainer = (WTContainerRef) containerMapping.get(containerPath);
							if(newContainer != null) 
								cont = newContainer;
						}
					} 
					WTContainerRef newCont = getMappedContainer(element, owner);
					if(newCont != null)
						cont = newCont;

					// Ufids are grouped per container so that each container needs one batch
					// lookup.
					List<String> ufidList = container2ufidList.get(cont);
					if(ufidList == null) {
						ufidList = new ArrayList<String>();
						container2ufidList.put(cont, ufidList);
					}
					ufidList.add(ufid);
					List<IxbElement> thisUfidObRefs = ufidToObRefs.get(ufid);
					if(thisUfidObRefs == null) {
						thisUfidObRefs = new ArrayList<IxbElement>();
						ufidToObRefs.put(ufid, thisUfidObRefs);
					}
					thisUfidObRefs.add(element);
				}
			}
		}

		Map<String,Object> ufid2object = new HashMap<String,Object>();
		for(Map.Entry<WTContainerRef, List<String>> entry : container2ufidList.entrySet()) {
			List<String> ufidList = entry.getValue();
			Map<String,?> obs;
			if(isCollaborationIntent())
				obs = getObjectsOfUfids(ufidList);
			else
				obs = getObjectsOfBirthUfids(ufidList, entry.getKey());
			// If the same ufid was queued under two containers, the object found last overwrites
			// the earlier one.
			ufid2object.putAll(obs);
		}
		// Elements whose ufid was not found in any lookup get no entry in the result.
		for(Map.Entry<String, Object> entry : ufid2object.entrySet()) {
			for(IxbElement element : ufidToObRefs.get(entry.getKey()))
				result.put(element, (Persistable) entry.getValue());	
		}

		return result;
	}



	// Uses the same tag order as the object lookup. An element unknown to this import counts as
	// not new.
	public static boolean getObjectIsNewByObjectReferenceElement(IxbElement objectRererenceElement, Importer owner) throws WTException
	{
		Boolean res = getObjectIsNewByElementAndTag(objectRererenceElement, "ufid", owner);
		if(res==null)
			res = getObjectIsNewByElementAndTag(objectRererenceElement, "localId", owner);
		if(res==null)
			res = getObjectIsNewByElementAndTag(objectRererenceElement, "objectId", owner);
		if(res==null)
			res = getObjectIsNewByElementAndTag(objectRererenceElement, "customId/number", owner);
		if(res==null) {
			log("getObjectIsNewByObjectReferenceElement could not find obRef in import process info!");
			res = Boolean.FALSE;
		}
		log("getObjectIsNewByObjectReferenceElement res="+res);
		return res;
	}

	private static Persistable getNewObjectByElementAndTag(IxbElement element, String id, Importer owner)throws WTException
	{
		Persistable res = null;
		String objectId = element.getValue(id);
		if(objectId!=null)
			res = getNewObjectByOldObjectId(objectId, owner);
		log("getNewObjectByElementAndTag tag="+id+", id="+objectId+", res="+res);
		return res;
	}
	private static Boolean getObjectIsNewByElementAndTag(IxbElement element, String id, Importer owner)throws WTException
	{
		Boolean res = null;
		String objectId = element.getValue(id);
		if(objectId!=null)
			res = getObjectIsNewByOldObjectId(objectId, owner);
		log("getObjectIsNewByElementAndTag tag="+id+", id="+objectId+", res="+res);
		return res;
	}

	/**
	 * No longer supported; always throws.
	 * @param cl Type of WTObject
	 * @param objectElement The IxbElement providing identifying ObjectIdentifiers
	 * @exception wt.util.WTException always
	 */
	@Deprecated
	public static Object findAlreadyImportedVersionedObject(Class cl, IxbElement objectElement) throws WTException {
		
		throw new WTException("DEPRECATED METHOD. Use findAlreadyImportedVersionedObject (Class cl, IxbElement fileXML, WTContainerRef cont)!!!");
	}

	/**
	 * Find the ObjectToObject link of type Class between two Persistables
	 * @param cl Name of the Class - should implement wt.fc.ObjectToObjectLink
	 * @param usedBy the RoleA of the link
	 * @param uses the RoleB of the link
	 * @exception wt.util.WTException
	 */
	public static ObjectToObjectLink findAlreadyImportedLink(Class cl, Persistable usedBy, Persistable uses) throws WTException {
		// A link matches only when both role keys equal the given objects' identifiers. The first
		// match is returned, and errors give null.
		log("findAlreadyImportedLink started...");
		log("   cl    ="+cl.getName()+"\n"
				+"   usedBy="+usedBy+"\n"
				+"   uses  ="+uses);
		ObjectToObjectLink res = null;
		try {
			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere(new SearchCondition(cl, "roleAObjectRef.key", "="
					, PersistenceHelper.getObjectIdentifier(usedBy)
					));
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(cl, "roleBObjectRef.key", "="
					, PersistenceHelper.getObjectIdentifier(uses)));
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() ) {
				log("  FOUND OLD LINK");
				res = (ObjectToObjectLink)qrIt.nextElement();
			} else {
				log("  NOT FOUND OLD LINK");
			}
		} catch(Exception e) {
			LogHelper.devExc(e, "findAlreadyImportedObject: uses=<"+uses+">, usedBy=<"+usedBy+">");
		}
		return res;
	}



	public static VersionToVersionLink findAlreadyImportedV2VLink(Class cl, WTObject from_orig, WTObject to_orig) throws WTException 
	{
		VersionToVersionLink res = null;
		Iterated from, to;
		// Matching is by branch id, so a link between any iterations of the two branches counts as
		// already imported.
		if( from_orig==null || to_orig==null )
			return null;
		try {
			// Objects that are not Iterated fail this cast. The catch then returns null.
			from = (Iterated)from_orig;
			to = (Iterated)to_orig;
			long fromBranchId = VersionControlHelper.getBranchIdentifier(from);
			long toBranchId = VersionControlHelper.getBranchIdentifier(to);

			QuerySpec qs = new QuerySpec(cl);
			qs.appendWhere(new SearchCondition(cl, "roleAObjectRef.key.branchId", "=", Long.valueOf(fromBranchId)));
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(cl, "roleBObjectRef.key.branchId", "=", Long.valueOf(toBranchId)));
			QueryResult qrIt = PersistenceHelper.manager.find(qs); 
			if ( qrIt.hasMoreElements() )
				res = (VersionToVersionLink)qrIt.nextElement();
		} catch(Exception e) {
			LogHelper.devExc(e, "findAlreadyImportedV2VLink: from=<"+from_orig+">, to=<"+to_orig+">");
		}
		return res;
	}

	/**
	 * Returns the folder at the given path, creating it in the container's default domain if it does not exist
	 * @param folderPath The folder path
	 * @param in The container
	 * @exception wt.util.WTException
	 */
	@Deprecated
	public static Folder getFolder(String folderPath, WTContainerRef in) throws WTException {
		LOGGER.info("getFolder(String folderPath, WTContainerRef cont) is DEPRECATED. See stacktrace to find the caller!!!");
		new WTException().printStackTrace();
		// Missing folders are created in the container's default domain.
		return getFolder(folderPath,in.getContainer().getDefaultDomainReference(),in);
	}

	public static Folder getFolder(String folderPath, AdminDomainRef adminDomainRef, WTContainerRef cont) throws WTException {
		Folder result = null;
		// An existing folder is reused as is, and adminDomainRef applies only to a newly created
		// folder.
		result = getExistingFolder(folderPath, cont);
		if(result!=null) 
			return result;
	
		return createFolder(folderPath, adminDomainRef, cont);
	}

	

}
