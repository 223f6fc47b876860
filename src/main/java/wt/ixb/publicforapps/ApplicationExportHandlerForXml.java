/*
 * Collects exported objects as in-memory JAXB elements plus content files, and writes them into a
 * jar file on the server. storeDocument keeps each element keyed by ufid (or localId) and records
 * its file name in an import list ordered by import priority. Content streams go straight into the
 * jar under a CONTENTS directory, with names made unique. After all documents are stored,
 * finalizeAdditionalInfo merges or writes the elements and then writes importList.txt.
 * finalizeExport then deletes the temporary files and the save directory. Every write goes through
 * one lazily created jar writer.
 */
package wt.ixb.publicforapps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.csm.navigation.ImageHolder;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContained;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarWriter;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.impl.jaxb.IxbJaxbElement;
import wt.ixb.impl.jaxb.JAXBUtil;
import wt.ixb.impl.jaxb.Mapping;
import wt.ixb.impl.jaxb.Multiformat;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.ImportPriorityComparator;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class ApplicationExportHandlerForXml extends ApplicationExportHandlerTemplate
{
	protected static final String JAXB_RESOURCE = "wt.ixb.impl.jaxb.jaxbResource";
	private static final String RESOURCE = "wt.ixb.publicforapps.publicforappsResource";
	private static final String CLASSNAME = ApplicationExportHandlerForXml.class.getName();

	/**
	 * Locale used to localize log messages; taken from the constructor argument or, when that is
	 * null, from the session.
	 */
	Locale userLocale = null;

	MethodContext cntx = null;
	private File jarFile;
	protected File saveDir;
	
	private IXBJarWriter jarWriter;

	/**
	 * Counter shared by document file names and by the suffixes of colliding content names, so the
	 * suffixes for one name are not consecutive.
	 */
	private int fileNum = 0;
	protected Object jaxbObject;

	public static final String CONTENTS_DIR_NAME = "CONTENTS";

	/**
	 * Bare content names (without the CONTENTS/ prefix) already handed out by
	 * computeUniqueFileName.
	 */
	private HashSet contentFileNames = new HashSet();
	/**
	 * Container path mapped to a Vector of tags, filled by storeAdditionalInfo.
	 */
	private Map containerMap = new HashMap();
	/**
	 * Files and directories removed by cleanUpTempFiles when the export is finalized.
	 */
	protected HashSet<File> tempFiles = new HashSet<File>();
	private List manifestInfos = new LinkedList();
	/**
	 * Wrapped in synchronized maps because storeDocument is not synchronized, yet several callers
	 * may put into these maps.
	 */
	protected Map<String,IxbJaxbElement> elements = Collections.synchronizedMap(new HashMap<String, IxbJaxbElement>());
	protected Map<String,String> masterUfidToUfidMap = Collections.synchronizedMap(new HashMap<String, String>());
	protected Map<String,String> localIdToUfidMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Keys are ImportPriority values ordered by ImportPriorityComparator, and values are sets of
	 * file names; iterating the map yields the import list order.
	 */
	private TreeMap filesMap = new TreeMap(new ImportPriorityComparator());
	
	public static final String NAME_IS_TAG	= "TAG";

	/**
	 * Failures to obtain the server save file or directory are only logged, which leaves jarFile
	 * and saveDir null. The user log level defaults to 200 when the property is unset.
	 */
	ApplicationExportHandlerForXml(IXBExpImpStatus exportResult, Locale locale) throws WTException
	{
		try
		{
			this.jarFile = StandardIXBService.getSaveFileOnServer();
			this.saveDir = StandardIXBService.getSaveDirectoryOnServer();
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "ApplicationExportHandlerForXml");
		}
		this.cntx = MethodContext.getContext();
		this.exportResult = exportResult;
		this.userLocale = locale == null ? (Locale)SessionContext.getContext().get("wt.ixb.locale-" + SessionContext.getContext().getSessionId()) : locale;
		this.userLogLevel = IxbHndHelper.getIxbProperty("client.log.level", 200);
		setMultiple(true);
	}

	/**
	 * Unlike the other constructor, this one leaves cntx, exportResult and userLocale unset.
	 */
	public ApplicationExportHandlerForXml(File jarFile, File saveDir) throws WTException
	{
		try
		{
			this.jarFile = jarFile;
			this.saveDir = saveDir;
			setMultiple(true);
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "ApplicationExportHandlerForXml");
		}
	}

	/**
	 * Tracked temp files are removed first, then every direct entry of saveDir, then saveDir
	 * itself. Deleting a directory that still has entries fails, and that failure is only logged.
	 */
	private void cleanTempDir() throws WTException
	{
		try
		{
			cleanUpTempFiles();
			File[] files = saveDir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					if (!f.delete()) LogHelper.devLog("Cannot delete file " + f.getAbsolutePath());
				}
			}
			saveDir.delete();
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "cleanTempDir");
		}
	}

	/**
	 * Directories are emptied one level deep and then removed; files are deleted directly.
	 */
	private void cleanUpTempFiles()
	{

		for (File f : tempFiles)
		{
			if (f.exists())
			{
				if (!f.isDirectory())
				{
					f.delete();
				}
				else
				{
					File[] files = f.listFiles();
					if (files != null)
					{
						for (int i = 0; i < files.length; i++)
						{
							File f1 = files[i];
							f1.delete();
							
						}
						f.delete();
					}
				}

			}
		}
	}

	/**
	 * Cleanup runs whatever the value of success.
	 */
	public void finalizeExport(boolean success) throws WTException
	{
		try
		{
			cleanTempDir();
		}
		catch (Exception e)
		{
			PP("exportObjects finished with exception");
			LogHelper.devExcFinalize(e, "finalizeExport", this);
			throw new WTException(e);
		}
	}

	 public File getJarFile()
	 {
		 return jarFile;
	 }

	 protected File getSaveDir()
	 {
		 return saveDir;
	 }

	 public void createManifest() throws WTException
	 {
		 try
		 {
			 // The manifest is written into saveDir and added to the jar. The file and its parent
			 // directory are both recorded for deletion.
			 File f = IxbHndHelper.writeManifest(manifestInfos, saveDir.getAbsolutePath() + "/" + ApplicationHandlerFactory.MANIFEST_FILE_NAME);
			 getJarWriter().addEntry(f);
			 tempFiles.add(f);
			 File parent = f.getParentFile();
			 tempFiles.add(parent);
		 }
		 catch (Exception e)
		 {
			 LogHelper.devExc(e, "Error at createManifestHeader");
		 }
	 }

	 public void createManifest(File f, String entryName) throws WTException
	 {
		 // A null entry name falls back to the standard manifest file name.
		 String en = entryName != null ? entryName : ApplicationHandlerFactory.MANIFEST_FILE_NAME;
		 try
		 {
			 getJarWriter().addEntry(f, en);
			 tempFiles.add(f);
			 File parent = f.getParentFile();
			 tempFiles.add(parent);
		 }
		 catch (Exception e)
		 {
			 LogHelper.devExc(e, "createManifest");
		 }
	 }

	 public String storeDocument(IxbElement doc) throws WTException
	 {
		 // The schema declaration chosen by format type is passed as the second argument of the
		 // overload.
		 String schemaDecl = Multiformat.getSchemaDeclarationByType(getFormatTypeString());
		 return storeDocument(doc, schemaDecl);
	 }

	 public String storeDocument(IxbElement doc, String encoding) throws WTException
	 {
		 String result = null;
		 try {

			 // Elements that are not IxbJaxbElement are neither stored nor listed, and null is
			 // returned.
			 if (!(doc instanceof IxbJaxbElement)) {
				 return result;
			 }

			 IxbJaxbElement ixbJaxbEl = (IxbJaxbElement)doc;
			 String fileName;

			 // The default name is tag, "-ID-", then the counter, e.g. tag WTPart with counter 3
			 // gives "WTPart-ID-3". A non-null id from JAXBUtil replaces it.
			 fileName = ixbJaxbEl.getTag() + "-ID-" + getFileNum();
			 String key=JAXBUtil.getId(ixbJaxbEl.getSchemaType(),ixbJaxbEl.getRootObject(),ixbJaxbEl,ixbJaxbEl.getTagQName().getLocalPart(), false);

			 if (key != null) {
				 fileName = key;
			 }	else {
				 String invalid = fileName;
			 }

			 // The key falls back to localId when ufid is absent. If both are absent the key is
			 // null, and a later element with the same key replaces the earlier one.
			 String ufidValue = ixbJaxbEl.getValue("ObjectID/ufid");
			 if (ufidValue == null) {
				 ufidValue = ixbJaxbEl.getValue("ObjectID/localId");
			 }
			 elements.put(ufidValue, ixbJaxbEl);

			 String masterUfid = ixbJaxbEl.getValue("masterUfid");
			 if (masterUfid != null) {
				 masterUfidToUfidMap.put(masterUfid, ufidValue);
			 }

			 String localId = ixbJaxbEl.getValue("ObjectID/localId");
			 if (localId != null) {
				 localIdToUfidMap.put(localId, ufidValue);
			 }

			 // In multiple mode every element ends up in one merged file, so the bare name is
			 // listed; otherwise ".xml" is appended to match the per-element files.
			 if (isMultiple()) {

				 addFileNameToImportList(doc, fileName);

			 }	else	{

				 addFileNameToImportList(doc, fileName + ".xml");
			 }
			 result = fileName;
		 }	catch (Exception e) {
			 LogHelper.devExc(e, "storeDocument doc=" + doc + '.');
		 }

		 return result;
	}

	 /**
	  * Post-increment, so the first call returns 0.
	  */
	 protected synchronized int getFileNum()
	 {
		 return this.fileNum++;
	 }

	 /**
	  * Only reserves a unique entry name; no bytes are written here. Types not listed return null.
	  */
	 public String storeContent(Object content) throws WTException
	 {
		 if (content instanceof ApplicationData) return prepareStoreApplicationData((ApplicationData)content);
		 else if (content instanceof String)     return prepareStoreExternalFile((String)content);
		 else if (content instanceof ImageHolder) return prepareStoreImageHolder((ImageHolder)content);
		 else                                    return null;
	 }

	 public String storeContent(File file, String contentName, boolean deleteAfterWriting) throws WTException {
		 String name = storeContent(file, contentName);
		 if (deleteAfterWriting) 
		 {
			 // The source file is deleted only at finalizeExport, after the jar entry has been
			 // written.
			 tempFiles.add(file);
		 }
		 return name;
	 }

	 protected String prepareStoreApplicationData(ApplicationData ad) throws WTException
	 {
		 String fileName;
		 try
		 {
			 fileName = this.computeUniqueFileName(ad.getFileName());
		 }
		 catch (IOException e)
		 {
			 throw new WTException(e);
		 }

		 return fileName;
	 }

	 private String prepareStoreExternalFile(String filename) throws WTException
	 {
		 try
		 {
			 File file = new File(filename);
			 // A missing path or a directory yields null. Only the base name is kept for the
			 // entry.
			 if (!file.exists() || file.isDirectory()) return null;

			 filename = file.getName();
			 filename = this.computeUniqueFileName(filename);
		 }
		 catch (IOException e)
		 {
			 throw new WTException(e);
		 }
		return filename;
	 }

	 private String prepareStoreImageHolder(ImageHolder imageHolder) throws WTException
	 {
		 String fileName;
		 try
		 {
			 // All image holders share the base name, so the second one becomes "ImageHolder-n".
			 fileName = this.computeUniqueFileName("ImageHolder");
		 }
		 catch (IOException e)
		 {
			 throw new WTException(e);
		 }

		 return fileName;
	 }

	 public String storeContent(File file) throws WTException
	 {
		return storeContent(file, file.getName());
	 }

	 public String storeContent(File file, String name) throws WTException
	 {
	   String result = null;
	   try {
	     // Errors opening or writing the file are logged, and null is returned instead of
	     // propagating.
	     result = storeContent(new FileInputStream(file), name);
	   } catch (Exception e) {
	     LogHelper.devExc(e, "storeContent file=" + name + '.');
	   }
	   return result;
	 }

	 private String storeContent(InputStream is, String contentName) throws WTException  {
		 String fileName = null;
		 try
		 {
			 // The name is reserved before writing, so the entry is stored under CONTENTS/ with
			 // that unique name.
			 fileName = this.computeUniqueFileName(contentName);
			 getJarWriter().addEntry(is, fileName);
		 }
		 catch (Exception e)
		 {
			 throw new WTException(e);
		 }

		 return fileName;
	}

	 /**
	  * Example: when "a.txt" is already used and the counter is 5, the name becomes "a-5.txt". A
	  * name whose only dot is at index 0, such as ".cfg", is treated as having no extension and
	  * becomes ".cfg-5". The loop repeats until the candidate is unused.
	  */
	 protected synchronized String computeUniqueFileName(String name) throws IOException
	 {
		String result = name;
		if (contentFileNames.contains(result))
		{
			String extension;
		    int n = result.lastIndexOf('.');
		    String resultN = n > 0 ? result.substring(0, n) : result;
		    extension = n > 0 ? result.substring(n + 1) : "";
			do
			{
				result = n > 0 ? resultN + '-' + getFileNum() + '.' + extension  : resultN + '-' + getFileNum();
			}
			while(contentFileNames.contains(result));
		}

		// The set stores the bare name, while the caller receives it prefixed with CONTENTS/.
		contentFileNames.add(result);
		result = CONTENTS_DIR_NAME + '/' + result;
		return result;
	 }

	public void reallyStoreContent(Object content, Exporter exporter, InputStream is, String extern) throws WTException
	{
			try
			{
				// The stream is written under the given entry name as is; a null stream writes
				// nothing.
				if (is != null) getJarWriter().addEntry(is, extern);
			}
			catch (IOException e)
			{
				throw new WTException(e);
			}
	}

	public synchronized void storeAdditionalInfo(Object obj, IxbDocument doc,
												 String tag) throws WTException
	{
		// Nothing is recorded for package exports or for objects that are not WTContained.
		if (isPackageExport()) return;
		if(!(obj instanceof WTContained)) return;
		String contPath = IxbHndHelper.getPathOfContainer(((WTContained) obj).getContainerReference());
		Vector v = null;
		if(containerMap.containsKey(contPath))
		{
			v = (Vector) containerMap.get(contPath);
		}
		else
		{
			v = new Vector();
			containerMap.put(contPath, v);
		}
		v.addElement(tag);
	}

	public void finalizeAdditionalInfo() throws WTException
	{
		Set keysToRemove = new HashSet();
		// Finalizing with no stored elements raises a localized error.
		if (elements.isEmpty()) {
			throw new WTException(WTMessage.getLocalizedMessage(JAXB_RESOURCE, "NO_JAXB_ELEMENTS_EXPORTED", new Object[0]));
		}
		for(Map.Entry<String,IxbJaxbElement> e : elements.entrySet()) {
			IxbJaxbElement el = e.getValue();
			presenceIsWNCLink: {
				// Link elements whose tag maps to an add-to attribute are dropped as separate
				// entries. Their children are kept and merged into the root element below.
				if (JAXBUtil.isWNCLinkCoreTag(getFormatTypeString(), el.getTag())) {
					String sectionAttrName = Mapping.getAddToAttributeForElement(getFormatTypeString(), el.getTag(), el.getTypeValue());
					if (sectionAttrName != null) {
						keysToRemove.add(e.getKey());
					}
				}
			}
		}
		Map subForeignLinkElements = new HashMap();
		if (!keysToRemove.isEmpty()) {
			for(String key : (Set<String>)keysToRemove ) {
				if (elements.get(key) != null) {
					Map children = (elements.get(key)).getChildrenMap();
					if ((children != null) && (!children.isEmpty())) {
						subForeignLinkElements.putAll(children);
					}
					elements.remove(key);
				}
			}
		}
		List list = new ArrayList(elements.values());
		// Sorts by ascending import priority. A lookup failure counts as equal, and the stable
		// sort then keeps map iteration order for ties.
		Collections.sort(list, new Comparator() {
				public int compare(Object o1, Object o2) {
					int result = 0;
					try {
						IxbElement e1 = (IxbElement)o1;
						IxbElement e2 = (IxbElement)o2;
						result = ImportPriorityComparator.getImportPriority(e1.getTag()) - ImportPriorityComparator.getImportPriority(e2.getTag());
					}
					catch (WTException e) {
						result = 0;
					}
					return result;
				}
		});
		IxbJaxbElement el = null;
		Iterator it = list.iterator();
		int nr = 0;
		String schemaDecl = Multiformat.getSchemaDeclarationByType(getFormatTypeString());
		if (isMultiple()) {
			
			String fileName = Multiformat.getFileNameByType(getFormatTypeString());
			File f = new File(saveDir, fileName);
			try {
				
				while (it.hasNext()) {
					IxbJaxbElement child = (IxbJaxbElement)it.next();
					Object rootObj = child.getRootObject();
					// The first element in priority order becomes the root, and each later one is
					// attached to it. The child key is the priority concatenated with the id, e.g.
					// priority 10 and id "abc" give "10abc".
					if (nr++ == 0) {
						el = child;
					}	else {
						String key = (String)JAXBUtil.getId(getFormatTypeString(), rootObj, child,
										   	child.getTagQName().getLocalPart(), false);
						el.getChildren().put(ImportPriorityComparator.getImportPriority(child.getTag()) + key, rootObj);
						if (child.getForeignMap() != null) {
							el.getSubForeignMap().put(key, child.getForeignMap());
						}
						el.getChildrenMap().putAll(child.getChildrenMap());
					}

				}

				if (el != null && !subForeignLinkElements.isEmpty()) {
					el.getChildrenMap().putAll(subForeignLinkElements);
				}
				if (el != null) {
					// When exporting as a JAXB object, nothing is written to disk or to the jar.
					if (isExportAsJaxbObject()) {
						jaxbObject = el.storeAsJaxbObject();
					}
					else {
						f = el.store(f, schemaDecl);
						getJarWriter().addEntry(f);
					}
				}
				
			}
			catch (IOException e)
			{
				throw new WTException(e);
			}
			finally
			{
				// The merged file is recorded for deletion even if storing or adding it failed.
				if (!isExportAsJaxbObject()) tempFiles.add(f);
			}
		}
		else	{

			while (it.hasNext()) {
				IxbJaxbElement child = (IxbJaxbElement)it.next();
				// In single mode each element gets its own file, named by its id plus ".xml".
				String fileName = (String)JAXBUtil.getId(getFormatTypeString(), child.getRootObject(),
							   child.getTagQName().getLocalPart(), true);
				File f = new File(saveDir, fileName + ".xml");
				f = child.store(f, schemaDecl);
				try
				{
					getJarWriter().addEntry(f);
				}
				catch (IOException e)
				{
					throw new WTException(e);
				}
				finally
				{
					tempFiles.add(f);
				}
			}
		}



		// The import list is written in both modes.
		finalizeImportList();
	}
	
	protected String getFormatTypeString() {
		return getFormatType().toString();
	}

	protected void finalizeImportList() throws WTException
	{
  	// For package exports, neither the import list is written nor the stored elements cleared.
  	if (isPackageExport()) return;
		try
		{
			File f = new File(saveDir, "importList.txt");
			FileOutputStream fos = new FileOutputStream(f);
			PrintStream ps = new PrintStream(fos);
			Iterator varIt = filesMap.values().iterator();
			while(varIt.hasNext())
			{
				// Names within one priority bucket come out in HashSet order, so only the order
				// across buckets is fixed.
				HashSet names = (HashSet)varIt.next();
				Iterator varIt2 = names.iterator();
				while(varIt2.hasNext())
				{
					ps.println(varIt2.next());
				}   
			}
			ps.flush();
			ps.close();
			fos.close();
			getJarWriter().addEntry(f);
			tempFiles.add(f);
			// The stored maps are cleared only after the list reaches the jar; if an earlier step
			// fails, the error is logged and they stay filled.
			cleanupStoredElements();
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "error storing import list");
		}
	}


	
	
	public void storeLogMessage(String bundle, String message, Object[] args) throws WTException
	{
		// The default message level is 200.
		storeLogMessage( bundle,  message,  args, 200);
	}

	public void storeLogMessage(String bundle, String message, Object[] args, int msgLevel) throws WTException
	{
		try
		{
			// A message is kept when its level is at least the user level, e.g. with user level
			// 200, messages at 200 pass and those at 100 are dropped.
			if (userLogLevel <= msgLevel)
			{
				WTMessage msg = new WTMessage(bundle, message, args);
				String localizedMsg = msg.getLocalizedMessage(userLocale);
				// In multithreaded exports each message is prefixed with the thread id.
				if (isMultithreadedExport) localizedMsg = "Thread " + Thread.currentThread().getId() + " | " + localizedMsg;
				storeLogMessage(localizedMsg);
			}
		}
		catch (Exception e)
		{
			LogHelper.devExc(e, "storeLogMessage messageKey=<" + message + '>');
		}
  }

	public void storeLogMessage(String localizedMsg) throws WTException
	{
		// With a GUI the message goes to the client through the stored method context. Otherwise
		// it is appended to a result object, created lazily, only when saving messages is enabled.
		if (ixbWithGUI)
		{
			retriveService().sendProgressMessageToClient(localizedMsg, true, cntx);
		}
		else
		{
			if ( exportResult==null ) 
			{ 
				exportResult = new IXBExpImpStatus(); 
			}
			if (isSaveMsgToResultVector() )
			{
				exportResult.addMessage(localizedMsg);
			}
		}
	}

	public boolean isIxbWithGUI()
	{
		return ixbWithGUI;
	}

	public void setIxbWithGUI(boolean ixbWithGUI)
	{
		this.ixbWithGUI = ixbWithGUI;
	}

	 public int getUserLogLevel()
	 {
		 return userLogLevel;
	 }

	 public void setUserLogLevel(int userLogLevel)
	 {
		 this.userLogLevel = userLogLevel;
	 }

	/**
	 * Synchronized so that concurrent first calls create a single writer. A failed creation is not
	 * cached, so a later call tries again.
	 */
	public synchronized IXBJarWriter getJarWriter() throws WTException
	{
			if (jarWriter == null){
				try
				{
					jarWriter = IxbHndHelper.getIXBJarWriterInstance(jarFile, getProcessWritingInBackground());
				}
				catch (Exception e)
				{
					LogHelper.devExc(e, "ApplicationExportHandlerForXml::getJarWriter");
					throw new WTException(e, "ApplicationExportHandlerForXml::getJarWriter");
				}
			}
			return jarWriter;
	}

  protected synchronized void addFileNameToImportList(IxbElement doc, String fileName) throws WTException
	{
  	// Package exports keep no import list.
  	if (isPackageExport()) return;
  	// Files are grouped by an ImportPriority derived from the document; a repeated name in one
  	// group is kept once.
  	ImportPriorityComparator.ImportPriority key = new ImportPriorityComparator.ImportPriority(doc);
  	Set files = (Set)filesMap.get(key);
  	if (files == null)
  	{
  		files = new HashSet();
  		files.add(fileName);
  		filesMap.put(key, files);
  	}
  	else
  	{
  		files.add(fileName);
  	}
	}

