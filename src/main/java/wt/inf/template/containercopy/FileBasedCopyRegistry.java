package wt.inf.template.containercopy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.facade.ixb.IxbCommonHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainer;
import wt.inf.template.ContainerCopyHandler;
import wt.inf.template.WTContainerTemplateException;
import wt.inf.template.templateResource;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class maintains the extendable file-based copier registry.
 * Files are found in the registry folder
 * (<Codebase>/registry/inf/template/containercopy).
 * <BR> Any number of files is accepted as long as they all reside in this folder. Each
 * file must have an .xml extension and should be valid IXB3 XML.
 *
 */

public class FileBasedCopyRegistry {

	private static final String RESOURCE = "wt.inf.template.containercopy.containercopyResource";
	private static final String CLASSNAME = FileBasedCopyRegistry.class.getName();
	/**
	 * The directory is resolved once from wt.codebase.location. If it is missing, class
	 * initialization fails and no registry can be built.
	 */
	private static final File loadDir;
	private Map orderMap = new HashMap();
	private Map registryMap = new HashMap();
	private static final String TMPL_RB = templateResource.class.getName();
	private static final Object initLock = new Object();
	private boolean isInited = false;

	static {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			String codebase = props.getProperty("wt.codebase.location");
			StringBuffer buff = new StringBuffer(codebase);
			buff.append(File.separator);
			buff.append("registry");
			buff.append(File.separator);
			buff.append("inf");
			buff.append(File.separator);
			buff.append("template");
			buff.append(File.separator);
			buff.append("containercopy");

			String basePath = buff.toString();

			loadDir = new File(basePath);
			if ( ! loadDir.exists() ) {
				Object[] objs = { basePath };
				throw new WTException(RESOURCE, "10", objs);
			}


		} catch(Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	 /**
	 * Provides a <CODE>ContainerCopyHandler</CODE> instance based on the worklist item's key,
	 * the script file identifier, and the instance of the <CODE>WTContainer</CODE>.
	 *
	 * @param containerClass the <CODE>WTContainer</CODE> Class to ensure the correct Class is returned.
	 * @param workItemKey the normalized <CODE>ContainerCopyWorkItem</CODE >key.
	 * @param scriptId the script identifier for this script file.
	 *
	 * @return the <CODE>ContainerCopyHandler</CODE> instance.
	 * @exception WTException if the operation could not be performed.
	 */
	public ContainerCopyHandler getCopyHandler(Class containerClass,
											   String workItemKey,
											   String scriptId) throws WTException {
		try {
			RegistryKey keySig = new RegistryKey(containerClass, scriptId, workItemKey);
			// The handler class is looked up by exact container class, script id and item key, and
			// a new instance is created on each call.
			Class handlerClass = (Class)registryMap.get(keySig);
			return (ContainerCopyHandler)handlerClass.newInstance();
		} catch(InstantiationException e) {
			throw new WTContainerTemplateException(e);
		} catch(IllegalAccessException e) {
			throw new WTContainerTemplateException(e);
		}
	}

	/**
	 * Loads the registry (relative to the codebase) with the contents of the
	 * *.xml files in the registry directory.
	 *
	 * @exception WTException if the operation could not be performed.
	 */
	public void initialize() throws WTException {
		try {
			 // Only names ending in .xml, in any letter case, are loaded. Files are read in the
			 // order File.list returns them.
			 String[] xmlFiles =  loadDir.list(new FilenameFilter () {
				 public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".xml");
				}
			 });
			 for(int i = 0; i < xmlFiles.length; i++) {
				 // The stream is closed even when parsing or registration fails.
				 try(InputStream is = new FileInputStream(new File(loadDir, xmlFiles[i]));) {
					 IxbDocument document = IxbCommonHelper.newIxbDocument(is,true);
					 updateRegistry(document);
				 }
			 }
		} catch(IOException e) {
			throw new WTContainerTemplateException(e);
		}
	}

	/**
	 * Accepts the <CODE>ContainerCopyWorklist</CODE> object just so it can
	 * remain decoupled from the processing support classes that this mechanism exists for.
	 *
	 * @param containerClass the <CODE>WTContainer</CODE> Class that this worklist is intended for.
	 * @param scriptId the script identifier for this script file.
	 * @param originalList the un-normalized <CODE>ContainerCopyWorkItem</CODE >key <code>List</code>.
	 *
	 * @return the normalized <CODE>ContainerCopyHandler</CODE> <code>List</code>.
	 * @exception WTException if the operation could not be performed.
	 */
	public List massageToDoList(Class containerClass, String scriptId, List originalList) throws WTException {
		// The output follows the script's order, not the input order, and input items the script
		// does not list are dropped. For example, script order [a, b, c] with input [c, x, a]
		// gives [a, c].
		List newList = new ArrayList(originalList.size());
		//Load reg order list for scriptId|Container
		RegistryOrderKey keySig = new RegistryOrderKey(containerClass, scriptId);
		List refList = (List)orderMap.get(keySig);
		int refListSize = refList.size();
		String currWorkItem = null;
		for(Iterator iterator0 = refList.iterator(); iterator0.hasNext();) {
			currWorkItem = (String)iterator0.next();
			if(originalList.contains(currWorkItem)) {
				newList.add(currWorkItem);
			}
		}
		return newList;
	}

	public FileBasedCopyRegistry() throws WTException {
		initialize();
	}

	/* Adds the xml document to the registry. */
	private void updateRegistry(IxbDocument document) throws WTException {
		IxbElement rootElem = document.getRootElement();
		// Several files may declare the same containerClass and scriptId. Their items are then
		// appended to a single order list, in the order the files were read.
		String containerClassName = rootElem.getAttribute("containerClass");
		Class containerClass =  validateContainerClassAttribute(containerClassName);
		String parsedScriptId = rootElem.getAttribute("scriptId");
		RegistryOrderKey orderKey = new RegistryOrderKey(containerClass, parsedScriptId);
		List list = (List)orderMap.get(orderKey);
		if(list == null) {
			list = new ArrayList();
		}
		for(Enumeration enumeration = rootElem.getElements("scriptElement"); enumeration.hasMoreElements();) {
			IxbElement item = (IxbElement)enumeration.nextElement();
			String wiKey = item.getAttribute("workListItemKey");
			//throws an exception if invalid
			String workItemHandlerName = item.getAttribute("itemHandler");
			// Each handler class is loaded and instantiated once here. This checks that it can be
			// created by newInstance and that it implements ContainerCopyHandler.
			Class undefClass = validateItemHandler(workItemHandlerName);
			// Maintain execution order for this particular script file and WTContainer type
			list.add(wiKey);
			//Contruct a reference that scopes the work item item(wiKey) by a
			//particular type of WTContainer(containerClass) and script from a file(parsedScriptId).
			RegistryKey regKey = new RegistryKey(containerClass, parsedScriptId, wiKey);
			// If a key repeats for the same container and script, the later handler replaces the
			// earlier one, while the order list holds the key twice.
			registryMap.put(regKey, undefClass);
		}

		orderMap.put(orderKey, list);
	}

	private Class validateItemHandler(String wiHandler) throws WTException {
		try {
			Class wiClass = Class.forName(wiHandler);
			ContainerCopyHandler wiObject = (ContainerCopyHandler)wiClass.newInstance();
			return wiClass;
		} catch(ClassNotFoundException e) {
			throw new WTContainerTemplateException(e);
		} catch(InstantiationException e) {
			throw new WTContainerTemplateException(e);
		} catch(IllegalAccessException e) {
			throw new WTContainerTemplateException(e);
		} catch(ClassCastException e) {
			throw new WTContainerTemplateException(e);
		}
	}

	private Class validateContainerClassAttribute(String className) throws WTException {
		try {
			Class contClass = Class.forName(className);
			// Subclasses of WTContainer are accepted, and any other class is rejected with
			// template message 210.
			if(!WTContainer.class.isAssignableFrom(contClass)) {
				Object[] objs = { className, WTContainer.class.getName()};
				throw new WTContainerTemplateException(TMPL_RB, templateResource.CONTAINER_CLASS_NOT_A_VALID_CONTAINER, objs);
			} else {
				return contClass;
			}
		} catch(ClassNotFoundException e) {
			throw new WTContainerTemplateException(e);
		}
	}

	class RegistryKey {
		public RegistryKey(Class cls, String scrId, String hName) {
			contClass = cls;
			scriptId = scrId;
			handlerName = hName;
			// The key is the concatenation of class name, script id and item key, and both hashing
			// and equality rest on that string.
			buff = cls.getName()+scriptId+hName;
		}

		public boolean equals(Object obj) {
			return obj instanceof RegistryKey && buff.equals(((RegistryKey)obj).buff);
		}

		public int hashCode() {
			return buff.hashCode();
		}

		Class contClass;
		String scriptId;
		String handlerName;
		String buff;
	}
	class RegistryOrderKey {
		public RegistryOrderKey(Class cls, String scrId) {
			contClass = cls;
			scriptId = scrId;
			// This key puts the script id before the class name, which is the reverse of
			// RegistryKey. Each key type is used only in its own map.
			buff = scriptId + contClass.getName();
		}

		public int hashCode() {
			return buff.hashCode();
		}

		public boolean equals(Object obj) {
			return obj instanceof RegistryOrderKey && buff.equals(((RegistryOrderKey)obj).buff);
		}

		Class contClass;
		String scriptId;
		String buff;
	}
}
