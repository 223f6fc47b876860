/*
 * Wraps an import XML element so that reading certain attributes returns values translated through
 * a federation MappingProcessor instead of the raw source values. Most element and document
 * operations pass straight to the wrapped element, but getValue(key) and getElement(key) ask the
 * processor for a mapping category and, when mapping is enabled, replace lifecycle, context, view,
 * organization, folder, user and security-label values with mapped ones. Each mapping that changes
 * a value can be reported to an IxbLogger. Child elements obtained through getElement and
 * getElements are wrapped again so the same mapping applies all the way down the tree. A static
 * property read when the class loads can switch all value mapping off.
 */
package wt.ixb.publicforapps;

import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagType;
import wt.facade.ixb.tag.IxTaggable;
import wt.fedInfra.mapping.FederationMappingEntity;
import wt.fedInfra.mapping.LifeCycleMappingInfo;
import wt.fedInfra.mapping.MappingProcessor;
import wt.fedInfra.mapping.SecurityLabelMappingInfo;
import wt.folder.Folder;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.pdmlink.PDMLinkProduct;
import wt.projmgmt.admin.Project2;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.views.View;

/**
 * Document-level and tag operations only work when the wrapped element is itself an IxbDocument or
 * IxTaggable; otherwise they return null or false, or do nothing.
 */
public class IxbDocumentWrapper implements IxbDocument, IxTaggable
{
  /**
   * The wrapped element, which receives every read and write; mapping never changes it, because
   * values are only translated on the way out.
   */
  private IxbElement orginalElement;	//OR original document
  /**
   * Receives mapping reports, but only when it is non-null and verbosity is above zero.
   */
  private IxbLogger mappingLogger = null;
  
  /**
   * Copied into each child wrapper built by getElement and getElements, so a child starts with its
   * parent's container state.
   */
  private WTContainerRef containerRef;
  private boolean containerChecked;
  /**
   * When false, getValue and getElement return source values even for keys that have a mapping
   * category.
   */
  private boolean needMapping;
  private boolean useMappedContext;
  /**
   * A null processor turns off all mapping in getValue and getElement.
   */
  private MappingProcessor processor;
  /**
   * Zero suppresses all mapping reports; child wrappers are always built with zero.
   */
  private int verbosity;
  
  /**
   * Per-instance record of values written through setValue, kept only for keys that appear in
   * definitionCache; a later write to the same key replaces the earlier one.
   */
  private Map<String, String> cache;
  /**
   * Static table from attribute key to the name of the mapping definition that governs it, shared
   * by all instances and exposed read-only through getDefinitionCache.
   */
  static Map<String, String> definitionCache = new HashMap<String, String>();
  /**
   * When true, getValue returns the mapped value as soon as it differs from the source, skipping
   * the key-specific resolution (view name, folder path, global org ID) and the logging.
   */
  private boolean getPreferenceValue;
  /**
   * Starts as true and is replaced from the local property at class load; when false, getValue and
   * getElement return unmapped results for every instance.
   */
  private static boolean UseDomWrapper = true;

  /**
   * Key of the attribute holding the object's container path; its value is passed as the context
   * argument to every pickMapping call, and the key itself is mapped through the context mapping.
   */
  public static final String MAPPED_CONTEXT_NAME = "objectContainerPath";

  private static Map<String, String> ContainerMapping = new HashMap<String, String>();

