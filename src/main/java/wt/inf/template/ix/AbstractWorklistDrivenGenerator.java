/*
 * Builds a container template by exporting parts of a source container through fragment generators
 * chosen by a worklist, then imports the resulting jar as a template into a target container.
 * generateTemplate first refuses when the target already has a template with the same name,
 * container class and locale, then calls exportTemplateToFile and deletes the temporary file once
 * the import has run. exportTemplateToFile validates the container class, adjusts the worklist for
 * projects and team-managed containers, filters and orders it through the shared static registry,
 * and lets each fragment generator extend the root element in turn. Generators receive this
 * object, so they can pass values to each other through its cache.
 */
package wt.inf.template.ix;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.DefaultWTContainerTemplate;
import wt.inf.template.GeneratedTemplateAttributes;
import wt.inf.template.GeneratedTemplateInstanceAttributes;
import wt.inf.template.ImportTemplateRequest;
import wt.inf.template.TemplateFragmentGenerator;
import wt.inf.template.TemplateGeneratorWorklist;
import wt.inf.template.TmplProps;
import wt.inf.template.WTContainerTemplateException;
import wt.inf.template.WorklistDrivenTemplateGenerator;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.handlers.netmarkets.ExportHandler;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.projmgmt.admin.Project2;
import wt.session.SessionHelper;
import wt.util.WTException;

public abstract class AbstractWorklistDrivenGenerator implements WorklistDrivenTemplateGenerator
{
  private static final String RESOURCE = "wt.inf.template.ix.ixResource";
  // caches values shared between fragment generators
  private final Hashtable cache = new Hashtable();
  // registry of template generation steps and order.
  private static final TemplateGeneratorRegistry registry;
	private Class contClass;


  /**
     Script id used for template generation.
  */
  private String scriptId;

