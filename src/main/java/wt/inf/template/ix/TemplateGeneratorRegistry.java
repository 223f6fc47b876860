/*
 * Loads the script definitions that tell template generation which fragment generator class
 * handles each worklist item, in what order the items run, and which root element a script starts
 * from. Every .xml file in the registry/inf/template/ix directory under the codebase location
 * defines one container class and script id pair. Its topElement goes into topElementMap, and its
 * scriptElement children go into orderMap, in document order, and into registryMap, keyed by
 * class, script and item. The constructor loads everything, and the public lookups throw
 * IllegalStateException until initialize has completed.
 */
package wt.inf.template.ix;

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

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainer;
import wt.inf.template.TemplateFragmentGenerator;
import wt.inf.template.TmplProps;
import wt.inf.template.WTContainerTemplateException;
import wt.inf.template.templateResource;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class TemplateGeneratorRegistry {
  private static final String RESOURCE = "wt.inf.template.ix.ixResource";
	private static final String CLASSNAME = TemplateGeneratorRegistry.class.getName();
  /**
   * Resolved once at class load; a missing directory makes the class fail to initialize.
   */
  private static final File loadDir;
  private Map orderMap = new HashMap();
  private Map registryMap = new HashMap();
  private Map topElementMap = new HashMap(); // (container class, script id) => top element tag
  /**
   * Set only after every registry file has loaded; a failure part way leaves it false.
   */
  private boolean isInited = false;
	private static final String TMPL_RB = templateResource.class.getName();

	static
	{
		try
		{
			// The property must be set: a null value makes the StringBuffer constructor throw
			// NullPointerException, which also ends class loading. The result is
			// codebase/registry/inf/template/ix.
			String property = WTProperties.getLocalProperties().getProperty("wt.codebase.location");
			StringBuffer buffer = new StringBuffer(property);
			buffer.append(File.separator);
			buffer.append("registry");
			buffer.append(File.separator);
			buffer.append("inf");
			buffer.append(File.separator);
			buffer.append("template");
			buffer.append(File.separator);
			buffer.append("ix");
			String path = buffer.toString();
			loadDir = new File(path);
			if (!loadDir.exists())
			{
				Object args[] =
				{
					path
				};
				throw new WTContainerTemplateException("wt.inf.template.ix.ixResource", ixResource.REGISTRY_DIRECTORY_MISSING, args);
			}
		}
		catch (Throwable throwable)
		{
			throw new ExceptionInInitializerError(throwable);
		}
	}


  // public methods supporting the exporter

  /** return a configured instance of the template generator */
  public TemplateFragmentGenerator getTemplateGenerator(Class container,
                                                        String worklistItem,
                                                        String scriptId)
    throws WTException
  {
    // Returns a new instance per call through the no-argument constructor; the item must be
    // registered for the pair, which holds for items kept by massageToDoList.
    if(!isInited)
      throw new IllegalStateException("TemplateGeneratorRegistry not iniitalized");
    try
    {
      RegistryKey key = new RegistryKey(container, scriptId, worklistItem);
      Class cls = (Class)registryMap.get(key);
      return (TemplateFragmentGenerator)cls.newInstance();
    }
    catch (InstantiationException e)
    {
        throw new WTContainerTemplateException(e);
    }
    catch (IllegalAccessException e)
    {
        throw new WTContainerTemplateException(e);
    }
  }

  /**
    Read in the registry

  */
  public void initialize() throws WTException
  {
    try
    {
      // The suffix check ignores case, so Project.XML is read too; File.list gives no guaranteed
      // order, so when two files define the same pair, which one wins depends on listing order.
      String list[] = loadDir.list(new FilenameFilter() {
				public boolean accept(File file, String s) {
						return s.toLowerCase().endsWith(".xml");
				}
		});
      for(int i = 0; i < list.length; i++)
			{
				InputStream inputStream = new FileInputStream(new File(loadDir, list[i]));
				try
				{
					IxbDocument ixbDocument = IxbHelper.newIxbDocument(inputStream, true);
					updateRegistry(ixbDocument);
				}
				finally
				{
					// The stream is closed even when parsing or validation fails.
					inputStream.close();
				}
			}
      isInited = true;
    }
    catch (IOException ioexception)
    {
        // Only I/O failures are wrapped here; a WTContainerTemplateException from updateRegistry
        // propagates unchanged.
        throw new WTContainerTemplateException(ioexception);
    }
  }

  /**
  Reduce the user worklist to the items registered for the container class
  and script.

  @param container - container class
  @param scriptId - script id
  @param doList - the user worklist
  @return the registered worklist items contained in doList, in registry order
  */
  public List massageToDoList(Class container, String scriptId, List doList)
    throws WTException
  {
    if(!isInited)
      throw new IllegalStateException("Illegal state in TemplateGeneratorRegistry, contact your administrator");
    // The result never holds more distinct items than doList.
    List newList = new ArrayList(doList.size()); // in the worst case, they will be equal
    Iterator iter;
    RegistryOrderKey key = new RegistryOrderKey(container, scriptId);
    // There is no entry for an unregistered class and script, so callers must pass a pair that the
    // registry files define.
    List order = (List)orderMap.get(key);
    for(iter = order.iterator(); iter.hasNext();)
    {
      String worklistItem = (String)iter.next();
      // Each registry entry contributes at most once, so duplicates in doList collapse and items
      // the script does not register are dropped. Example: doList [b, a, b] with order [a, b]
      // gives [a, b].
      if(doList.contains(worklistItem))
        newList.add(worklistItem);
    }
    return newList;
  }

  // implementation

  /**
  Create the registry and load it from the registry directory.
  */
  public TemplateGeneratorRegistry() throws WTException
  {
    initialize();
  }

  /** Create the root element registered for the container class and script */
  public IxbElement getRootElement(Class container, String scriptId, IxbDocument document)
      throws WTException
  {
    if (TmplProps.VERBOSE)
			System.out.println("Top element map has " + topElementMap.size() + " handlers");

    if (!isInited)
      throw new IllegalStateException("Template generator is in an illegal state");

    RegistryOrderKey key = new RegistryOrderKey(container, scriptId);
    // Lookup uses Class.equals, so a subclass of the registered container class does not match its
    // parent's script.
    String s = (String) topElementMap.get(key);
    if(s==null)
    {
	Object[] inserts = {container.getName(), scriptId};
	throw new WTContainerTemplateException(RESOURCE, ixResource.NO_SCRIPT_FOR_CLASS, inserts);
    }
    IxbElement rootElement = document.createRootElement(s);
    return rootElement;
  }

  // validation methods

    /** Validate the class provided is a WTContainer class */
    public Class validateContainerClassAttribute(String className) throws WTException
    {
        Class cls = null;
        try {
            // WTContainer itself and any class or interface extending it pass the check.
            cls = Class.forName(className);
            if (!WTContainer.class.isAssignableFrom(cls)) {
								Object obj[] =
								{
									className, WTContainer.class.getName()
								};
								throw new WTContainerTemplateException(TMPL_RB, templateResource.CONTAINER_CLASS_NOT_A_VALID_CONTAINER, obj);
            }
        } catch (ClassNotFoundException ex) {
            throw new WTContainerTemplateException(ex);
        }
        return cls;
    }

    /** Validate the class provides a template fragment generator  instance */
    private Class validateItemHandler(String className) throws WTException
    {
        Class cls = null;
        try {
            cls = Class.forName(className);
            // The instance is made only to prove the class has an accessible no-argument
            // constructor and implements TemplateFragmentGenerator; a non-generator class fails
            // with ClassCastException rather than WTContainerTemplateException.
            TemplateFragmentGenerator itemhandler = (TemplateFragmentGenerator)cls.newInstance();
        } catch (ClassNotFoundException ex) {
            throw new WTContainerTemplateException(ex);
        } catch (InstantiationException ex) {
            throw new WTContainerTemplateException(ex);
        } catch (IllegalAccessException ex) {
            throw new WTContainerTemplateException(ex);
        }
        return cls;
    }

  /**
   * Reads the containerClass, scriptId and topElement attributes of the root element; reloading a
   * pair replaces its top element and order, while item keys from an earlier file stay in
   * registryMap.
   */
  private void updateRegistry(IxbDocument ixbDocument) throws WTException
  {
    IxbElement rootElement = ixbDocument.getRootElement();
    String containerClassName = rootElement.getAttribute("containerClass");
    Class container = validateContainerClassAttribute(containerClassName);
    String scriptId = rootElement.getAttribute("scriptId");
    String topElementName = rootElement.getAttribute("topElement");
    if(TmplProps.VERBOSE)
			System.out.println("Upating registry with script id '" + scriptId + "'" + " for class " + containerClassName);
    {
      RegistryOrderKey orderKey = new RegistryOrderKey(container, scriptId);
      topElementMap.put(orderKey, topElementName);
      List order = new ArrayList();
      Enumeration enumeration = rootElement.getElements("scriptElement");
      while(enumeration.hasMoreElements())
      {
        IxbElement childElement = (IxbElement)enumeration.nextElement();
        String worklistItem = childElement.getAttribute("workListItemKey");
        // Each handler class is checked as it is read, so one bad entry aborts the whole
        // initialize call.
        Class itemHandlerClass = validateItemHandler(childElement.getAttribute("itemHandler"));
        // Items keep their document order, which becomes the execution order applied by
        // massageToDoList.
        order.add(worklistItem);
        RegistryKey key = new RegistryKey(container, scriptId, worklistItem);
        registryMap.put(key, itemHandlerClass);
      }
      orderMap.put(orderKey, order);
    }
  }

  /**
   * Key of registryMap; equals casts directly and dereferences all three fields, so fields must be
   * non-null and keys are compared only with other RegistryKeys.
   */
  class RegistryKey
  {

    Class cls;
    String scriptId;
    String handlerName;

    public RegistryKey(Class cls, String scriptId, String handlerName)
    {
      this.cls = cls;
      this.scriptId = scriptId;
      this.handlerName = handlerName;
    }

    public boolean equals(Object obj)
    {
      RegistryKey regkey = (RegistryKey)obj;
      boolean flag = false;
      flag = regkey.cls.equals(cls);
      flag = flag && regkey.scriptId.equals(scriptId);
      flag = flag && regkey.handlerName.equals(handlerName);
      return flag;
    }

    public int hashCode()
    {
      // A plain sum of the three field hashes; collisions between different keys are settled by
      // equals.
      int i = 0;
      i += cls.hashCode();
      i += scriptId.hashCode();
      i += handlerName.hashCode();
      return i;
    }
  }


  /**
   * Shared key of orderMap and topElementMap, so both maps agree on which class and script pairs
   * exist; both fields must be non-null.
   */
  class RegistryOrderKey
  {

    Class contClass;
    String scriptId;

    public RegistryOrderKey(Class contClass, String scriptId)
    {
      this.contClass = contClass;
      this.scriptId = scriptId;
    }

    public boolean equals(Object obj)
    {
      RegistryOrderKey regkey = (RegistryOrderKey)obj;
      return regkey.contClass.equals(contClass) && regkey.scriptId.equals(scriptId);
    }

    public int hashCode()
    {
      // Sum of the two field hashes, consistent with equals comparing the same two fields.
      int i = 0;
      i += contClass.hashCode();
      i += scriptId.hashCode();
      return i;
    }
  }
}