  static
  {
    ContainerMapping.put("Site", ExchangeContainer.class.getName());
    ContainerMapping.put("", OrgContainer.class.getName());
    ContainerMapping.put("Product", PDMLinkProduct.class.getName());
    ContainerMapping.put("Library", WTLibrary.class.getName());
    ContainerMapping.put("Project", Project2.class.getName());

    // Several keys share one definition: both lifecycle key pairs go to the lifecycle mapping, and
    // createdBy and modifiedBy both go to the user mapping.
    definitionCache.put("versionInfo/versionId",
        "FederationRevisionMapping");
    definitionCache.put("folderPath", "FederationFolderMapping");
    definitionCache.put("lifecycleInfo/lifecycleTemplateName",
        "FederationLifecycleMapping");
    definitionCache.put("lifeCycleName", "FederationLifecycleMapping");
    definitionCache.put("lifecycleInfo/lifecycleState",
        "FederationLifecycleMapping");
    definitionCache.put("state", "FederationLifecycleMapping");
    definitionCache.put(MAPPED_CONTEXT_NAME, "FederationContextMapping");
    definitionCache
        .put("view", "FederationViewMapping");
    definitionCache.put("organizationId",
        "FederationOwningOrgMapping");
    definitionCache.put("createdBy", "FederationUserMapping");
    definitionCache.put("modifiedBy", "FederationUserMapping");
    definitionCache.put("SecurityLabels", "FederationSecurityLabelMapping");
    // The property is read after both maps are filled; if the properties cannot be loaded, the
    // stack trace is printed and the default of true is kept.
    try
    {
      UseDomWrapper = WTProperties.getLocalProperties().getProperty(
          "UseDomWrapper", true);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Processor and logger come from the importer; verbosity is zero, so this wrapper never reports
   * mappings.
   */
  public IxbDocumentWrapper(IxbElement element, Importer importer,
      boolean needMapping, boolean useMappedContext)
  {
    this.initialize(element, importer.getProcessor(),
        importer.getMappingLogger(), needMapping, useMappedContext, 0, false);
  }

  /**
   * Same as the previous constructor, but with the given verbosity, so mappings changed by this
   * wrapper can be reported.
   */
  public IxbDocumentWrapper(IxbElement element, Importer importer,
      boolean needMapping, boolean useMappedContext, int verbosity)
  {
    this.initialize(element, importer.getProcessor(),
        importer.getMappingLogger(), needMapping, useMappedContext, verbosity,
        false);
  }

  /**
   * Instantiates a new IxbDocumentWrapper
   * 
   * @param element
   *          The original IxbElement
   * @param processor
   *          The MappingProcessor
   * @param mappingLogger
   *          The IxbLogger for the Import process
   * @param needMapping
   *          Boolean indicating whether or not Mappings should be used
   * @param useMappedContext
   *          Boolean indicating whether or not to use the correct PDM context
   *          object
   * @param verbosity
   *          Integer - used with the IxbLogger
   */
  public IxbDocumentWrapper(IxbElement element, MappingProcessor processor,
      IxbLogger mappingLogger, boolean needMapping, boolean useMappedContext,
      int verbosity)
  {
    this.initialize(element, processor, mappingLogger, needMapping,
        useMappedContext, verbosity, false);
  }

  /**
   * Instantiates a new IxbDocumentWrapper
   * 
   * @param element
   *          The original IxbElement
   * @param processor
   *          The MappingProcessor
   * @param mappingLogger
   *          The IxbLogger for the Import process
   * @param needMapping
   *          Boolean indicating whether or not Mappings should be used
   * @param useMappedContext
   *          Boolean indicating whether or not to use the correct PDM context
   *          object
   * @param verbosity
   *          Integer - used with the IxbLogger
   * @param getPreferenceValue
   *          Boolean indicating whether mapped values are returned without
   *          further resolution
   */
  public IxbDocumentWrapper(IxbElement element, MappingProcessor processor,
      IxbLogger mappingLogger, boolean needMapping, boolean useMappedContext,
      int verbosity, boolean getPreferenceValue)
  {
    this.initialize(element, processor, mappingLogger, needMapping,
        useMappedContext, verbosity, getPreferenceValue);
  }

  /**
   * Initialize DomWrapper
   */
  private void initialize(IxbElement element, MappingProcessor processor,
      IxbLogger mappingLogger, boolean needMapping, boolean useMappedContext,
      int verbosity, boolean getPreferenceValue)
  {
    orginalElement = element;
    this.processor = processor;
    this.mappingLogger = mappingLogger;
    // Each instance gets its own empty cache; child wrappers do not see values recorded by their
    // parent.
    cache = new HashMap<String, String>();
    this.needMapping = needMapping;
    this.useMappedContext = useMappedContext;
    this.verbosity = verbosity;
    this.getPreferenceValue = getPreferenceValue;
  }

  @Override
  public void addRootElement(IxbElement childElement) throws WTException
  {
    // Nothing happens when the wrapped element is not a document.
    if (orginalElement instanceof IxbDocument)
    {

      ((IxbDocument) orginalElement).addRootElement(childElement);

    }
  }

  @Override
  public IxbElement createCDataSectionElement(String name, String value)
      throws WTException
  {
    if (orginalElement instanceof IxbDocument)
    {
      return (((IxbDocument) orginalElement).createCDataSectionElement(name,
          value));
    }
    return null;
  }

  @Override
  public IxbElement createElement(String name) throws WTException
  {
    // Elements created here are returned unwrapped, so reading values from them bypasses mapping.
    if (orginalElement instanceof IxbDocument)
      return (((IxbDocument) orginalElement).createElement(name));
    return null;
  }

  @Override
  public IxbElement createElement(String name, String value) throws WTException
  {
    if (orginalElement instanceof IxbDocument)
      return (((IxbDocument) orginalElement).createElement(name, value));
    return null;
  }

  @Override
  public IxbElement createRootElement(String name) throws WTException
  {
    if (orginalElement instanceof IxbDocument)
      return (((IxbDocument) orginalElement).createRootElement(name));
    return null;
  }

  @Override
  public Document getDom() throws WTException
  {
    if (orginalElement instanceof IxbDocument)
      return ((((IxbDocument) orginalElement).getDom()));
    return null;
  }

  @Override
  public IxbElement getRootElement() throws WTException
  {
    if (orginalElement instanceof IxbDocument)
      return ((((IxbDocument) orginalElement).getRootElement()));
    return null;
  }

  /**
   * From here through getDoubleValue each call forwards unchanged; typed getters such as
   * getBooleanValue and getDoubleValue return source values even for mapping keys.
   */
  @Override
  public void addAdvancedDomAttributesOfForeignElement(
      IxbElement foreignIxbElement) throws WTException
  {
    orginalElement
        .addAdvancedDomAttributesOfForeignElement(foreignIxbElement);

  }

  @Override
  public void addAttribute(String key, String value) throws WTException
  {
    orginalElement.addAttribute(key, value);

  }

  @Override
  public IxbElement addCDataSectionValue(String key, String value)
      throws WTException
  {

    // The new child is returned raw, not wrapped.
    return orginalElement.addCDataSectionValue(key, value);

  }

  @Override
  public void addCommentByCopy(Object obj) throws WTException
  {

    orginalElement.addCommentByCopy(obj);
  }

  @Override
  public IxbElement addElement(String key) throws WTException
  {

    return orginalElement.addElement(key);
  }

  @Override
  public void addElement(IxbElement ixbElement) throws WTException
  {
    orginalElement.addElement(ixbElement);

  }

  @Override
  public void addForeignElementByAdopt(IxbElement foreignIxbElement)
      throws WTException
  {
    orginalElement.addForeignElementByAdopt(foreignIxbElement);

  }

  @Override
  public void addForeignElementByCopy(IxbElement foreignIxbElement)
      throws WTException
  {
    orginalElement.addForeignElementByCopy(foreignIxbElement);

  }

  @Override
  public IxbElement addValue(String key, String value) throws WTException
  {

    return orginalElement.addValue(key, value);
  }

  @Override
  public IxbElement addValue(String key, int value) throws WTException
  {

    return orginalElement.addValue(key, value);
  }

  @Override
  public IxbElement addValue(String key, long value) throws WTException
  {

    return orginalElement.addValue(key, value);
  }

  @Override
  public IxbElement addValue(String key, boolean value) throws WTException
  {

    return orginalElement.addValue(key, value);
  }

  @Override
  public IxbElement addValue(String key, double value) throws WTException
  {

    return orginalElement.addValue(key, value);
  }

  @Override
  public String getAttribute(String key) throws WTException
  {

    return orginalElement.getAttribute(key);
  }

  @Override
  public Hashtable getAttributeValuePairs() throws WTException
  {

    return orginalElement.getAttributeValuePairs();
  }

  @Override
  public Enumeration getAttributes() throws WTException
  {

    return orginalElement.getAttributes();
  }

  @Override
  public Boolean getBooleanValue(String key) throws WTException
  {

    return orginalElement.getBooleanValue(key);
  }

  @Override
  public Double getDoubleValue(String key) throws WTException
  {

    return orginalElement.getDoubleValue(key);
  }

  /**
   * Returns the child element of the original element wrapped in an
   * IxbDocumentWrapper. For the security labels mapping category, when
   * mapping is enabled, the mapped labels are converted into a new element
   * which is returned wrapped instead.
   * 
   * @param key
   * @return Object of IxbElement
   * @throws WTException
   */
  @Override
  public IxbElement getElement(String key) throws WTException
  {
    // A missing child gives null from getDocumentWrapper, so the caller gets null whatever the
    // mapping settings.
    IxbElement element = orginalElement.getElement(key);
    IxbDocumentWrapper orgDomWrapperObject = getDocumentWrapper(element);

    // With the global switch off, the child is still wrapped but no security-label mapping is
    // applied.
    if (!UseDomWrapper)
    {
      return (orgDomWrapperObject);
    }
    if (orgDomWrapperObject == null)
    {
      return orgDomWrapperObject;
    }
    // The result only changes in the security-label branch; other categories, such as lifecycle or
    // folder, come back unmapped from this method and are mapped by getValue instead.
    IxbElement resultElement = element;
    if (processor == null)
    {
      return orgDomWrapperObject;
    }
    MappingProcessor.MappingCategory category = processor.getCategory(key);
    if (category == null)
    {
      // this is not a supported Mapping key, just return the unmodified original value;
      return orgDomWrapperObject;
    }

    if (category.equals(MappingProcessor.MappingCategory.SECURITYLABELS))
    {
      if (needMapping)
      {
        // The raw SecurityLabels element is the source for the lookup, and the context comes from
        // this parent element, not from the child.
        FederationMappingEntity mapping = processor.pickMapping(key, element,
            orginalElement.getValue(MAPPED_CONTEXT_NAME));
        if (mapping == null)
        {
          return orgDomWrapperObject;
        }

        // The mapped value is text; if convertToIxbElement gives null for it,
        // getDocumentWrapper(null) below returns null, not the original labels.
        String mappedValue = mapping.getValue(key);

        resultElement = convertToIxbElement(mappedValue);

        SecurityLabelMappingInfo securityLabel;

        // The source labels are put into the same SecurityLabelMappingInfo text form so they can
        // be compared with the mapped text; a report is made only when the two differ.
        Map<String, String> securityLabels = this
            .getSecLabelsFromXMLFile(element);
        securityLabel = new SecurityLabelMappingInfo(securityLabels);

        String mappedLabels = securityLabel.toString();
        if (!mappedLabels.equals(mappedValue))
        {
          logMappedValue(mappedLabels, mappedValue, key);
        }

        // The returned wrapper holds a newly built element rather than the source child, so writes
        // made through it do not reach the source tree.
        return getDocumentWrapper(resultElement);
      } else
      {
        return orgDomWrapperObject;// no mapping, just return original value.
      }
    }
    return orgDomWrapperObject;
  }

  /**
   * Collects the name and value attributes of each SecurityLabel child into a map; a repeated name
   * keeps its last value, and a null element gives an empty map.
   */
  private Map<String, String> getSecLabelsFromXMLFile(IxbElement element)
      throws WTException
  {
    Map<String, String> mapping = new HashMap<String, String>();

    if (element != null)
    {
      Enumeration<IxbElement> secLabels = element.getElements("SecurityLabel");
      while (secLabels.hasMoreElements())
      {
        IxbElement e = secLabels.nextElement();
        Hashtable<?, ?> h = e.getAttributeValuePairs();
        // A label lacking a name or value attribute gets null from the Hashtable here, and calling
        // toString on it throws NullPointerException.
        String key = h.get("name").toString();
        String vale = h.get("value").toString();
        mapping.put(key, vale);

      }

    }

    return mapping;
  }

  /**
   * Takes the mapped String, parses it into a security label map, then
   * constructs the SecurityLabels element that would be expected in the XML
   * file. Returns null if the string is null or yields no map.
   * 
   * @param string
   * @return IxbElement
   * @throws WTException
   */
  private IxbElement convertToIxbElement(String string) throws WTException
  {
    // The element is built in a fresh document, independent of the one being imported.
    IxbDocument doc = IxbHelper.newIxbDocument();
    if (string == null)
    {
      return null;
    }
    SecurityLabelMappingInfo securityLabel = new SecurityLabelMappingInfo(
        string);
    Map<String, String> secLabels = securityLabel.getSecurityLabelMap();
    if (secLabels == null)
    {
      return null;
    }
    IxbElement labels = doc.createElement("SecurityLabels");
    Iterator<Map.Entry<String, String>> iterator = secLabels.entrySet().iterator();
    // One SecurityLabel child is added per map entry, in the map's iteration order; for a map
    // {A=x, B=y} the result has two children, name="A" value="x" and name="B" value="y".
    while (iterator.hasNext())
    {
      IxbElement label = labels.addElement("SecurityLabel");

      Map.Entry<String, String> entry = iterator.next();
      LogHelper.devLog("ExpImpForSecurityLabelsAttr :: exportSecurityLabels: "
          + "Name=" + entry.getKey() + " Value=" + entry.getValue());
      label.addAttribute("name", entry.getKey());
      label.addAttribute("value", entry.getValue());
    }
    return labels;

  }

  /**
   * Private method for creating the IxbDocumentWrapper Object from the
   * IxbElement object
   * 
   * @param element
   * @return IxbDocumentWrapper Object
   */
  private IxbDocumentWrapper getDocumentWrapper(IxbElement element)
  {
    if (element != null)
    {
      // The child always gets verbosity zero and getPreferenceValue false, whatever this wrapper
      // was given, so mappings read through children are never reported and are always fully
      // resolved.
      IxbDocumentWrapper doc = new IxbDocumentWrapper(element, processor,
          mappingLogger, needMapping, useMappedContext, 0, false);
      // Container state is set after construction because no constructor accepts it.
      doc.containerChecked = containerChecked;
      doc.containerRef = containerRef;
      return doc;
    } else
    {
      return null;
    }
  }

  private void logvalues(IxbElement orgIxbElement, IxbElement mappedIxbElement)
  {
  }

  @Override
  public Enumeration getElements() throws WTException
  {

    // A null enumeration from the wrapped element is passed back as null rather than as an empty
    // one.
    Enumeration elements = orginalElement.getElements();
    if (elements == null)
    {
      return null;
    }
    // The children are copied into a Vector, so the returned enumeration reflects the children
    // present at call time.
    Vector list = new Vector();
    while (elements.hasMoreElements())
    {
      IxbElement element = (IxbElement) elements.nextElement();
      IxbDocumentWrapper doc = new IxbDocumentWrapper(element, processor,
          mappingLogger, needMapping, useMappedContext, 0, false);
      doc.containerChecked = containerChecked;
      doc.containerRef = containerRef;
      list.add(doc);
    }
    return list.elements();
  }

  @Override
  public Enumeration getElements(String key) throws WTException
  {

    // Same wrapping as getElements(), limited to children with this key.
    Enumeration elements = orginalElement.getElements(key);
    if (elements == null)
    {
      return null;
    }
    Vector list = new Vector();
    while (elements.hasMoreElements())
    {
      IxbElement element = (IxbElement) elements.nextElement();
      IxbDocumentWrapper doc = new IxbDocumentWrapper(element, processor,
          mappingLogger, needMapping, useMappedContext, 0, false);
      doc.containerChecked = containerChecked;
      doc.containerRef = containerRef;
      list.add(doc);
    }
    return list.elements();
  }

  @Override
  public Enumeration getElementsAndComments() throws WTException
  {

    // Returned unwrapped, so values read from these children are not mapped.
    return orginalElement.getElementsAndComments();
  }

  @Override
  public Integer getIntValue(String key) throws WTException
  {

    return orginalElement.getIntValue(key);
  }

  @Override
  public Iterator getKeys() throws WTException
  {

    return orginalElement.getKeys();
  }

  @Override
  public Long getLongValue(String key) throws WTException
  {

    return orginalElement.getLongValue(key);
  }

  @Override
  public IxbElement getParent() throws WTException
  {

    // The parent comes back raw, not wrapped, so reads through it are not mapped.
    return orginalElement.getParent();
  }

  @Override
  public String getTag() throws WTException
  {

    return orginalElement.getTag();
  }

  @Override
  public String getValue() throws WTException
  {

    // The element's own text is never mapped; only keyed lookups are.
    return orginalElement.getValue();
  }

  @Override
  public String getValue(String key) throws WTException
  {
    // An absent attribute yields null and is never mapped.
    String orgvalue = orginalElement.getValue(key);
    if (!UseDomWrapper)
      return orgvalue;
    if (orgvalue == null)
      return orgvalue;
    String resultvalue = orgvalue;
    if (processor == null)
    {
      return orgvalue;
    }
    // Keys the processor does not recognize come back unchanged.
    MappingProcessor.MappingCategory category = processor.getCategory(key);
    if (category == null)
      return orgvalue;
    // With mapping off, control falls to the final return, where resultvalue still equals the
    // source value.
    if (needMapping)
    {

      // Elements tagged WTTypeDefinitions skip mapping entirely and keep their source values.
      if (!("WTTypeDefinitions".equals(orginalElement.getTag())))
    
      {
        // Lifecycle template and state are mapped as one pair, so orgvalue is replaced by the
        // LifeCycleMappingInfo text built from object type, template and state. When no mapping is
        // found, the raw attribute is returned, not that combined text.
        if (key.equals("lifecycleInfo/lifecycleTemplateName")
            || key.equals("lifecycleInfo/lifecycleState")
            || key.equals("lifeCycleName") || key.equals("state"))
        {
          // The object type used in the lifecycle text prefers externalTypeId, converted to a type
          // name through the logical IdentifierFactory; if no identifier comes back, the raw
          // externalTypeId text is used, and without externalTypeId the type attribute is used.
          String objecttype;
          if (orginalElement.getValue("externalTypeId") != null)
          {
            objecttype = orginalElement.getValue("externalTypeId");
            WCTypeIdentifier typeIdentifier = (WCTypeIdentifier) ((IdentifierFactory) DefaultServiceProvider
                .getService(IdentifierFactory.class, "logical")).get(objecttype);
            if (typeIdentifier != null)
            {
              objecttype = typeIdentifier.getTypename();
            }
          } else
          {
            objecttype = orginalElement.getValue("type");
          }
          LifeCycleMappingInfo info = null;
          // Each key is combined with its own partner: the lifecycleInfo keys read the
          // lifecycleInfo template and state, while lifeCycleName and state read each other.
          if (key.equals("lifecycleInfo/lifecycleTemplateName")
              || key.equals("lifecycleInfo/lifecycleState"))
          {
            info = new LifeCycleMappingInfo(objecttype,
                orginalElement.getValue("lifecycleInfo/lifecycleTemplateName"),
                orginalElement.getValue("lifecycleInfo/lifecycleState"));

          } else if (key.equals("lifeCycleName") || key.equals("state"))
          {
            info = new LifeCycleMappingInfo(objecttype,
                orginalElement.getValue("lifeCycleName"),
                orginalElement.getValue("state"));
          }

          // info is never null here, because the enclosing condition allows only the four keys
          // handled just above.
          orgvalue = info.toString();
        }
        // For lifecycle keys the lookup uses the combined text; for every other key it uses the
        // raw attribute value.
        FederationMappingEntity mapping = processor.pickMapping(key, orgvalue,
            orginalElement.getValue(MAPPED_CONTEXT_NAME));
        if (mapping == null)
        {
          return orginalElement.getValue(key);
        }

        // fullcontainerpath is read now because the folder branch below puts it in its report.
        resultvalue = mapping.getValue(key);
        String mapped_context = mapping.getValue("fullcontainerpath");
        logvalues(orgvalue, resultvalue);
        // An unchanged value returns early with no report; organizationName is excluded because
        // its name may still come from the organizationId mapping below. A null mapped value never
        // matches here and goes on to the branches.
        if (orgvalue.equals(resultvalue) && !(key.equals("organizationName")))
        {
          return resultvalue;
        }

        if (getPreferenceValue)
          return resultvalue;

        // The context branch reports a change only when the processor is not in single-container
        // mode.
        if (key.equals(MAPPED_CONTEXT_NAME))
        {
          if (!(orgvalue.equals(resultvalue))
              && !(processor.isSingleContainer()))
          {
            logMappedValue(orgvalue, resultvalue, MAPPED_CONTEXT_NAME);
          }
          return resultvalue;
        } else if (key.equals("lifecycleInfo/lifecycleTemplateName")
            || key.equals("lifeCycleName"))
        {
          // The report compares the source text with a separate entry of the same mapping, while
          // the caller still receives resultvalue.
          String def = mapping.getValue("");
          if (!(orgvalue.equals(def)))
            logMappedValue(orgvalue, def, key);
          return resultvalue;
        } else if (key.equals("view"))
        {
          // A secured-information marker is passed on as it is; any other value is treated as an
          // object reference, looked up as a View, and replaced by the view's name.
          if (!(resultvalue.equals("(Secured information)")))
          {
            Object viewobj = IxbHndHelper.getPersistableObj(resultvalue);
            resultvalue = ((View) viewobj).getName();
          }
          logMappedValue(orgvalue, resultvalue, key);
          return resultvalue;
        } else if (key.equals("organizationId"))
        {

          // A mapping with no value for this key keeps the source organization ID.
          if (resultvalue == null)
            return orgvalue;
          // Only the text before the first colon is used to look up the organization, by OID or
          // DN; a value with no colon is used whole.
          String[] orgmappedId = resultvalue.split(":");
          WTOrganization org = (WTOrganization) OrganizationServicesHelper
              .getPrincipalByOidORDN(orgmappedId[0]);

          // An unresolved organization or one without an identifier gives null, not the original value.
          if (org == null || org.getOrganizationIdentifier() == null)
            return null;
          
          resultvalue = IxbHndHelper.getGlobalOrgIdForOrg(org);

          logMappedValue(orgvalue, resultvalue, key);
          return resultvalue;
        } else if (key.equals("organizationName"))
        {

          // A name derived from this element's organizationId mapping takes priority; this key's
          // own mapping is used only when that gives null.
          String newresultvalue = getOrgNameFromOrgIDMapping();
          if (newresultvalue != null)
            return newresultvalue;
          // The early equality return was skipped for this key, so an unchanged value is caught
          // here.
          if (orgvalue.equals(resultvalue))
            return orgvalue;
          resultvalue = getOrgName(resultvalue);
          logMappedValue(orgvalue, resultvalue, key);
          return resultvalue;
        } else if (key.equals("folderPath"))
        {
          String folderValue;
          folderValue = resultvalue;
          // The mapped value is an object reference resolved to a Folder, whose path is returned;
          // the report pairs context and folder, so with context "X" and source "/Default" the
          // original side reads "X : /Default".
          if (!(resultvalue.equals("(Secured information)")))
          {
            Object obj = (Folder) IxbHndHelper.getPersistableObj(resultvalue);

            folderValue = ((Folder) obj).getFolderPath();
          }
          logMappedValue((orginalElement
              .getValue(IxbDocumentWrapper.MAPPED_CONTEXT_NAME) + " : " + orgvalue),
              (mapped_context + " : " + folderValue), key);
          return folderValue;
        }

        else if (key.equals("createdBy") || key.equals("modifiedBy"))
        {
          // A mapping without a value keeps the source user.
          if (resultvalue == null)
            return orgvalue;
          // the mapped DN must resolve to a user, else the original value is kept; the name itself is not used
          WTUser user = (WTUser) OrganizationServicesHelper.manager
              .getPrincipalByDN(resultvalue);
          if (user == null)
            return orgvalue;
          user.getName();
          logMappedValue(orgvalue, resultvalue, key);
          return resultvalue;
        }

        // Other categories, such as revision, return the mapped value as stored, with no report.
        return resultvalue;
      }

    }

    // Reached only when mapping is off or the element is WTTypeDefinitions, so the source value is
    // returned.
    return resultvalue;
  }

  /**
   * Returns an organization name only when this element's organizationId maps to a different ID;
   * null tells getValue to fall back to the organizationName mapping. It is called only after
   * getValue has confirmed the processor is non-null.
   */
  private String getOrgNameFromOrgIDMapping() throws WTException
  {

    if (orginalElement.getValue("organizationId") == null)
    {
      return null;
    }
    FederationMappingEntity mapping = processor.pickMapping(
        "organizationId", orginalElement.getValue("organizationId"),
        orginalElement.getValue(IxbDocumentWrapper.MAPPED_CONTEXT_NAME));
    if (mapping == null)
    {
      return null;
    }

    // The mapped ID is read from the organizationId entry of the mapping, not from an
    // organizationName entry.
    String org_Id = mapping.getValue("organizationId");
    if (org_Id == null)
      return null;

    // An ID that maps to itself gives null, so the organizationName path decides the name.
    if (!orginalElement.getValue("organizationId").equals(org_Id))
    {
      String org_Name = getOrgName(org_Id);
      logMappedValue(orginalElement.getValue("organizationId"), org_Name,
          "organizationId");

      return org_Name;
    }

    return null;
  }

  /**
   * Turns an OID or DN reference into an organization name; the secured-information marker passes
   * through, and an organization that cannot be resolved gives null.
   */
  private String getOrgName(String oid) throws WTException
  {
    if (oid.equals("(Secured information)"))
    {
      return oid;
    }
    String[] orgmappedId = oid.split(":");

    WTOrganization org = (WTOrganization) OrganizationServicesHelper
        .getPrincipalByOidORDN(orgmappedId[0]);
    String org_Name = null;
    if (org != null)
    {
      org_Name = org.getName();
    }
    return org_Name;

  }

 

  /**
   * Writes a single developer log line, for example "DomWrapper: Ov: a      Mv: b".
   */
  private void logvalues(String orgvalue, String mappedvalue)
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append("Ov: ");
    sb.append(orgvalue);
    sb.append("      ");

    sb.append("Mv: ");
    sb.append(mappedvalue);

    LogHelper.devLog("DomWrapper: " + sb.toString());

  }

  private void logMappedValue(String orginalValue, String mappedValue,
      String managedAttributeName) throws WTException
  {

    // Nothing is logged without a logger, with zero verbosity, or without an attribute name.
    if (mappingLogger != null && verbosity > 0)
      if (managedAttributeName != null)
      {
        mappingLogger.logMapping(orginalValue, mappedValue,
            managedAttributeName);
      }

  }

  @Override
  public Enumeration getValues(String key) throws WTException
  {

    // Multi-valued reads return source values even for mapping keys.
    return orginalElement.getValues(key);
  }

  @Override
  public boolean isCDATASectionElement() throws WTException
  {

    return orginalElement.isCDATASectionElement();
  }

  @Override
  public boolean isCommentElement() throws WTException
  {

    return orginalElement.isCommentElement();
  }

  @Override
  public boolean isTextElement() throws WTException
  {

    return orginalElement.isTextElement();
  }

  @Override
  public void removeChildElement(IxbElement ixbElement) throws WTException
  {

    // A wrapper is unwrapped and the call repeats on its inner element, so nested wrappers are
    // peeled off one layer at a time until a raw element reaches the wrapped element.
    if (ixbElement instanceof IxbDocumentWrapper)
      removeChildElement(((IxbDocumentWrapper) ixbElement).orginalElement);
    else
      orginalElement.removeChildElement(ixbElement);
  }

  @Override
  public IxbElement setValue(String key, String value) throws WTException
  {

    // The value is written to the wrapped element unchanged; a later getValue for the same key
    // reads it back and maps it again.
    if (definitionCache.containsKey(key))
    {
      cache.put(key, value);
    }

    return orginalElement.setValue(key, value);
  }

  @Override
  public String store(String xmlEncoding) throws WTException
  {

    // Serialization writes the wrapped element, so mapped values never appear in the output;
    // mapping applies only on read.
    return orginalElement.store(xmlEncoding);
  }

  @Override
  public void store(OutputStream out, String xmlEncoding) throws WTException
  {

    orginalElement.store(out, xmlEncoding);
  }

  @Override
  public File store(File file, String xmlEncoding) throws WTException
  {

    return orginalElement.store(file, xmlEncoding);
  }

  public IxbDocument getOrginalDoc()
  {
    // Gives null when the wrapper holds a child element rather than a whole document.
    if (orginalElement instanceof IxbDocument)
      return (IxbDocument) orginalElement;
    return null;
  }

  @Override
  public Collection<IxTag> getAllTags() throws WTException
  {
    // Each tag operation below forwards only when the wrapped element supports tags; otherwise
    // queries give null or false and removeAllTags does nothing.
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).getAllTags();
    return null;
  }