  static {
    try {
      // Loaded once per class; if the registry directory or any registry file fails to load, class
      // initialization fails and no subclass can be used.
      registry = new TemplateGeneratorRegistry();
    } catch (Throwable t) {
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }


	/**
	 * Records the referenced container's runtime class and the script id on this instance;
	 * generateTemplate and exportTemplateToFile take their script id as a parameter instead.
	 */
	public void initializeScript(WTContainerRef contRef, String scriptId) throws WTException
	{
		contClass = contRef.getReferencedContainer().getClass();
		this.scriptId = scriptId;
	}


  // implementations of the template generator API:

  /**
     Store values in the cache for later use by other fragment generators.
     For simplicity, we are not defining public constants for caching
     these objects. Instead, we rely on the consumer of this method
     to know what objects are cached.
   */
  public void cacheValue(Object key, Object value) throws WTException
  {
    // A later put under the same key replaces the earlier value.
    cache.put(key, value);
  }
  
  /** Return the cache object that corresponds to the key */
  public Object getCacheValue(Object key) throws WTException
  { return cache.get(key); }

  /** generate a template and write it as content to the container indicated */
  public DefaultWTContainerTemplate generateTemplate(WTContainerRef sourceRef, WTContainerRef targetRef,
                                                     String scriptId,
                                                     TemplateGeneratorWorklist worklist,
                                                     GeneratedTemplateInstanceAttributes genattributes)
    throws WTException
  {
		
    // The attributes must be GeneratedTemplateAttributes, otherwise this cast throws
    // ClassCastException.
    GeneratedTemplateAttributes attributes = (GeneratedTemplateAttributes)genattributes;
    // check to see if the template is there

    WTContainerTemplateRef tmplref = ContainerTemplateHelper.service.getContainerTemplateRef(targetRef,
						attributes.getName(), attributes.getContainerClassName(), false ,attributes.getLocale() );

    // A match stops generation before any export work; the message names the source container's
    // localized display type, the template name and the locale.
    if(tmplref != null)
    {
	Object[] args = {
		IdentityFactory.getDisplayType(sourceRef.getReferencedContainer()).getLocalizedMessage(SessionHelper.getLocale()), 
		attributes.getName(),
		attributes.getLocale()
	};
        throw new WTContainerTemplateException(RESOURCE, ixResource.TEMPLATE_EXISTS, args);	
    }

    // create an ix export file of the template, process the template
    File tmplfile = exportTemplateToFile(sourceRef, scriptId, worklist, genattributes);
    // import the ixb jar
    ImportTemplateRequest request = ContainerTemplateHelper.service.getImportRequest(tmplfile);
    WTContainerTemplateRef ref;
    try {
      // The same attributes supply the name and settings of the imported template.
      ref = ContainerTemplateHelper.service.importContainerTemplate(request, targetRef, attributes);
    } finally {
      // The export file is deleted once the import has returned or failed.
      tmplfile.delete();
    }
    // return the template
    return (DefaultWTContainerTemplate) ref.getTemplate();
  }


  public File exportTemplateToFile(WTContainerRef sourceRef, String scriptId,
                                                   TemplateGeneratorWorklist worklist,
                                                   GeneratedTemplateInstanceAttributes genattributes)
    throws WTException
  {
    GeneratedTemplateAttributes attributes = (GeneratedTemplateAttributes)genattributes;
    
    // The class name must load and be a WTContainer, or a WTContainerTemplateException ends the
    // export; com.ptc.Program is mapped to Project2 first.
    Class baseClass = registry.validateContainerClassAttribute(getContainerClassName(attributes));
    worklist.validateWorklist();
    List list = worklist.getToDoList();
   			
		WTContainer contObj = (WTContainer)sourceRef.getObject();
		// For a project with no plan whose worklist asks for doProjectPlan, doPlan is added and
		// the script becomes defaultEPP, so every registry lookup below uses that script's order,
		// root element and generators.
		if (contObj instanceof Project2)
		{
			if((((Project2)contObj).getProjectPlan() == null) && (list.contains("doProjectPlan")))
			{
				list.add("doPlan");
				scriptId = "defaultEPP";
			}

		}
		        		

		// Added for every team-managed container; it survives the filter below only if the script
		// registers it.
		if (contObj instanceof ContainerTeamManaged)
			list.add("doSharedTeam");
			    
		    
		// Keeps only items registered for this class and script, in registry order. Example:
		// worklist [doSharedTeam, doPlan] with registry order [doPlan, doFolders, doSharedTeam]
		// becomes [doPlan, doSharedTeam]. The class and script pair must be registered.
		list = registry.massageToDoList(baseClass, scriptId, list);

		File file = StandardIXBService.getSaveFileOnServer();
		ExportHandler handler = new ExportHandler(file);
		IxbDocument scratchDoc = IxbHelper.newIxbDocument();

		Exporter exporter = IxbHelper.newExporter((ApplicationExportHandler)handler,
																															sourceRef,
																															IxbHelper.STANDARD_DTD,
																															(IxbElement) null,
																															null,
																															null);
		IxbDocument document = IxbHelper.newIxbDocument();
		// The root tag is the script's topElement; an unregistered class and script pair throws
		// here.
		IxbElement element = registry.getRootElement(baseClass, scriptId, document);

		// With nothing left to do, the bare save file is returned without storing the document,
		// adding the descriptor or finalizing the jar.
		if(!(list.iterator()).hasNext())
			return file;

		// Each item gets a new generator instance linked to this generator and the worklist; each
		// returns the element the next one builds on, so registry order decides the shape of the
		// document.
		for(Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			String worklistItem = (String)iterator.next();
			TemplateFragmentGenerator templateGenerator = registry.getTemplateGenerator(baseClass, worklistItem.trim(), scriptId);
			templateGenerator.setGenerator(this);
			templateGenerator.setWorkList(worklist);
			element = templateGenerator.generateFragment(element, exporter);
		}

		ExportHandler handler2 = (ExportHandler)exporter.getApplicationExportHandler();
		// The returned entry name becomes the zipEntry value of the ContainerTemplate descriptor,
		// so the descriptor can only be written after this call.
		String docName = handler2.storeDocumentAsContent(document);
		if(TmplProps.VERBOSE)
			System.out.println((new StringBuilder()).append("Doc name = ").append(docName).toString());
		addContainerTemplateXML(sourceRef, attributes, exporter, docName);

 		// The exporter is finalized before the jar is closed, and the finished jar is what
 		// generateTemplate imports.
 		exporter.finalizeExport();
		handler.finalizeJar();
		return handler.getJarFile();
  }

  /**
   * Builds a separate ContainerTemplate document holding the name, optional description, container
   * class name, enabled flag and the entry name of the content document, and stores it through the
   * same exporter.
   */
  private void addContainerTemplateXML(WTContainerRef sourceRef,
                                       GeneratedTemplateAttributes attributes,
                                       Exporter exporter, String zipEntryValue) throws WTException {
    IxbDocument doc = IxbHelper.newIxbDocument();
    IxbElement element = doc.createRootElement("ContainerTemplate");
    element.addValue("name", attributes.getName());
    if(attributes.getDescription()!=null)
      element.addValue("description", attributes.getDescription());

    // For a WTLibrary the class name is qualified by library kind, QMS checked first; a QMS
    // library gives wt.inf.library.WTLibrary|com.ptc.QMS. This uses the attribute value as given,
    // without the Program mapping.
    String containerClassName = attributes.getContainerClassName();
    if (containerClassName.equals(WTLibrary.class.getName())) {
      WTLibrary lib = (WTLibrary)sourceRef.getObject();
      if (lib.isQMSTypeContainer())
				containerClassName = (new StringBuilder()).append(WTLibrary.class.getName()).append("|").append("com.ptc.QMS").toString();
      else
      if (lib.isUDILibraryTypeContainer())
				containerClassName = (new StringBuilder()).append(WTLibrary.class.getName()).append("|").append("com.ptc.UDI").toString();
    }
    
    element.addValue("containerClassName", containerClassName);
    element.addValue("enabled", attributes.isEnabled());
     
    ExportHandler handler = (ExportHandler)exporter.getApplicationExportHandler();
    List list = handler.getExportList();
    for(int i = 0; i < list.size(); i++)
    {
	String entry = (String)list.get(i);
         
	if(!entry.startsWith("TAG-ContainerTemplate-"))
	  break;
    }

    element.addValue("zipEntry", zipEntryValue);
    exporter.storeDocument(doc);
  }


  /** 
    Return the container class name of the attributes, with
    com.ptc.Program mapped to wt.projmgmt.admin.Project2.
  */
  private String getContainerClassName(GeneratedTemplateAttributes attributes)
    throws WTException
  {
    // Example: com.ptc.Program becomes wt.projmgmt.admin.Project2; any other name, including null,
    // is returned unchanged.
    String className = attributes.getContainerClassName();
    if("com.ptc.Program".equals(className))
			className = "wt.projmgmt.admin.Project2";
    return className;
  }
}