//  ************************************ helper **************************************************

	private static void PP(String s){LogHelper.devLog("ApplicationExportHandlerForXml: "+s);}


  public File getOutput()
    throws WTException {
    return jarFile;
  }

  public Collection<String> getObjectListForManifest()
    throws WTException {
    // Returns the live list that createManifest writes out.
    return manifestInfos;
  }

  public synchronized void addObjectToManifest(String s) {
    // Package exports collect no manifest entries.
    if (isPackageExport()) return;
    manifestInfos.add(s);
  }
  
	public Object getJaxbObject() {
    return jaxbObject;
  }
  
  /**
   * Returns the live map, which cleanupStoredElements empties after the import list is written.
   */
  public Map<String,IxbJaxbElement> getStoredJaxbElement() {
  	return elements;
  }
  
  public Map<String,String> getMasterUfidToUfidMap () {
  	return masterUfidToUfidMap;
  }
  
  public Map<String,String> getLocalIdToUfidMap () {
  	return localIdToUfidMap;
  }

  public IxbJaxbElement getStoredElementById (String key) {
  	return elements.get(key);
  }
  
  /**
   * Only the three id maps are cleared; the import list, content names and temp files are kept.
   */
  protected void cleanupStoredElements() {
	  elements.clear();
	  localIdToUfidMap.clear();
	  masterUfidToUfidMap.clear();
  }
  
}