  @Override
  public IxTag getTag(IxTagType tagType) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).getTag(tagType);
    return null;
  }

  @Override
  public boolean hasTag(IxTag tag) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).hasTag(tag);
    return false;
  }

  @Override
  public boolean hasTagType(IxTagType tagType) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).hasTagType(tagType);
    return false;
  }

  @Override
  public boolean addTag(IxTag tag) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).addTag(tag);
    return false;
  }

  @Override
  public boolean addTags(Collection<IxTag> tags) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).addTags(tags);
    return false;
  }

  @Override
  public boolean removeTag(IxTag tag) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).removeTag(tag);
    return false;
  }

  @Override
  public boolean removeTags(Collection<IxTag> tags) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).removeTags(tags);
    return false;
  }

  @Override
  public boolean removeTagOfType(IxTagType tagType) throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).removeTagOfType(tagType);
    return false;
  }

  @Override
  public boolean removeTagsOfType(Collection<IxTagType> tagTypes)
      throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).removeTagsOfType(tagTypes);
    return false;
  }

  @Override
  public Collection<IxTag> getApplicableTags() throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      return ((IxTaggable) orginalElement).getApplicableTags();
    return null;
  }

  @Override
  public void removeAllTags() throws WTException
  {
    if (orginalElement instanceof IxTaggable)
      ((IxTaggable) orginalElement).removeAllTags();

  }
  @Override
  public String getIdentity() throws WTException {
      // Always null, whatever element is wrapped.
      return null;
  }

   public static Map<String, String> getDefinitionCache() {
       // The view is read-only but backed by the static map, so callers see any later changes to
       // it.
       return Collections.unmodifiableMap(definitionCache);
   }
}
