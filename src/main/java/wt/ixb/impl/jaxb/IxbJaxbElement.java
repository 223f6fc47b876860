package wt.ixb.impl.jaxb;

import com.sun.xml.bind.IDResolver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.facade.ixb.IxbElement;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.schema.ixbmapping.jaxb.AliasExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.AliasType;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import java.io.ByteArrayInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;
import wt.ixb.schema.ixbmapping.jaxb.ElementType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.util.WTMessage;
import java.util.Collection;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.ApplicationExportHandlerForXml;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.schema.ixbmapping.jaxb.AttributeValueMapType;
import wt.ixb.schema.ixbmapping.jaxb.ReferenceToType;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.Collections;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.schema.ixbmapping.jaxb.AttributeType;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * An abstraction for Import/Export IxbElement with direct JAXB binding
 */
public class IxbJaxbElement implements IxbElement {

    private static final Logger logger = LogR.getLogger(IxbJaxbElement.class.getName());
    private static final String RESOURCE = "wt.ixb.impl.jaxb.jaxbResource";
    private static WTProperties properties;
    static {
        try {
            // Local properties are loaded once when the class initializes; an IOException here
            // aborts class initialization with a WTRuntimeException, so the static and instance
            // fields that read properties below never run against a null properties object.
            properties = WTProperties.getLocalProperties();
        } catch (IOException e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * Read once per class load with a default of true; when false,
     * processInitObjectIfSupportedCoreTag stops after placing the core object and does not add the
     * core objects reachable through the add-to xpaths as children.
     */
    private static final boolean cacheSubObject = properties.getProperty("wt.ixb.import.jaxb.cacheSubObject", true);
    /**
     * Per-element cache of reusable JAXB objects keyed by mapped tag name; findFromReusableObjects
     * creates the list for a key on its first use, and processValueReferenceDescribeElements
     * appends objects to the list of its mapped name.
     */
    protected Map<String, List<Object>> tempReusableObjects = new HashMap<String, List<Object>>();

    // xml schemas
    private static final Map<String, Schema> schemaMap = new HashMap<String, Schema>();
    /**
     * Per instance, defaulting to false from wt.ixb.export.validateOnExport; when true, writeToXML
     * hands the schema to the marshaller and asks createDocumentBuilder for a validating builder.
     */
    private boolean needSchemaCheck = properties.getProperty("wt.ixb.export.validateOnExport", false);
    // parsers
    private static final ThreadLocal<Map<String, DocumentBuilder>> parserMap =
            new ThreadLocal<Map<String, DocumentBuilder>>() {
                // Each thread gets its own map of DocumentBuilder instances, keyed by schema type
                // joined to the validating flag, since a DocumentBuilder must not be shared
                // between threads; createDocumentBuilder fills the map on first use.
                @Override
                protected Map<String, DocumentBuilder> initialValue() {
                    return new HashMap<String, DocumentBuilder>();
                }
            };

    public static final String ROOT_PREFIX = "root";

    // key is name of a property need fill in
    private Map<String, Object> valueMap = new HashMap<String, Object>();
    /**
     * Holds values given through addAttribute and values already read by getAttribute;
     * getAttribute answers from here before consulting any mapping, so a value stored here shadows
     * the JAXB object.
     */
    private Map<String, Object> attributeMap = new HashMap<String, Object>();
    /**
     * Read cache for getValueFromJAXBImpl, which returns an entry here before touching the JAXB
     * object; init preloads constant attributes, getElements copies foreign values in, and path
     * and append writes remove the key so the next read goes back to the object.
     */
    private Map<String, Object> elementValueMap = new HashMap<String, Object>();
    /**
     * The JAXB object this element stands for; it can be shared with a child, swapped for a found
     * reusable object, created late by createRootObjectForCurrentElement, or be a plain String for
     * elements made by getElement from a value.
     */
    protected Object rootObject;
    /**
     * Elements that are not IxbJaxbElement, grouped by tag; getStoredObject searches them for
     * values and getElements returns or merges them into its results.
     */
    private Map<String, List<IxbElement>> foreignMap = new HashMap<String, List<IxbElement>>();
    private Map<String, Map<String, List<IxbElement>>> subForeignMap =
            new HashMap<String, Map<String, List<IxbElement>>>();

    /**
     * XML name of the root object's class; its local part is the tag passed to JAXBUtil when
     * setting fields and computing ids, and it can differ from tagName.
     */
    protected QName tagQName;
    /**
     * Mapping-level tag name used as the key in nearly every Mapping lookup; it can be empty for
     * detached shell elements made by addElement.
     */
    protected String tagName;
    /**
     * Set by addElement, setRequiredAttributes, getElements and related code; getRootParent and
     * getRootParentTagName follow these links upward.
     */
    protected IxbJaxbElement parent;

    /**
     * Selects the mapping tables, JAXB context and XML schema; every Mapping and JAXBUtil call
     * here passes it through.
     */
    protected String schemaType;

    /**
     * A TreeMap, so storeAsJaxbObject emits these children in sorted key order; initChildren fills
     * it with objects keyed by their JAXBUtil id, and a repeated id keeps only the last object.
     */
    protected Map<String, Object> children = new TreeMap<String, Object>();
    // assistant map to remember parent, key being object
    protected Map<Object, Object> parentMap = new HashMap<Object, Object>();

    /**
     * Same shape as childrenMap (id, then tag, then objects); reads go through
     * getElementListFromMapForRead together with childrenMap, and getReferenceTo installs it as
     * the childrenMap of its temporary elements.
     */
    protected Map<String, Map<String, List<Object>>> virtualRootChildrenMap =
            new HashMap<String, Map<String, List<Object>>>();
    // track child objects, id -> tag -> List<JAXB object>
    protected Map<String, Map<String, List<Object>>> childrenMap = new HashMap<String, Map<String, List<Object>>>();

    /**
     * When true, storeAsJaxbObject writes every collected object; when false it writes only this
     * root and the objects filed under this element's own id, and writeToXML also sets a schema
     * location.
     */
    private boolean multiple = true;

    // alias types of the tag names not yet resolved, values can be null
    protected Map<String, String> unResolvedTagNameMap = new HashMap<String, String>();

    // key is the attributePath, value is the value to set
    private Map<String, Object> resolvedValueMap = new HashMap<String, Object>();

    // maps a sub object, and its id, to the object it was found in
    protected Map<Object, Object> subObjectMap = new HashMap<Object, Object>();

    /**
     * addNecessaryElements clears this while alias types are unresolved, and setAttributeByJAXB
     * calls addNecessaryElements again as long as it stays false.
     */
    protected boolean init; // if init of this elements OK
    /**
     * Lets setAttributeByJAXB look for an existing reusable object; cleared once the lookup fails
     * so the replayed values do not repeat the search.
     */
    protected boolean needToFind = true;
    /**
     * Cleared after an existing object was found and adopted; later calls to setAttributeByJAXB
     * then only record values in valueMap.
     */
    protected boolean needSetAttributes = true;

    /**
     * While false and the element has type attributes, setAttributeByJAXB hands every value to
     * handleElementWithTypeAttr so nothing is written before the JAXB class is known.
     */
    private boolean typeDecided = false;

    private Object contextObject; // context handed to the STEP cache and to the unmarshaller

    /**
     * Type discriminator passed to most Mapping lookups; comes from the type attribute value, from
     * value reference exceptions in setTypeValue, or is copied from the parent for elements made
     * in getElement and addValues.
     */
    private String typeValue;

    /**
     * @param schemaType the schema used
     * @param tagName the tag name
     */
    public IxbJaxbElement(String schemaType, String tagName) throws WTException {
        // A fresh JAXB instance of the class mapped to tagName becomes the root object.
        this(null, schemaType, null, tagName, null);
    }

    /**
     * constructor used for domain object construction
     * @throws WTException
     */
    public IxbJaxbElement(Object rootNode, String schemaType, String tagName) throws WTException {
        // rootNode lands in the contextObject slot of the five-argument constructor, so the root
        // object is still a new instance of the class mapped to tagName and rootNode is only kept
        // as context.
        this(null, schemaType, null, tagName, rootNode);
    }

    public IxbJaxbElement(String schemaType, Object rootNode) throws WTException {
        // Passes a null tag name, so the tag name is taken from the mapping of rootNode's class.
        this(schemaType, null, rootNode);
    }

    /**
     * a constructor, used for domain object construction
     * @param schemaType
     * @param tagName
     * @param rootNode
     * @throws WTException
     */
    public IxbJaxbElement(String schemaType, String tagName, Object rootNode) throws WTException {
        this.schemaType = schemaType;
        if (null != tagName) {
            this.tagName = tagName;
        }
        // With a null rootNode only the schema type and tag are set; callers such as addElement
        // then fill tagQName, tagName and parent themselves.
        if (null != rootNode) {
            this.rootObject = rootNode;
            // The XML name comes from the object itself, so rootNode must be a JAXB-bound object
            // for the lookups keyed by tagQName to work.
            this.tagQName = JAXBUtil.getXmlTagName(rootNode, false);
            // if the tagName parameter is not specified, use the name
            // mapped to the class of the rootNode
            if (null == tagName) {
                this.tagName = Mapping.getNameByJAXBClass(this.schemaType, null, rootNode.getClass());
            }
            // init reads constant attribute values keyed by tagName, so it has to run after the
            // tag name is settled above.
            init();
            init = true;

            // setTypeValue compares the mapped value with tagQName, which is why it runs last,
            // after the object's XML name is known.
            setTypeValue();
        }
    }

    /**
     * add elements based on TYPE in root element tag in meta
     * @throws WTException
     */
    private void addNecessaryElements() throws WTException {
        // Mapping lookups in this method are keyed by the dotted ancestor path, which is null for
        // an element with no parent, plus this element's own tag.
        String rootTagName = getRootParentTagName();
        List<String> requiredAttributes =
                Mapping.getMappedElementRequiredAttributes(schemaType, rootTagName, tagName, typeValue);

        if (null != requiredAttributes && !requiredAttributes.isEmpty()) {
            // If it's the first node being added, then find all id path from
            // alias map, since some of them will be resolved in next step, we
            // only get unMapped here
            if (unResolvedTagNameMap.isEmpty()) {
                Iterator<String> it = requiredAttributes.iterator();
                while (it.hasNext()) {
                    String tagName_i = it.next();
                    // case that it is followed by a constant value, remove the
                    // "=value" part
                    int idx = tagName_i.indexOf("=");
                    if (idx > 0) {
                        tagName_i = tagName_i.substring(0, idx);
                    }
                    // Each required attribute whose alias has a type registers that type with a
                    // null value; setAttributeByJAXB fills the value when an attribute with that
                    // name arrives, and until then the element waits.
                    AliasType alias = Mapping.getAliasTypeByName(schemaType, tagName_i);
                    if (alias != null && alias.getType() != null) {
                        unResolvedTagNameMap.put(alias.getType(), null);
                    }
                }

            }

            // check if all id path resolved, if not return DONOT add node now
            // wait till the last id resolved
            boolean hasUnResolved = hasUnresolvedTagNameVar();
            // Returning here leaves init false, so the next setAttributeByJAXB call comes back
            // into this method once the value has been given.
            if (hasUnResolved) {
                init = false;
                return;
            } else {
                init = true;
            }

            // check if need check alias sub paths
            for (int i = 0; i < requiredAttributes.size(); i++) {
                String requiredAttribute_i = requiredAttributes.get(i);
                // case that it is followed by a constant value, remove the
                // "=value" part
                String tagName_i = requiredAttribute_i;
                String op = null;
                int idx = requiredAttribute_i.indexOf("=");
                // A required attribute such as x=5 is split into the name x and the constant 5;
                // without an equals sign op stays null.
                if (idx > 0) {
                    tagName_i = requiredAttribute_i.substring(0, idx);
                    op = requiredAttribute_i.substring(idx + "=".length());
                }
                AliasType alias = Mapping.getAliasTypeByName(schemaType, tagName_i);
                if (alias != null) {
                    String aliasType = alias.getType();
                    if (aliasType != null) {
                        // If the alias of x has an exception for the type value resolved earlier,
                        // x=5 is rewritten as the exception's full path joined with =5, so the
                        // constant lands on the path that type uses.
                        Map<String, AliasExceptionsType> exceptions =
                                Mapping.getAliasExceptionMapByName(schemaType, tagName_i);
                        if (exceptions != null) {
                            AliasExceptionsType exception =
                                    exceptions.get(unResolvedTagNameMap.get(aliasType));
                            if (exception != null) {
                                String fullPath = Mapping.computeFullPath(exception);
                                String newPath = JAXBUtil.concatString(fullPath, "=", op);
                                requiredAttributes.set(i, newPath);
                            } // if no exception defined for this exceptionType, do nothing
                        }
                    }
                }
            }

            // Rewritten entries replace the originals in place, so setRequiredAttributes sees the
            // type-specific paths.
            setRequiredAttributes(this, requiredAttributes);
        }

        // add sub elements based on tag attribute settings as a child of this
        // element while not marked as 'describeElement' type mapping
        String attribute = Mapping.getMappedElementNameForTagAttribute(schemaType, rootTagName, tagName);
        if (null != attribute) {
            // Local part of the root object's XML name, used as the owning tag when the value is
            // written into the root object.
            String tagName_attr = tagQName.getLocalPart();
            Map elementNameMap = Mapping.getElementNameMapping(schemaType);
            // match in nameMapping map first
            String type = (String) elementNameMap.get(tagName);
            if (null == type) {
                type = tagName;
                String nameMapping = Mapping.getMappedTagName(schemaType, rootTagName, tagName);
                // if find in tagName=Type map
                if (nameMapping != null) {
                    int idx = nameMapping.indexOf("=");
                    if (idx > 0) {
                        type = nameMapping.substring(idx + "=".length());
                    }
                }
            }

            String parentTagName = getAddCurrentElementToParentByTag(this);
            // Nothing is written when the type is a startsWith(...) pattern, which only matches on
            // import, or when this element is attached to its parent through a describe element.
            if (type.startsWith("startsWith(") || JAXBUtil.isValidDescribeElement(schemaType, parentTagName)) {
                // nothing to set for these
            } else {
                try {
                    if (JAXBUtil.isValidSpecialElement(schemaType, attribute)) {
                        JAXBUtil.setValueSpecially(this, attribute, type, tagName);
                    } else {
                        JAXBUtil.setObjectValue(schemaType, rootObject, tagName_attr, attribute, type);
                    }
                } catch (Exception e) {
                    throw new WTException(e);
                }
            }
        }

        // add elements with constant attribute values
        Map<String, String> constantAttrValueMap =
                Mapping.getMappedConstantAttributeValues(schemaType, rootTagName, tagName, typeValue);
        if (null != constantAttrValueMap && !constantAttrValueMap.isEmpty()) {
            Iterator<Map.Entry<String, String>> it = constantAttrValueMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> attr_i = it.next();
                // Constant attribute values go through addValue so they follow the same mapping
                // rules as values set by callers; init has already put them in valueMap.
                addValue(attr_i.getKey(), attr_i.getValue());
            }
        }
        // Set before replaying deferred values so the setAttributeByJAXB calls below find the
        // element initialised.
        init = true;

        // set the attribute values kept until the tag names were resolved
        if (!resolvedValueMap.isEmpty()) {
            Iterator<Map.Entry<String, Object>> it = resolvedValueMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                // Values that arrived while tag names were unresolved are written now, and each
                // entry is removed as it is replayed so the map ends empty.
                setAttributeByJAXB(entry.getKey(), entry.getValue());
                it.remove();
            }
        }
    }

    /**
     * set required attributes
     * @param node the element to set the attributes on
     * @param requiredAttributes required attribute list
     */
    protected void setRequiredAttributes(IxbJaxbElement node, List<String> requiredAttributes) throws WTException {
        // A null or empty list leaves the node unchanged.
        if (null == requiredAttributes || requiredAttributes.isEmpty()) {
            return;
        }
        String schemaType = node.getSchemaType();
        Object rootObject = node.getRootObject();
        String tagName = node.getTag();
        // Local part of the node's XML name, used as the owning tag for direct writes into its
        // root object.
        final String tagName_attr = node.getTagQName().getLocalPart();
        final String slash = "/";

        // fill in attributes as specified
        Iterator<String> it = requiredAttributes.iterator();
        while (it.hasNext()) {
            String requiredAttrPath_i = it.next();
            // values are resolved from the root parent of the node, or from
            // the node itself if it has none
            IxbJaxbElement currentElement = (IxbJaxbElement) node.getRootParent();
            if (currentElement == null) {
                currentElement = node;
            }
            // Splits the entry into the attribute path of the node and the value path, which may
            // be a constant or a reference resolved next.
            String[] tagAttrValuePair = JAXBUtil.getKeyAndValue(requiredAttrPath_i, tagName, tagName, node);
            String valuePath = tagAttrValuePair[1];
            // The value is resolved against the root parent, or against the node itself when it
            // has no parent.
            Object value = JAXBUtil.resolveValue(valuePath, currentElement);
            // a path starting with "/" names a child element of the root,
            // which is created and added here
            if (valuePath.startsWith("/")) {
                // For a value path such as /Foo, a new element for tag Foo is created, given an
                // id, filed in the root's childrenMap under that id, and its root object is then
                // set on the node.
                String tagName_i = valuePath.substring(slash.length());
                try {
                    IxbJaxbElement newElement = new IxbJaxbElement(schemaType, tagName_i);
                    newElement.setContextObject(contextObject);
                    Map<String, Map<String, List<Object>>> childrenMap = node.getRootChildrenMap();
                    JAXBUtil.setIdIfNeeded(schemaType, tagName_i, newElement);
                    List<Object> children =
                            JAXBUtil.getElementListFromMap(childrenMap, tagName_i, JAXBUtil.getId(schemaType,
                                    newElement.getRootObject(), node, newElement.getTagQName().getLocalPart(), true));
                    children.add(newElement.getRootObject());
                    if (JAXBUtil.isValidSpecialElement(schemaType, tagAttrValuePair[0])) {
                        if (node != this && parent != node) {
                            // attach the touched element to this one for now
                            node.parent = this;
                        }
                        JAXBUtil.setValueSpecially(node, tagAttrValuePair[0], newElement.getRootObject(),
                                node.getTag());
                    } else {
                        JAXBUtil.setObjectValue(schemaType, rootObject, tagName_attr, tagAttrValuePair[0],
                                newElement.getRootObject());
                    }
                } catch (Exception e1) {
                    throw new WTException(e1);
                }
            } else {
                // check if value is an Object or String value
                if (JAXBUtil.isValidSpecialElement(schemaType, tagAttrValuePair[0])) {
                    if (node != this && parent != node) {
                        /*
                         * if node is not current node and parent is not the node
                         */
                        node.parent = this;// attach the touched element to this one for now
                    }
                    JAXBUtil.setValueSpecially(node, tagAttrValuePair[0], value, node.getTag());
                } else {
                    if (value instanceof String) {
                        // String values go through addAttribute so attribute mappings apply; any
                        // other object is written straight into the node's root object.
                        node.addAttribute(tagAttrValuePair[0], (String) value);
                    } else {
                        try {
                            // Only non-string values reach this branch, for example objects
                            // resolved from another element.
                            JAXBUtil.setObjectValue(schemaType, rootObject, tagName_attr, tagAttrValuePair[0], value);
                        } catch (Exception e) {
                            throw new WTException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * constructor for the import from a chunk of xml, initialize from a stream.
     * @throws WTException
     */

    public IxbJaxbElement(String schemaType, InputStream stream, boolean forImport) throws WTException {
        // Unmarshals everything, with no root tag override; the forImport flag is passed on as the
        // validate flag.
        this(schemaType, (String) null, stream, forImport, true);
    }

    public IxbJaxbElement(String schemaType, InputStream stream, boolean forImport, boolean unmarshallAll)
            throws WTException {
        this(schemaType, (String) null, stream, forImport, unmarshallAll);
    }

    public IxbJaxbElement(String schemaType, String rootTagName, InputStream stream, boolean forImport,
            boolean unmarshallAll) throws WTException {
        // A new id cache and no context object are used, so ids resolve only within this one
        // stream.
        this(schemaType, rootTagName, stream, forImport, unmarshallAll, new HashMap<String, Object>(), null);
    }

    /**
     * constructor which initializes this node from the direct JAXB object
     * @param rootNode the Object initializing this instance
     * @throws WTException
     */
    public IxbJaxbElement(String schemaType, Object rootNode, boolean forImport) throws WTException {
        // Only schemaType is set here; with forImport false the caller must supply rootObject and
        // other state itself, as getReferenceTo does.
        this.schemaType = schemaType;
        if (forImport) {
            try {
                // Sorts the objects found in rootNode into this element's maps, the same step the
                // stream constructors run after unmarshalling.
                initForUnmarshallAll(schemaType, rootNode);
            } catch (Exception e) {
                throw new WTException(e);
            }
        }
    }

    // collects the objects of all describe and root mapped elements found
    // in the given object, then records the sub element objects
    private void initForUnmarshallAll(String schemaType, Object rootNode) throws WTException, JAXBException, Exception {
        // Describe element names come first and root-mapped names are appended once each, so the
        // loop below visits every name one time.
        List<String> names = new ArrayList<String>(Mapping.getAllDescribeElementNames(schemaType));
        for (String name : Mapping.getAllRootMappedElementNames(schemaType)) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // Filled by initObjects with the XML local names of objects already handled, so a name
        // whose objects were reached through another name is skipped.
        Set<String> processed = new HashSet<String>(names.size() + 1, 1.0F);
        for (String name : names) {
            if (processed.contains(name)) {
                continue;
            }
            Object value = getObjectFromParent(schemaType, rootNode, name);
            // A missing value is looked up in the context cache by name, which only happens when a
            // context object was given.
            if (value == null && contextObject != null) {
                value = Mapping.getSTEPCacheInstance(schemaType, contextObject).getCacheObjects(name);
            }
            if (value != null) {
                if (value instanceof List) {
                    List list = (List) value;
                    if (list.isEmpty() && contextObject != null) {
                        // An empty list is also replaced from the cache when a context exists.
                        list = Mapping.getSTEPCacheInstance(schemaType, contextObject).getCacheObjects(name);
                    }
                    boolean first = true;
                    for (Object item : list) {
                        // cached entries may be given by their key
                        if (item instanceof String) {
                            // String entries are cache keys and are swapped for the cached
                            // objects.
                            item = Mapping.getSTEPCacheInstance(schemaType, contextObject).getFromCache((String) item);
                        }
                        // The check runs on the first item only; if its XML name was already
                        // handled, the whole list is skipped.
                        if (first && isAlreadyProcessedObjectType(item, processed)) {
                            break;
                        }
                        initObjects(schemaType, item, processed);
                        first = false;
                    }
                    continue;
                }
                // A single, non-list value is passed to initObjects itself.
                initObjects(schemaType, value, processed);
            }
        }
        // Second pass: for each type with a mapped sub element name, every sub object found under
        // it is recorded in subObjectMap against its holder, so getMappedObject can later map a
        // sub object back to its holder.
        for (Map.Entry entry : Mapping.getAllSubElementType(schemaType).entrySet()) {
            String subElementName = (String) entry.getValue();
            if (subElementName != null) {
                Object value = getObjectFromParent(schemaType, rootNode, (String) entry.getKey());
                if (value != null) {
                    if (value instanceof List) {
                        for (Object item : (List) value) {
                            Object subValue = JAXBUtil.getObjectValue(schemaType, item, subElementName);
                            if (subValue != null) {
                                if (subValue instanceof List) {
                                    for (Object subItem : (List) subValue) {
                                        buildSubObjectMap(schemaType, subItem, item);
                                    }
                                    continue;
                                }
                                buildSubObjectMap(schemaType, subValue, item);
                            }
                        }
                        continue;
                    }
                    Object subValue = JAXBUtil.getObjectValue(schemaType, value, subElementName);
                    if (subValue != null) {
                        if (subValue instanceof List) {
                            for (Object subItem : (List) subValue) {
                                buildSubObjectMap(schemaType, subItem, subValue);
                            }
                            continue;
                        }
                        buildSubObjectMap(schemaType, subValue, subValue);
                    }
                }
            }
        }
    }

    private boolean isAlreadyProcessedObjectType(Object object, Set<String> processed) throws WTException {
        if (object instanceof JAXBElement) {
            // Wrapped JAXBElement values are unwrapped so the XML name of the bound object is
            // checked.
            object = ((JAXBElement<?>) object).getValue();
        }
        return processed.contains(JAXBUtil.getXmlTagName(object).getLocalPart());
    }

    private void buildSubObjectMap(String schemaType, Object subObject, Object holder) throws WTException {
        // The sub object is recorded both by its id and by itself, so getMappedObject finds the
        // holder whether it has the object or only its id.
        String id = JAXBUtil.getId(schemaType, subObject, this, "", false);
        subObjectMap.put(id, holder);
        subObjectMap.put(subObject, holder);
    }

    // reads the named value from the object; if that fails, tries it as a
    // member of the superclasses of the JAXB class mapped to the name
    private Object getObjectFromParent(String schemaType, Object parentObject, String name) throws WTException {
        Object value = null;
        try {
            value = JAXBUtil.getObjectValue(schemaType, parentObject, name);
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace(e.getLocalizedMessage(), e);
            }
            // On failure the name is retried in the context of each superclass of the JAXB class
            // mapped to the name, stopping at the first success or when the next superclass is
            // Object; if every try fails the result is null.
            Class<?> jaxbClass = Mapping.getJAXBClassByName(schemaType, null, name);
            boolean found = false;
            for (; !found && jaxbClass.getSuperclass() != Object.class; jaxbClass = jaxbClass.getSuperclass()) {
                try {
                    value = JAXBUtil.getObjectValue(schemaType, parentObject,
                            JAXBUtil.getXmlTagName(jaxbClass.getSuperclass()).getLocalPart(), name, true);
                    found = true;
                } catch (Exception e1) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(e1.getLocalizedMessage(), e1);
                    }
                }
            }
        }
        return value;
    }

    public IxbJaxbElement(String schemaType, String rootTagName, InputStream stream, boolean validate,
            boolean unmarshallAll, Map<String, Object> idCache, Object contextObject) throws WTException {
        this.schemaType = schemaType;
        this.contextObject = contextObject;
        // Unmarshalling runs within the constructor, so a constructed element is already
        // initialised or construction fails with a WTException.
        unmarshall(rootTagName, stream, validate, unmarshallAll, idCache, contextObject);
    }

    private void unmarshall(String tagName, InputStream stream, boolean validate, boolean unmarshallAll,
            final Map<String, Object> idCache, Object importContext) throws WTException {
        StreamSource source = new StreamSource(stream);
        Unmarshaller unmarshaller;
        try {
            // A new unmarshaller is made per call from the context cached for the schema type.
            unmarshaller = Multiformat.getJAXBContext(schemaType).createUnmarshaller();
        } catch (JAXBException e) {
            throw new WTException(e);
        }
        try {
            if (ExportImportFormatType.toExportImportFormatType(schemaType).isPart21Format()) {
                // Part 21 formats receive the format, id tag, root class list and import context
                // as named unmarshaller properties instead of an ID resolver.
                unmarshaller.setProperty("format", schemaType);
                unmarshaller.setProperty("ID_TAG", Mapping.getIdTagName(schemaType));
                unmarshaller.setProperty("rootClassesList", Mapping.getRootClassesList(schemaType));
                unmarshaller.setProperty("schemaType", schemaType);
                unmarshaller.setProperty("IMPORT_CONTEXT", importContext);
            } else {
                // resolve ids through the given cache
                unmarshaller.setProperty(IDResolver.class.getName(), new IDResolver() {
                    @Override
                    public void bind(String id, Object obj) {
                        idCache.put(id, obj);
                    }

                    @Override
                    public Callable<?> resolve(final String id, Class targetType) throws SAXException {
                        return new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                return idCache.get(id);
                            }
                        };
                    }
                });
            }
        } catch (PropertyException e) {
            throw new WTException(e);
        }
        // Without nil removal the whole document is unmarshalled at once and its root object
        // handed to initForUnmarshallAll.
        if (!Multiformat.isRemoveNilByType(schemaType)) {
            try {
                Object root = unmarshaller.unmarshal(source);
                if (root instanceof JAXBElement) {
                    root = ((JAXBElement<?>) root).getValue();
                }
                initForUnmarshallAll(schemaType, root);
            } catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.trace(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            } finally {
                // The caller's input stream is closed whether unmarshalling succeeded or not; a
                // failure while closing is ignored.
                if (source != null && source.getInputStream() != null) {
                    try {
                        source.getInputStream().close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // each direct child of the root is copied into its own chunk,
            // which is then unmarshalled on its own
            String rootTagName = Mapping.getRootTagName(schemaType);
            // DTD support is switched off for the reader, and the writer repairs namespaces so
            // copied chunks stay well formed.
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
            inputFactory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
            outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", Boolean.TRUE);
            if (validate) {
                inputFactory.setProperty("javax.xml.stream.isValidating", Boolean.TRUE);
            }
            XMLStreamReader reader = null;
            // Holds the local names of the open elements; getCurrentTagName joins them with / to
            // give the current path.
            Stack<String> tagStack = new Stack<String>();
            try {
                reader = inputFactory.createXMLStreamReader(source);
                ByteArrayOutputStream chunk = null;
                XMLStreamWriter writer = null;
                // namespaces declared outside the chunks, prefix -> uri
                Map<String, String> namespaces = new HashMap<String, String>();
                while (reader.hasNext()) {
                    switch (reader.next()) {
                        case XMLStreamReader.START_ELEMENT: {
                            reader.isStartElement();
                            String prefix = reader.getPrefix();
                            tagStack.push(reader.getLocalName());
                            String currentTagName = getCurrentTagName(tagStack);
                            // Only content below the document root is copied into chunks; the root
                            // itself only contributes namespace declarations.
                            if (currentTagName.startsWith(JAXBUtil.concatString(rootTagName, "/"))) {
                                // A direct child of the root starts a new chunk: for a root R, the
                                // path R/A starts one, and R/A/B is copied into the chunk already
                                // open.
                                if (currentTagName.equals(JAXBUtil.concatString(rootTagName, "/",
                                        reader.getLocalName()))) {
                                    if (writer != null) {
                                        writer.flush();
                                        writer.close();
                                        // The previous chunk is complete once its next sibling
                                        // starts, so it is closed and unmarshalled here.
                                        initObjects(schemaType, unmarshaller, chunk);
                                    }
                                    chunk = new ByteArrayOutputStream();
                                    writer = outputFactory.createXMLStreamWriter(chunk);
                                    if (prefix != null) {
                                        // The chunk's top element declares its own prefix and
                                        // every namespace collected outside chunks, so the chunk
                                        // can be parsed on its own.
                                        writer.setPrefix(prefix, reader.getNamespaceURI());
                                        writer.writeStartElement(reader.getName().getNamespaceURI(),
                                                reader.getName().getLocalPart());
                                        writer.writeNamespace(prefix, reader.getNamespaceURI());
                                        for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
                                            if (!namespace.getKey().equals(prefix)) {
                                                writer.setPrefix(namespace.getKey(), namespace.getValue());
                                                writer.writeNamespace(namespace.getKey(), namespace.getValue());
                                            }
                                        }
                                    } else {
                                        writer.writeStartElement(reader.getLocalName());
                                    }
                                    // Attributes are copied with the namespace bookkeeping in
                                    // writeAttributes, which leaves out nil attributes.
                                    writeAttributes(reader, writer, namespaces);
                                    continue;
                                }
                                // Deeper elements are copied only while a chunk is open.
                                if (writer != null) {
                                    if (prefix != null) {
                                        writer.writeStartElement(prefix, reader.getName().getLocalPart(),
                                                reader.getName().getNamespaceURI());
                                    } else {
                                        writer.writeStartElement(reader.getLocalName());
                                    }
                                    writeAttributes(reader, writer, namespaces);
                                }
                                continue;
                            }
                            int namespaceCount = reader.getNamespaceCount();
                            // Declarations on the root are remembered so each chunk can redeclare
                            // them.
                            for (int i = 0; i < namespaceCount; i++) {
                                namespaces.put(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
                            }
                            continue;
                        }
                        case XMLStreamReader.END_ELEMENT: {
                            String currentTagName = getCurrentTagName(tagStack);
                            // End tags are written and popped only inside a chunk; the root's end
                            // tag never reaches the writer.
                            if (writer != null && !rootTagName.equals(currentTagName)) {
                                writer.writeEndElement();
                                tagStack.pop();
                            }
                            continue;
                        }
                        case XMLStreamReader.CHARACTERS: {
                            String currentTagName = getCurrentTagName(tagStack);
                            // Text directly under the root, such as whitespace between children,
                            // is not copied.
                            if (writer != null && !rootTagName.equals(currentTagName)) {
                                writer.writeCharacters(reader.getTextCharacters(), reader.getTextStart(),
                                        reader.getTextLength());
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                // The last chunk has no following sibling to close it, so it is unmarshalled after
                // the loop.
                if (writer != null) {
                    writer.flush();
                    writer.close();
                    initObjects(schemaType, unmarshaller, chunk);
                }
            } catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.trace(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (XMLStreamException e) {
                    }
                }
                if (source.getInputStream() != null) {
                    try {
                        source.getInputStream().close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        if (tagName != null) {
            // A given root tag name overrides the one derived during unmarshalling.
            this.tagName = tagName;
        }
        // Constant attributes are loaded last, once tagName and rootObject are known.
        init();
        init = true;
    }


    /**
     * prefixMap is the same map that holds the namespaces declared at each chunk start, so a
     * namespace is declared on an attribute only the first time its prefix is seen.
     */
    private void writeAttributes(XMLStreamReader reader, XMLStreamWriter writer, Map<String, String> prefixMap) throws XMLStreamException {
        int attrCount = reader.getAttributeCount();

        // Get all attributes from reader and write through writer.
        for (int i = 0; i < attrCount; i++) {
            String attrLocalName = reader.getAttributeLocalName(i);
            String nsURI = reader.getAttributeNamespace(i);
            String attrValue = reader.getAttributeValue(i);
            String prefix = reader.getAttributePrefix(i);

            // Attributes named "nil" are not copied.
            if ("nil".equals(attrLocalName)) {
                continue;
            }

            if (nsURI != null) {
                // The prefix must be bound before the attribute is written so the writer emits the
                // matching prefix.
                writer.setPrefix(prefix, nsURI);
                if (!prefixMap.containsKey(prefix)) {
                    writer.writeNamespace(prefix, nsURI);
                    prefixMap.put(prefix, nsURI);
                }
                writer.writeAttribute(nsURI, attrLocalName, attrValue);
            } else {
                writer.writeAttribute(attrLocalName, attrValue);
            }

        }
    }


    private String getCurrentTagName(Stack<String> stack) {
        StringBuilder builder = new StringBuilder();
        for (String current : stack) {
            builder.append(current).append("/");
        }
        // For a stack R, A, B the result is R/A/B; only the trailing slash is removed.
        return builder.substring(0, builder.length() - "/".length()); // Remove last "/".
    }


    private void initObjects(String elementName, Unmarshaller unmarshaller, ByteArrayOutputStream bos) throws JAXBException, XMLStreamException,
            Exception, WTException {
        Object obj;
        // The chunk is parsed from its bytes with the same unmarshaller, and its object is handled
        // like one taken from a whole document.
        obj = unmarshaller.unmarshal(new ByteArrayInputStream(bos.toByteArray()));
        // A null processed set is passed, so chunk objects are not recorded as handled names.
        initObjects(elementName, obj, null);
    }


    private void initObjects(String elementName, Object rootObject, Set<String> allCoreSubTagName) throws JAXBException, Exception,
            WTException {
        Object realRootObject = rootObject;
        // Unwrapped so the bound object's own class and XML name are used.
        if (rootObject instanceof JAXBElement) {
            JAXBElement<?> e = (JAXBElement<?>) rootObject;
            realRootObject = e.getValue();
        }
        QName qname = JAXBUtil.getXmlTagName(realRootObject);
        String localPart = qname.getLocalPart();
        if (allCoreSubTagName != null) {
            allCoreSubTagName.add(localPart);
        }
        // The answer has three states: TRUE for a supported core tag, FALSE for a describe tag,
        // and null for anything else, which is ignored.
        Boolean isSupportedCoreTagOrDescribedElement = verifyIfSupportedCoreTagOrDescribedElement(elementName, localPart, realRootObject);
        if (isSupportedCoreTagOrDescribedElement == null) {
            return;
        }
        if (isSupportedCoreTagOrDescribedElement.equals(Boolean.TRUE)) {
            processInitObjectIfSupportedCoreTag(localPart, realRootObject);
            // After any core object has been placed, later value handling no longer waits for a
            // type attribute.
            typeDecided = Boolean.TRUE;
        } else {
            processInitObjectIfDescribedElement(realRootObject, qname, localPart);
        }
    }


    private void processInitObjectIfDescribedElement(Object realRootObject, QName qname, String elementName) throws WTException, Exception {
        List<ValueReferenceType> types = Mapping.getDescribeElementsByName(schemaType, elementName);
        Set<String> handledId = new HashSet<String>();
        if ((types == null) || (types.isEmpty())) {
            return;
        }
        for (ValueReferenceType type : types) {
            // The kind names the attribute that yields the mapped value; when absent the value
            // stays Hard.
            String kind = type.getKind();
            String typeName = type.getType();
            if (typeName != null) {
                List<SubValueReferenceType> subs = type.getSubValueReference();
                // A type with sub value references is not read from the object, so typeValue stays
                // null for it.
                if (subs != null && !subs.isEmpty()) {
                    typeName = null;
                }
            }
            String mappedValue = "Hard";
            if ((kind != null) && (kind.length() > 0)) {
                if (JAXBUtil.isValidSpecialElement(schemaType, kind)) {
                    IxbJaxbElement tempElement = new IxbJaxbElement(schemaType, elementName, realRootObject);
                    tempElement.setContextObject(contextObject);
                    // A special kind is read through a temporary element built on the same object,
                    // so special handling sees the right tag and object.
                    mappedValue = (String) JAXBUtil.getValueSpecially(tempElement, kind);
                } else {
                    mappedValue = (String) JAXBUtil.getObjectValue(schemaType, realRootObject, kind);
                }
            }
            String typeValue = null;
            if (typeName != null) {
                if (JAXBUtil.isValidSpecialElement(schemaType, typeName)) {
                    IxbJaxbElement tempElement = new IxbJaxbElement(schemaType, elementName, realRootObject);
                    tempElement.setContextObject(contextObject);
                    typeValue = (String) JAXBUtil.getValueSpecially(tempElement, typeName);
                } else {
                    Object attrValue = JAXBUtil.getObjectValue(schemaType, realRootObject, typeName);
                    Object attr = JAXBUtil.convertObjectFromList(attrValue);
                    // Only a String, taken from a single-item list when needed, is used as the
                    // type value.
                    if (attr instanceof String) {
                        typeValue = (String) attr;
                    }
                }
            }

            // Map mapped values back to tag names before checking for a supported tag.
            if (mappedValue != null) {
                // Mapped values are turned back into tag names, first by the reverse name map and
                // then by startsWith patterns; a value with no match is kept as is.
                Map<String, String> valueReverseMap = Mapping.getElementNameReverseMapping(schemaType);
                String strTypeValue = valueReverseMap.get(typeValue);
                if (strTypeValue == null) {
                    strTypeValue = JAXBUtil.getTagNameFromStartWithMappedTagName(schemaType, typeValue);
                }
                if (strTypeValue != null) {
                    typeValue = strTypeValue;
                }
                String strMappedValue = valueReverseMap.get(mappedValue);
                if (strMappedValue == null) {
                    strMappedValue = JAXBUtil.getTagNameFromStartWithMappedTagName(schemaType, mappedValue);
                }
                if (strMappedValue != null) {
                    mappedValue = strMappedValue;
                }
                // If either value names a supported tag, the first such object becomes this
                // element's root and later ones go to children, and the method stops at this value
                // reference.
                if (JAXBUtil.isSupportedWNCTag(schemaType, mappedValue, elementName)
                        || JAXBUtil.isSupportedWNCTag(schemaType, typeValue, elementName)) {
                    if (this.rootObject == null) {
                        this.rootObject = realRootObject;
                        tagQName = qname;
                    } else {
                        initChildren(realRootObject, elementName);
                    }
                    return;
                }
            }

            // A mapped value that is not a valid sub element name for this tag is filed under Hard
            // instead.
            if ((!"Hard".equals(mappedValue)) && !Mapping.isValidWNCSubElementName(schemaType, elementName, mappedValue)) {
                mappedValue = "Hard";
            }
            List<Object> referredList = getReferredObjectFromValueReference(type, this, realRootObject);
            if (referredList == null) {
                continue;
            }
            for (Object referred : referredList) {
                // handledId keeps each referred id once per call, so a referred object reached by
                // two value references is filed only once.
                if (referred != null && handledId.add(JAXBUtil.getId(schemaType, referred, null))) {
                    setObjectIntoChildrenMap(schemaType, realRootObject, elementName, mappedValue, referred);
                }
            }
        }
    }


    /***
     * Resolves the objects referred to by the given value reference, following its sub value references.
     * 
     * @param type
     * @param element
     * @param contextRoot
     * @return the referred objects, or null if the reference attribute has no value
     * @throws WTException
     */
    public List<Object> getReferredObjectFromValueReference(ValueReferenceType type, IxbJaxbElement element, Object contextRoot)
            throws WTException {
        // The reference attribute is translated by the schema before it is read from contextRoot.
        String attribute = type.getRefAttribute();
        attribute = JAXBUtil.getRefAttribute(schemaType, attribute);
        Object value = JAXBUtil.getAttributeValue(schemaType, attribute, element, contextRoot);
        if (value == null) {
            return null;
        } else {
            // Nested lists are flattened first, so a value of [[a, b], c] gives three starting
            // points a, b and c.
            List<Object> subValueList = getAsASingleList(value);
            List<Object> result = new ArrayList<Object>();
            List<SubValueReferenceType> subs = type.getSubValueReference();
            Object subValue = null;
            for (Object object : subValueList) {
                subValue = object;
                if (subs != null && !subs.isEmpty()) {
                    // Each starting point is walked through the chain of sub reference attributes;
                    // a sub reference with no attribute is skipped and the final value is
                    // collected.
                    for (SubValueReferenceType sub : subs) {
                        String refAttr = sub.getRefAttribute();
                        if (refAttr == null) {
                            continue;
                        }
                        refAttr = JAXBUtil.getRefAttribute(schemaType, refAttr);
                        subValue = JAXBUtil.getAttributeValue(schemaType, refAttr, element, subValue);
                    }
                    result.add(subValue);
                } else {
                    result.add(subValue);
                }
            }
            return result;
        }
    }


    /**
     * Flattens any nesting of lists in order; a non-list value, null included, becomes a one-item
     * list.
     */
    private List<Object> getAsASingleList(Object object) {
        List<Object> result = new ArrayList<Object>();
        if (object instanceof java.util.List<?>) {
            List<?> list = (List<?>) object;
            for (Iterator<?> iter = list.iterator(); iter.hasNext();) {
                Object element = iter.next();
                List<Object> innerList = getAsASingleList(element);
                result.addAll(innerList);
            }
        } else {
            result.add(object);
        }
        return result;
    }


    private void processInitObjectIfSupportedCoreTag(String elementName, Object realRootObject) throws WTException {
        QName qname = JAXBUtil.getXmlTagName(realRootObject);
        // The tag name found from the object's id decides whether it is a supported tag; an
        // unsupported object never becomes the root.
        String mappedTopValue = JAXBUtil.getTagNameById(schemaType, realRootObject, null, false);

        boolean isSupportedCoreTag = true;

        boolean isSupportedCoreTagByValue = JAXBUtil.isSupportedWNCTag(schemaType, mappedTopValue);
        if (!isSupportedCoreTagByValue) {
            isSupportedCoreTag = false;
        }

        // The first supported object becomes this element's root; later objects, and unsupported
        // ones, are kept in children.
        if (isSupportedCoreTag && (this.rootObject == null)) {
            this.rootObject = realRootObject;
            tagQName = qname;
        } else {
            initChildren(realRootObject, elementName);
        }
        if (cacheSubObject && (isSupportedCoreTag)) {
            // Add the supported core objects referred to from the root object as children.
            Set<String> allTags = Mapping.getAllAddToElementsSet(schemaType);
            if (allTags != null && !allTags.isEmpty()) {
                for (String xpath : allTags) {
                    if (xpath != null) {
                        // Each add-to xpath is resolved against the object, and supported core
                        // objects found there become children with parentMap pointing back to the
                        // object that holds them.
                        Object realReferredObject = JAXBUtil.getRealReferenceObject(xpath, realRootObject, this);
                        if (realReferredObject != null) {
                            if (realReferredObject instanceof java.util.List<?>) {
                                List<?> list = (List<?>) realReferredObject;
                                for (Iterator<?> iter2 = list.iterator(); iter2.hasNext();) {
                                    Object subObject = iter2.next();
                                    QName tempt = JAXBUtil.getXmlTagName(subObject);
                                    String subObjectName = tempt.getLocalPart();
                                    if (JAXBUtil.isSupportedCoreTag(schemaType, subObjectName)) {
                                        String mappedTagName = JAXBUtil.getTagNameById(schemaType, subObject, realRootObject, false);
                                        if (JAXBUtil.isSupportedWNCTag(schemaType, mappedTagName)) {
                                            initChildren(subObject, "");
                                            parentMap.put(subObject, realRootObject);
                                        }
                                    }
                                }
                            } else {
                                QName tempt = JAXBUtil.getXmlTagName(realReferredObject);
                                String subObjectName = tempt.getLocalPart();
                                if (JAXBUtil.isSupportedCoreTag(schemaType, subObjectName)) {
                                    String mappedTagName = JAXBUtil.getTagNameById(schemaType, realReferredObject, realRootObject, false);
                                    if (JAXBUtil.isSupportedWNCTag(schemaType, mappedTagName)) {
                                        initChildren(realReferredObject, "");
                                        parentMap.put(realReferredObject, realRootObject);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private boolean isMappedTagNameExistInObject(Object subObject, List<String> mappedTag, String elementName) throws WTException {
        for (Iterator<String> iter = mappedTag.iterator(); iter.hasNext();) {
            String mappedTagName = iter.next();
            if (mappedTagName != null) {
                // An entry attr=value matches when the attribute's value equals value;
                // attr=startsWith(Ab) matches any value starting with Ab, so Abc matches.
                if (mappedTagName.contains("=")) {
                    String attributeName = mappedTagName.substring(0, mappedTagName.indexOf("="));
                    String attributeValue = mappedTagName.substring(mappedTagName.indexOf("=") + 1);
                    Object actualValue = null;
                    try {
                        actualValue = JAXBUtil.getAttributeValue(schemaType, attributeName, this, subObject);
                        if (attributeValue != null && actualValue != null) {
                            if (attributeValue.startsWith("startsWith(") && attributeValue.endsWith(")")) {
                                attributeValue = attributeValue.substring("startsWith(".length(), attributeValue.length() - ")".length());
                                if (actualValue.toString().startsWith(attributeValue)) {
                                    return true;
                                }
                            } else if (attributeValue.equals(actualValue.toString())) {
                                return true;
                            }
                        }
                    } catch (WTException e) {
                        // When reading the attribute fails, the comparison is left to
                        // checkAttributeValueWithException.
                        if (JAXBUtil.checkAttributeValueWithException(schemaType, attributeName, this, subObject, attributeValue)) {
                            return true;
                        }
                    }
                } else {
                    // An empty entry matches any object.
                    if (mappedTagName.isEmpty()) {
                        return true;
                    } else {
                        // A bare attribute name matches when the object's value for it is one of
                        // the schema's root element names.
                        Set<String> mappedTagValue = Mapping.getAllRootElementNames(schemaType);
                        Object valueOfCurrentAttribute = JAXBUtil.getAttributeValue(schemaType, mappedTagName, this, subObject);
                        if (mappedTagValue.contains(valueOfCurrentAttribute)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    private void setObjectIntoChildrenMap(String schemaType, Object root, String childElementName, String mappedValue, Object childObj)
            throws WTException {
        // Nested lists are flattened and each object is filed under its own id.
        List<Object> objList = getAsASingleList(childObj);
        for (Iterator<Object> iterator = objList.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            String oid = JAXBUtil.getId(schemaType, object, getContextObject());
            setObjectIntoChildrenMap(schemaType, root, childElementName, mappedValue, oid);
        }
    }


    private void setObjectIntoChildrenMap(String schemaType, Object root, String childElementName, String mappedValue, String oid)
            throws WTException {
        // Nothing is filed when the id or the mapped value is null.
        if (oid != null && mappedValue != null) {
            // The key joins the id and the mapped value, so the same object can be filed under
            // different mapped values.
            List<Object> childrenList = JAXBUtil.getElementListFromMap(childrenMap, childElementName, JAXBUtil.buildKey(oid, mappedValue));
            if (contextObject != null && Mapping.getSTEPCacheInstance(schemaType, contextObject).checkIfObjectTobeAddedToCache(root)) {
                // With a context whose cache accepts the object, the cached copy is what gets
                // filed.
                root = Mapping.getSTEPCacheInstance(schemaType, contextObject).addToCache(root);
            }
            childrenList.add(root);
        }
    }


    private DocumentBuilder createDocumentBuilder(String schemaType, boolean validating) throws ParserConfigurationException, WTException {
        // Builders are cached per thread under the key formed from the schema type and the
        // validating flag.
        DocumentBuilder db = parserMap.get().get(JAXBUtil.concatString(schemaType, ".", validating));
        if (db == null) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            dbf.setNamespaceAware(true);
            // Do not resolve external entities.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            if (validating) {
                // Turn on schema based validation.
                dbf.setValidating(true);
                // Validation uses the W3C XML Schema language with the schema found by
                // getSchemaURL for this schema type.
                dbf.setFeature("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
                dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
                dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/" + "schemaSource", getSchemaURL(schemaType)
                        .toExternalForm());
            }
            db = dbf.newDocumentBuilder();
            if (validating) {
                // Validation errors fail the parse; warnings are only printed.
                db.setErrorHandler(new ErrorHandler() {

                    public void error(SAXParseException exception) throws SAXException {
                        throw exception;
                    }

                    public void fatalError(SAXParseException exception) throws SAXException {
                        throw exception;
                    }

                    public void warning(SAXParseException exception) throws SAXException {
                        System.err.println(exception);
                    }
                });
            }
            parserMap.get().put(JAXBUtil.concatString(schemaType, ".", validating), db);
        }
        return db;
    }


    private void initChildren(Object realRootObject, String elementName) throws WTException {
        if (this.rootObject != realRootObject) {// The element's own root object is not a child.
            String key = JAXBUtil.getId(schemaType, realRootObject, this, elementName, false);
            // Ids are computed with the given element name, so the same object can sit under
            // different keys; an existing key is overwritten.
            children.put(key, realRootObject);
        }
    }


    public IxbJaxbElement(IxbJaxbElement parent, String schemaType, String parentTag, String tagName, Object contextObject) throws WTException {
        this.parent = parent;
        this.schemaType = schemaType;
        this.contextObject = contextObject;
        // A missing tag or an unmapped tag is reported through JAXBUtil.throwsException with its
        // message key.
        if (tagName == null) {
            JAXBUtil.throwsException("TAG_NAME_IS_NULL", null);
        }
        Class<?> jaxbClass = Mapping.getJAXBClassByName(schemaType, parentTag, tagName);
        if (jaxbClass == null) {
            JAXBUtil.throwsException("JAXB_CLASS_CAN_NOT_BE_FOUND", new Object[] { parentTag, tagName });
        }
        try {
            // The mapped JAXB class must have an accessible no-argument constructor.
            rootObject = jaxbClass.newInstance();
        } catch (InstantiationException e) {
            throw new WTException(e);
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        this.tagName = tagName;
        tagQName = JAXBUtil.getXmlTagName(rootObject);
        // init runs before addNecessaryElements so constant attributes are already in valueMap.
        init();
        ElementType type = Mapping.getElementType(schemaType, null, tagName);
        // Reuse elements do not add required elements now; setAttributeByJAXB adds them after a
        // lookup for an existing object fails.
        if (type != null && type.isReuse()) {
            this.init = true;
        } else {
            boolean reuse = false;
            IxbJaxbElement parentRoot = this.parent;
            if (parentRoot != null) {
                // Reuse can also be declared for this tag under the parent's full tag path, which
                // defers the same work.
                reuse = Mapping.isReuseExist(schemaType, parentRoot.getFullTagName(), tagName);
            }
            if (!reuse) {
                addNecessaryElements();
            }
        }
    }


    /**
     * Creates an element with no parent and no context object.
     */
    public IxbJaxbElement(String schemaType, String parentTag, String tagName) throws WTException {
        this(null, schemaType, parentTag, tagName, null);
    }


    protected void init() throws WTException {
        Map<String, String> attributes = Mapping.getMappedConstantAttributeValues(schemaType, getRootParentTagName(), tagName, typeValue);
        if (attributes != null && !attributes.isEmpty()) {
            // Constant values go into both maps, so reads return them without touching the JAXB
            // object.
            valueMap.putAll(attributes);
            elementValueMap.putAll(attributes);
        }
    }


    /**
     * Returns the tags of all ancestors, outermost first and joined with dots, excluding this
     * element: for C under B under A it gives A.B, and for a root element it gives null.
     */
    String getRootParentTagName() throws WTException {
        IxbElement child = this;
        IxbElement parent = null;
        List<String> parentList = new ArrayList<String>();
        while ((parent = child.getParent()) != null) {
            parentList.add(parent.getTag());
            child = parent;
        }
        int size = parentList.size();
        if (size > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(parentList.get(size - 1));
            for (int i = size - 2; i > -1; i--) {
                builder.append(".").append(parentList.get(i));
            }
            return builder.toString();
        }
        return null;
    }


    /**
     * Walks parent links to the top; returns null when this element has no parent, so callers fall
     * back to this.
     */
    IxbElement getRootParent() throws WTException {
        IxbElement child = this;
        IxbElement parent = child;
        while ((parent = child.getParent()) != null) {
            child = parent;
        }
        if (child == this) {
            return null;
        } else {
            return child;
        }
    }


    boolean isMultiInstaced(IxbElement element) throws WTException {
        // True only when the element type for the tag under the ancestor path is flagged for
        // multiple instances.
        ElementType type = Mapping.getElementType(schemaType, getRootParentTagName(), element.getTag());
        if (type != null && type.isMultipleInstances()) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void addAdvancedDomAttributesOfForeignElement(IxbElement element) throws WTException {
        // Not supported for JAXB elements.
        JAXBUtil.throwsException("METHOD_SHOULD_NOT_BE_CALLED", null);
    }


    public void addAttribute(String name, String value) throws WTException {
        String parentTag = tagQName.getLocalPart();
        // Stored before mapping so getAttribute returns the given string even if writing it fails.
        attributeMap.put(name, value);
        String parentRoot = getRootParentTagName();
        boolean direct = false;
        String mappedElement = Mapping.getMappedAttributeValue(schemaType, parentRoot, tagName, name, typeValue);
        // With no mapping, the name itself is used as a field of the root object, and a failed
        // write is only traced.
        if (mappedElement == null) {
            mappedElement = name;
            direct = true;
        }
        if (mappedElement != null) {
            if (direct) {
                try {
                    JAXBUtil.setObjectValue(schemaType, rootObject, parentTag, mappedElement, value);
                } catch (Exception e) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(e.getLocalizedMessage(), e);
                    }
                }
            } else {
                // Mapped attributes follow the full value routing in setAttributeByJAXB.
                setAttributeByJAXB(name, value);
            }
        }
    }


    @Override
    public IxbElement addCDataSectionValue(String name, String value) throws WTException {
        // Not supported for JAXB elements.
        throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.impl.jaxb.jaxbResource", "METHOD_SHOULD_NOT_BE_CALLED", null));
    }


    @Override
    public void addCommentByCopy(Object comment) throws WTException {
        // Not supported for JAXB elements.
        JAXBUtil.throwsException("METHOD_SHOULD_NOT_BE_CALLED", null);
    }


    public IxbElement addElement(String subTag) throws WTException {
        String currentTag = getFullTagName();
        // The child's mapped value is looked up under this element's full tag path, for example
        // A.B for a child of B under A.
        String mappedValue = Mapping.getMappedElementValue(schemaType, currentTag, subTag);
        IxbJaxbElement element = null;
        if (mappedValue != null) {
            ValueReferenceType reference = Mapping.getValueReferenceTypeByName(schemaType, mappedValue);
            String mappedType = Mapping.getMappedElementTypeAttribute(schemaType, currentTag, subTag);
            // When the value reference has a type attribute, the child's class depends on a value
            // still to come, so a detached shell with an empty XML name and no root object is
            // returned; createRootObjectForCurrentElement later builds its object and connects it.
            if ((reference != null) && (mappedType != null)) {
                element = new IxbJaxbElement(schemaType, (Object) null);
                element.setContextObject(contextObject);
                element.tagQName = new QName("", "");
                element.tagName = subTag;
                element.parent = this;
            } else {
                // Otherwise the child is built at once, with this as parent, and connected through
                // addElement.
                element = new IxbJaxbElement(this, schemaType, this.tagName, subTag, null);
                element.setContextObject(contextObject);
                this.addElement(element);
            }
        } else {
            // Unmapped tag: return a detached empty element.
            element = new IxbJaxbElement(schemaType, (Object) null);
            element.setContextObject(contextObject);
            element.tagName = "";
            element.tagQName = new QName("", "");
        }
        return element;
    }


    private String getActualType(String typeName, Object typeValue) throws WTException {
        if ((typeValue == null) || (typeName == null)) {
            return typeName;
        }
        // For a value reference N with type T and an exception for value V of type T2, V gives T2
        // and any other value gives T; a name that is not a value reference is returned as is.
        ValueReferenceType type = Mapping.getValueReferenceTypeByName(schemaType, typeName);
        if (type != null) {
            String result = type.getType();
            ValueReferenceExceptionsType exceptions = Mapping.getValueReferenceExceptionByName(schemaType, typeName).get(typeValue);
            if (exceptions != null) {
                result = exceptions.getType();
            }
            return result;
        } else {
            return typeName;
        }
    }


	@Override
	public void addElement(IxbElement element) throws WTException {
		if (element != null && element instanceof IxbJaxbElement) {
			IxbJaxbElement jaxbElement = (IxbJaxbElement) element;
			// The parent is set first so the child's ancestor path, used in the lookups below,
			// already includes this element.
			jaxbElement.parent = this;
			String fullTagName = getFullTagName();
			String mappedElementValue = Mapping.getMappedElementValue(
					schemaType, fullTagName, element.getTag());
			boolean reuseExist = Mapping.isReuseExist(schemaType, fullTagName,
					element.getTag());
			if (reuseExist) {
				List<String> allMappedAttributeValueForFind = Mapping
						.getAllMappedAttributeValueForFind(schemaType,
								fullTagName, element.getTag(), typeValue);
				// Reuse counts only when there are find attributes to look an existing object up
				// by.
				if (allMappedAttributeValueForFind == null
						|| allMappedAttributeValueForFind.isEmpty()) {
					reuseExist = false;
				}
			}
			String addCurrentElementToParentByType = Mapping
					.getAddCurrentElementToParentByType(schemaType,
							jaxbElement.getRootParentTagName(),
							jaxbElement.getTag());
			// An empty or "." add-to-parent type means the child shares this element's root object
			// and type state.
			if (addCurrentElementToParentByType != null
					&& (addCurrentElementToParentByType.trim().length() == 0 || addCurrentElementToParentByType
							.equals("."))) {
				// the child shares this element's root object
				jaxbElement.rootObject = rootObject;
				jaxbElement.typeDecided = typeDecided;
			} else {
				if (mappedElementValue != null) {
					// The actual type comes from the mapped value and the child's value for the
					// type attribute, if one is mapped.
					String actualType = getActualType(
							mappedElementValue,
							element.getValue(Mapping
									.getMappedElementTypeAttribute(schemaType,
											fullTagName, element.getTag())));
					// A type starting with / names a JAXB class; its instance becomes the child's
					// root object unless it has one already.
					if (actualType.startsWith("/")) {
						String className = actualType.substring("/".length());
						String namespace = null;
						Class jaxbClass = Mapping.getJAXBClassByName(
								schemaType, namespace, className);
						if (jaxbClass == null) {
							JAXBUtil.throwsException("JAXB_CLASS_CAN_NOT_BE_FOUND", new Object[] {namespace, className});
						}
						if (jaxbElement.getRootObject() == null) {
							try {
								jaxbElement.rootObject = jaxbClass
										.newInstance();
							} catch (Exception ex) {
								throw new WTException(ex);
							}
						}

						Map<String, Map<String, List<Object>>> rootChildrenMap = getRootChildrenMap();

						// Shell children have an empty XML name and take it from their new root
						// object.
						if (jaxbElement.tagQName == null
								|| jaxbElement.tagQName.getLocalPart() == null
								|| jaxbElement.tagQName.getLocalPart().length() == 0) {
							jaxbElement.tagQName = JAXBUtil
									.getXmlTagName(jaxbElement.getRootObject());
						}

						String localPart = tagQName.getLocalPart();
						// The child gets an id derived from this element's root object, and unless
						// it is reused its object is filed in the root childrenMap under the key
						// made of that id and the child's tag.
						String id = JAXBUtil.getId(schemaType, rootObject,
								this, localPart, false);
						String localPart2 = jaxbElement.tagQName.getLocalPart();
						JAXBUtil.setIdIfNeeded(schemaType, localPart2, id,
								jaxbElement.rootObject, jaxbElement);
						if (!reuseExist) {
							JAXBUtil.getElementListFromMap(
									rootChildrenMap,
									localPart2,
									JAXBUtil.buildKey(id, jaxbElement.getTag()))
									.add(jaxbElement.rootObject);
						}

						try {
							String refTagName = JAXBConverter.getRefTagName(
									schemaType, localPart2);
							if (refTagName != null) {
								Object newInstance = jaxbClass.newInstance();
								JAXBUtil.setObjectValue(schemaType,
										newInstance, localPart2, refTagName,
										jaxbElement.rootObject);
								setAttributeByJAXB(jaxbElement.getTag(),
										newInstance, true, jaxbElement);
							} else if (addCurrentElementToParentByType != null) {							
								// Otherwise a mapped connect reference decides which object of the
								// child is passed to this element.
								String connectReferenceByType = Mapping
										.getConnectReferenceByType(schemaType,
												getRootParentTagName(),
												getTag());
								Object rootObject = jaxbElement.rootObject;
								if (connectReferenceByType != null) {
									rootObject = JAXBUtil.getObjectValue(
											schemaType, rootObject,
											connectReferenceByType);
								}
								rootObject = JAXBUtil
										.convertObjectFromList(rootObject);
								setAttributeByJAXB(jaxbElement.getTag(),
										rootObject, true, jaxbElement);
							}
						} catch (Exception ex) {
							throw new WTException(ex);
						}
					} else if (addCurrentElementToParentByType != null){
						// A mapped value without a leading / still connects the child's root
						// object when an add-to-parent type exists.
						Object rootObject = jaxbElement.getRootObject();
						setAttributeByJAXB(jaxbElement.getTag(), rootObject,
								true, jaxbElement);
					}

				}
			}
		} else if (element != null) {
			// Any other IxbElement implementation is kept in foreignMap.
			addForeignElementByAdopt(element);
		}
	}


	Map<String, Map<String, List<Object>>> getRootChildrenMap()
			throws WTException {
		// All elements in a tree share the childrenMap of their top ancestor, so objects filed by
		// any child end up in one place.
		Map<String, Map<String, List<Object>>> rootChildrenMap = getChildrenMap();
		IxbElement rootParent2 = getRootParent();
		if (rootParent2 != null) {
			rootChildrenMap = ((IxbJaxbElement) rootParent2).getChildrenMap();
		}
		return rootChildrenMap;
	}


	Map<String, Map<String, List<Object>>> getRootVirtualRootChildrenMap()
			throws WTException {
		// Same sharing for the virtual root children map.
		Map<String, Map<String, List<Object>>> rootChildrenMap = getVirtualRootChildrenMap();
		IxbElement rootParent2 = getRootParent();
		if (rootParent2 != null) {
			rootChildrenMap = ((IxbJaxbElement) rootParent2)
					.getVirtualRootChildrenMap();
		}
		return rootChildrenMap;
	}


	Map<Object, Object> getRootSubObjectMap()
			throws WTException {
		// Same sharing for subObjectMap.
		Map<Object, Object> rootChildrenMap = getSubObjectMap();
		IxbElement rootParent2 = getRootParent();
		if (rootParent2 != null) {
			rootChildrenMap = ((IxbJaxbElement) rootParent2)
					.getSubObjectMap();
		}
		return rootChildrenMap;
	}


	@Override
	public void addForeignElementByAdopt(IxbElement element) throws WTException {
		if (element != null) {
			// Elements are grouped by tag in arrival order.
			List<IxbElement> list = foreignMap.get(element.getTag());
			if (list == null) {
				list = new ArrayList<IxbElement>();
				foreignMap.put(element.getTag(), list);
			}
			list.add(element);
		}

	}


	@Override
	public void addForeignElementByCopy(IxbElement element) throws WTException {
		// The element is kept by reference, as in addForeignElementByAdopt.
		addForeignElementByAdopt(element);

	}


	@Override
	public IxbElement addValue(String tagName, String value) throws WTException {
		// Every addValue overload stores its value as text and routes it through
		// setAttributeByJAXB; this returns the element for chaining.
		setAttributeByJAXB(tagName, value);
		return this;
	}


	private void setAttributeByJAXB(String attribueName, Object attribueValue,
			boolean ignoreValueMap) throws WTException {
		// Passes no connecting element.
		setAttributeByJAXB(attribueName, attribueValue, ignoreValueMap, null);
	}


	private void setAttributeByJAXB(String attribueName, Object attribueValue,
			boolean ignoreValueMap, IxbJaxbElement fromJAXBElement)
			throws WTException {
		// Appends multi values and allows new sibling elements to be split off.
		setAttributeByJAXB(attribueName, attribueValue, ignoreValueMap,
				fromJAXBElement, true, false);
	}

	
	private boolean checktypeExist(String typeAtt, Map<String, Object> valueMap2) throws WTException {
		// A plain key must be present in the map; for a path like Sub/Kind the element stored
		// under Sub is checked for Kind in its own valueMap, recursing for deeper paths.
		if (valueMap2.containsKey(typeAtt)) {
			return true;
		} else {
			if (!typeAtt.contains("/")) return false;
		}

		// a path like "a/b" is resolved through the nested element stored under "a"
		String[] typeattrs = typeAtt.split("/");
		Object irm = valueMap2.get(typeattrs[0]);
		if (irm != null)
			return checktypeExist(typeAtt.replaceFirst(typeattrs[0]+ "/","") ,((IxbJaxbElement)irm).valueMap);
		else
			return false;
	}


	private void setAttributeByJAXB(String attribueName, Object attribueValue,
			boolean ignoreValueMap, IxbJaxbElement fromJAXBElement,
			boolean valueAddFunctionality, boolean skipConnectingNewElement)
			throws WTException {
		String rootParentTagName = null;
		String describePath = null;
		// Despite its name, this holds this element's own XML local name, which is passed as the
		// owning tag for writes; rootParentTag further down holds the dotted ancestor path.
		if (tagQName != null) {
			rootParentTagName = tagQName.getLocalPart();
		}
		boolean isMuti = false;
		List<Object> multiList = null;
		if (Mapping.isMultiValuedAttribute(schemaType,
				getRootParentTagName(), tagName, attribueName, typeValue)) {
			// Multi-valued attributes accumulate: two addValue calls for x leave valueMap holding
			// x as a list of both values; a replay with valueAddFunctionality false reads the list
			// without appending.
			Object valueObject = valueMap.get(attribueName);
			isMuti = true;
			if (valueAddFunctionality) {
				List<Object> tempMultiList = null;
				if (valueObject instanceof List<?>) {
					tempMultiList = (List<Object>) valueObject;
				} else {
					tempMultiList = new ArrayList<Object>();
				}

				multiList = tempMultiList;
				multiList.add(attribueValue);
				valueMap.put(attribueName, multiList);
			} else {
				multiList = (List<Object>) valueObject;
			}
		} else {
			valueMap.put(attribueName, attribueValue);
		}
		// After an existing object has been adopted, values are only recorded.
		if (!needSetAttributes) {
			return;
		}
		
		String findValues = Mapping.getMappedElementTypeAttributes(schemaType,
				getRootParentTagName(), tagName);
		boolean matched = true;
		if (findValues != null) {
			// findValues keeps the first type attribute; all of them must be present
			StringTokenizer st = new StringTokenizer(findValues, ",");
			if (st.hasMoreElements()) {
				findValues = st.nextToken();
				matched = checktypeExist(findValues, valueMap);
			} else
				matched = false;
			while (matched && st.hasMoreElements()) {
				matched = checktypeExist(st.nextToken(), valueMap);
			}
		}
		
		// Until the type is decided, each value is handed to handleElementWithTypeAttr, with
		// matched telling whether all type attributes are present.
		if (findValues != null && (!typeDecided)) {
			handleElementWithTypeAttr(findValues, attribueName, attribueValue,
					ignoreValueMap, fromJAXBElement, matched);
			return;
		}
		// From the second value of a multi-valued attribute on a multi-instance element, a new
		// sibling is made with the same tag, given all other values of this element, and then the
		// new value.
		if (isMuti && isMultiInstaced(this)
				&& multiList.size() > 1 && !skipConnectingNewElement) {
			IxbJaxbElement newElement = (IxbJaxbElement) this.parent
					.addElement(getTag());
			updatedInnerElements(newElement, this, attribueName);
			newElement.addValue(attribueName, attribueValue.toString());

			return;
		}

		boolean reuseExist = false;

		if (parent != null) {
			reuseExist = Mapping.isReuseExist(schemaType,
					parent.getFullTagName(), tagName);
		}

		// Reusable elements first collect all find attributes; until every one is in valueMap,
		// nothing is written.
		if (needToFind && reuseExist) {
			List<String> findAttributes = Mapping
					.getAllMappedAttributeValueForFind(schemaType,
							parent.getFullTagName(), tagName, typeValue);
			if (!findAttributes.isEmpty()) {
				boolean valueExist = true;
				if (!valueMap.keySet().containsAll(findAttributes)) {
					// wait until all lookup attributes have been set
					return;
				}
				if (valueExist) {
					IxbJaxbElement rootParent = (IxbJaxbElement) getRootParent();
					if (rootParent == null) {
						rootParent = this;
					}
					// If an exported element with the same find values exists, its object is
					// adopted, connected to the parent and recorded for reuse, and later values
					// are only recorded.
					Object foundObject = findObjectFromContext(rootParent,
							findAttributes);
					if (foundObject != null) {
						rootObject = foundObject;
						addCurrentElementToParent(rootParent, true);
						needSetAttributes = false;
						return;
					} else {
						// Cleared before replaying so the setAttributeByJAXB calls below do not
						// search again.
						needToFind = false;
						addNecessaryElements();
						String describeId = Mapping.getMappedElementValue(
								schemaType, parent.getFullTagName(), tagName);

						Map<String, Map<String, List<Object>>> rootChildrenMap = getRootChildrenMap();

						String parentRootTagName = parent.getTagQName()
								.getLocalPart();
						// A describe id starting with / means the new object is filed in the root
						// childrenMap under the parent's id and this tag.
						if (describeId.startsWith("/")) {
							String id = JAXBUtil.getId(schemaType,
									parent.getRootObject(), this,
									parentRootTagName, false);
							String localPart2 = tagQName.getLocalPart();
							JAXBUtil.setIdIfNeeded(schemaType, localPart2, id,
									rootObject, this);
							JAXBUtil.getElementListFromMap(rootChildrenMap,
									localPart2,
									JAXBUtil.buildKey(id, tagName)).add(
									rootObject);
						}
						addCurrentElementToParent(rootParent, false);
						Set<Entry<String, Object>> entrySet = valueMap
								.entrySet();
						// All values collected while waiting are replayed now that the object
						// exists.
						for (Entry<String, Object> entry : entrySet) {
							setAttributeByJAXB(entry.getKey(), entry.getValue());
						}
						return;
					}
				}
			}
		}

		if (hasUnresolvedTagNameVar()
				&& unResolvedTagNameMap.containsKey(attribueName)) {
			if (attribueValue instanceof String) {
				unResolvedTagNameMap.put(attribueName,
						attribueValue.toString());
			}
		}
		if (hasUnresolvedTagNameVar()) {
			// While any alias type is pending, values are parked in resolvedValueMap and
			// addNecessaryElements writes them later.
			resolvedValueMap.put(attribueName, attribueValue);
			return;
		}

		if (!init) {
			addNecessaryElements();
		}
		if (attribueValue == null) {
			// Null is stored as the marker " ((null))", which getValueFromJAXB turns back into
			// null on read.
			attribueValue = " ((null))";
		}
		String rootParentTag = getRootParentTagName();
		if (attribueValue instanceof String) {
			// String values can have a mapping of their own for that exact value; with none, the
			// attribute-level mapping applies.
			AttributeValueMapType attributeValueMap = Mapping
					.getAttributeValueMap(schemaType, rootParentTag, tagName,
							attribueName, typeValue).get(attribueValue);
			if (attributeValueMap == null) {
				List<String> requiredAttributes = Mapping
						.getMappedAttributeRequiredAttributes(schemaType,
								getRootParentTagName(), tagName, attribueName,
								typeValue);
				if (requiredAttributes != null && !requiredAttributes.isEmpty()) {
					// Required attributes may be set on this element and also on its parent before
					// the value itself.
					setRequiredAttributes(this, requiredAttributes);
				}
				List<String> requiredAttributesForParents = Mapping
						.getMappedAttributeRequiredAttributesForParent(
								schemaType, getRootParentTagName(), tagName,
								attribueName, typeValue);
				if (requiredAttributesForParents != null
						&& !requiredAttributesForParents.isEmpty()) {
					setRequiredAttributes(
							(IxbJaxbElement) getParent(),
							requiredAttributesForParents);
				}

				String addCurrentElementToParentBy = Mapping
						.getMappedAttributeAddToParentBy(schemaType,
								getRootParentTagName(), tagName, attribueName,
								typeValue);
				if (findValues != null) {
					// For typed elements the add-to-parent target may depend on the current type
					// attribute value.
					String mappTypeAttributeValue = getValue(findValues);
					addCurrentElementToParentBy = Mapping
							.getAddCurrentElementToParentByTypeBasedOnValue(
									schemaType, addCurrentElementToParentBy,
									mappTypeAttributeValue);
				}
				Object valueObject =  rootObject;
				if (addCurrentElementToParentBy != null) {
					IxbJaxbElement parent2 = (IxbJaxbElement) getParent();
					String mappedRefObjectValue = Mapping
							.getMappedRefObjectValue(schemaType,
									getRootParentTagName(), tagName,
									attribueName, typeValue);
					// A mapped reference path picks the object inside the root that the parent
					// receives instead of the root itself.
					if (mappedRefObjectValue != null) {
						try {
							Object obj = JAXBUtil.getObjectValue(schemaType,
									rootObject, mappedRefObjectValue);
							valueObject = JAXBUtil.convertObjectFromList(obj);
						} catch (Exception ex) {
							throw new WTException(ex);
						}
					}
					parent2.setAttribueByJAXBImpl(attribueName, valueObject,
							true, parent2.tagQName.getLocalPart(),
							addCurrentElementToParentBy, false, null, null);
				}
				if (addCurrentElementToParentBy != null
						&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParentBy)) {
					describePath = Mapping
							.getDescribeElementById(schemaType,
									addCurrentElementToParentBy).getPath();
				} else {
					describePath = addCurrentElementToParentBy;
				}

				setAttribueByJAXBImpl(
						attribueName,
						attribueValue,
						ignoreValueMap,
						rootParentTagName,
						Mapping.getMappedAttributeValue(schemaType,
										rootParentTag, tagName, attribueName,
										typeValue),
								Mapping.isUseParentObject(schemaType,
										getRootParentTagName(), tagName,
										attribueName, typeValue),
								describePath, valueObject);
				return;
			} else {
				String mappedValue = attributeValueMap.getMappedValue();
				// A mapped value replaces the given one, for example an external code replacing
				// the value the caller passed.
				if (mappedValue != null) {
					attribueValue = mappedValue;
				}
				String requiredAttributes = attributeValueMap
						.getRequiredAttributes();

				if (requiredAttributes != null) {
					List<String> javaRequiredAttributes = JAXBUtil
							.getRequiredAttributes(schemaType, requiredAttributes);
					setRequiredAttributes(this, javaRequiredAttributes);
				}
				String requiredAttributesForParent = attributeValueMap
						.getRequiredAttributesForParent();
				if (requiredAttributesForParent != null) {
					setRequiredAttributes(
							((IxbJaxbElement) getParent()),
							JAXBUtil.getRequiredAttributes(schemaType,
									requiredAttributesForParent));
				}
				
				Object valueObject =  rootObject;
				String addCurrentElementToParentBy = attributeValueMap
						.getAddCurrentElementToParentBy();
				if (addCurrentElementToParentBy != null) {
					IxbJaxbElement parent2 = (IxbJaxbElement) getParent();
					String connectReference = attributeValueMap
							.getConnectReference();
					// The connect reference picks which object of this element the parent
					// receives.
					if (connectReference != null) {
						try {
							Object obj = JAXBUtil.getObjectValue(schemaType,
									rootObject, connectReference);
							valueObject = JAXBUtil.convertObjectFromList(obj);
						} catch (Exception ex) {
							throw new WTException(ex);
						}
					}
					parent2.setAttribueByJAXBImpl(attribueName, valueObject,
							true, parent2.tagQName.getLocalPart(),
							addCurrentElementToParentBy, false, null, null);
				}
				// Only a value map with an attribute name and no mapped element name is written
				// directly here; otherwise the code falls through to the generic writes below.
				if (attributeValueMap.getAttributeName() != null
						&& attributeValueMap.getMappedElementName() == null) {
					if (addCurrentElementToParentBy != null
							&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParentBy)) {
						describePath = Mapping
								.getDescribeElementById(schemaType,
										addCurrentElementToParentBy).getPath();
					} else {
						describePath = addCurrentElementToParentBy;
					}
					
					setAttribueByJAXBImpl(attribueName, attribueValue,
							ignoreValueMap, rootParentTagName, attributeValueMap
									.getAttributeName(),
									attributeValueMap.isUseParentObject(),
									describePath, valueObject);
					return;
				}				
			}
		}

		String elementTag = null;
		String fieldName = null;
		if (fromJAXBElement != null) {
			// A value coming from a child element is written under the child's mapped tag name, or
			// its own tag when unmapped.
			String addCurrentElementToParentBy = getAddCurrentElementToParentByTag(fromJAXBElement);
			elementTag = Mapping.getMappedTagName(schemaType,
					fromJAXBElement.getRootParentTagName(),
					fromJAXBElement.getTag());
			if (elementTag == null) {
				elementTag = fromJAXBElement.getTag();
			}
			setAttribueByJAXBImpl(attribueName, attribueValue, ignoreValueMap,
					rootParentTagName, addCurrentElementToParentBy, false,
					null, null, elementTag);
		} else {
			// Plain values go to the attribute's mapped path, or to the children map when no path
			// is mapped.
			String mappedAttributeValue = Mapping.getMappedAttributeValue(schemaType,
							rootParentTag, tagName, attribueName, typeValue);
			fieldName = attribueName;
			setAttribueByJAXBImpl(attribueName, attribueValue, ignoreValueMap,
					rootParentTagName, mappedAttributeValue, false,
					null, null, fieldName);
		}
	}


	private void updatedInnerElements(IxbJaxbElement newElement,
			IxbJaxbElement fromJaxbElement, String escapingElement)
			throws WTException {
		Set<Entry<String, Object>> entrySet = fromJaxbElement.valueMap
				.entrySet();
		for (Entry<String, Object> entry : entrySet) {
			String key = entry.getKey();
			// The attribute being split off is not copied, so the new element receives only its
			// own value for it.
			if (key.equals(escapingElement)) {
				continue;
			}

			Object value = entry.getValue();
			if (value instanceof IxbJaxbElement) {
				IxbJaxbElement jaxbElement = (IxbJaxbElement) value;
				IxbJaxbElement createdElement = (IxbJaxbElement) newElement
						.addElement(key);
				// A nested element created from a shell gets its root object here, using this
				// element's type value.
				if (createdElement.rootObject == null) {
					createdElement.createRootObjectForCurrentElement(typeValue);
				}
				updatedInnerElements(createdElement, jaxbElement,
						escapingElement);
			} else {
				// Plain values are copied as text.
				newElement.addValue(key, value.toString());
			}
		}

	}


	private String getClassNameFromUfid(String strValue) throws WTException {
		String className = null;
		// Returns the tag of the element whose reference id is strValue, or null if none is found.
		IxbJaxbElement jaxbElement = JAXBUtil.findJaxbElemenByRefId(this,
				strValue);
		if (jaxbElement != null) {
			className = jaxbElement.getTag();
		}
		return className;
	}


	private String getAddCurrentElementToParentByTag(IxbJaxbElement element)
			throws WTException {
		String addCurrentElementToParentByType = Mapping
				.getAddCurrentElementToParentByType(
						schemaType,
						element.getRootParentTagName(),
						element.getTag());
		String mappedElementTypeAttribute = Mapping
				.getMappedElementTypeAttribute(element.getSchemaType(),
						element.getRootParentTagName(), element.getTag());
		// For typed elements the target may be overridden by the value of the type attribute.
		if (mappedElementTypeAttribute != null) {
			String value = element.getValue(mappedElementTypeAttribute);
			addCurrentElementToParentByType = Mapping
					.getAddCurrentElementToParentByTypeBasedOnValue(schemaType,
							addCurrentElementToParentByType, value);
		}
		return addCurrentElementToParentByType;
	}


	private void createRootObjectForCurrentElement(Object typeValue) throws WTException {
		// Does nothing when a root object already exists.
		if (rootObject == null) {
			// The class comes from the mapped value adjusted by the type value, so the same tag
			// can produce different classes.
			String actualType = getActualType(
					Mapping.getMappedElementValue(schemaType,
							getRootParentTagName(), tagName), typeValue);

			Class jaxbClass = Mapping.getJAXBClassByName(schemaType,
					(String) null, actualType);
			if (jaxbClass != null) {
				try {
					rootObject = jaxbClass.newInstance();
				} catch (Exception ex) {
					throw new WTException(ex);
				}
				tagQName = JAXBUtil.getXmlTagName(jaxbClass);
			}
			// Connecting to the parent happens even when no class was found.
			if (parent != null) {
				parent.addElement(this);
			}
		}
	}


	private Object findObjectFromContext(IxbJaxbElement rootParent,
			List<String> findAttributes) throws WTException {
		Object context = rootParent.getContextObject();
		if (context != null) {
			// A search is possible only while exporting with an XML export handler, which keeps
			// the elements already exported.
			if (context instanceof Exporter) {
				ApplicationExportHandler applicationExportHandler = ((Exporter) context)
						.getApplicationExportHandler();
				if (applicationExportHandler instanceof ApplicationExportHandlerForXml) {
					Map<String, IxbJaxbElement> storedJaxbElement = ((ApplicationExportHandlerForXml) applicationExportHandler).getStoredJaxbElement();
					IxbJaxbElement foundElement = null;
					// With one find attribute the stored elements are looked up directly by its
					// value and accepted only with the same class; a direct hit of another class
					// ends the search with null.
					if (findAttributes.size() == 1) {
						String key = findAttributes.get(0);
						foundElement = storedJaxbElement.get((String) valueMap.get(key));
						if (foundElement != null) {
							Object foundRootObject = foundElement.getRootObject();
							if (foundRootObject.getClass() == rootObject.getClass()) {
								return foundRootObject;
							}
						}					
					}
					
					if (foundElement == null) {
						// Otherwise every stored element of the same class is compared on all find
						// attributes; with name and version as find attributes, both values must
						// be equal.
						Collection<IxbJaxbElement> values = storedJaxbElement.values();
						for (IxbJaxbElement ixbJaxbElement : values) {
							Object foundRootObject = ixbJaxbElement.getRootObject();
							if (foundRootObject.getClass() == rootObject.getClass()) {
								boolean matched = true;
								for (String key : findAttributes) {
									if (!valueMap.get(key).equals(ixbJaxbElement.getValue(key))) {
										matched = false;
										break;
									}
								}
								if (matched) {
									return foundRootObject;
								}
							}
						}	
					}
				}
			}
		}
		return null;
	}


	private void addCurrentElementToParent(IxbJaxbElement rootParent, boolean addToReuseMap)
			throws WTException {
		// Only elements with an add-to-parent type are connected.
		if (Mapping.getAddCurrentElementToParentByType(schemaType,
				getRootParentTagName(), getTag()) != null) {
			String connectReferenceByType = Mapping
					.getConnectReferenceByType(schemaType,
							getRootParentTagName(), getTag());
			Object rootObjectEle = rootObject;
			if (connectReferenceByType != null) {
				try {
					rootObjectEle = JAXBUtil.getObjectValue(schemaType,
							rootObjectEle, connectReferenceByType);
				} catch (Exception ex) {
					throw new WTException(ex);
				}
			}
			rootObjectEle = JAXBUtil.convertObjectFromList(rootObjectEle);
			// The parent receives this element's object, or the part of it named by the connect
			// reference, with any one-item list unwrapped.
			parent.setAttributeByJAXB(getTag(), rootObjectEle, true, this);
			
			if(addToReuseMap){
			    // Adopted objects are also recorded under their id in the root element's reuse
			    // map.
			    String id = JAXBUtil.getId(schemaType, rootObjectEle, this, "", false);
			    List<Object> reuseObjectList = JAXBUtil.getElementListFromReuseMap(rootParent,id);
			    reuseObjectList.add(rootObjectEle);
			}
		}
	}


	private void setAttribueByJAXBImpl(String attribueName,
			Object attribueValue, boolean ignoreValueMap,
			String rootParentTag, String mappedAttributeValue,
			boolean fieldSetter, String addCurrentElementToParentBy, Object valueObject)
			throws WTException {
		// a mapped value may list several targets; each is set separately
		if (mappedAttributeValue != null) {
			// Each target in the mapped value, split by JAXBUtil.COMMON_SEPERATOR_PATTERN, is
			// written by its own call with Hard as the reference name.
			for (String singleAttributeValue : JAXBUtil
					.split(mappedAttributeValue,
							JAXBUtil.COMMON_SEPERATOR_PATTERN)) {
				setAttribueByJAXBImpl(attribueName, attribueValue,
						ignoreValueMap, rootParentTag, singleAttributeValue,
						fieldSetter, addCurrentElementToParentBy, valueObject, "Hard");
			}
		} else {
			setAttribueByJAXBImpl(attribueName, attribueValue,
					ignoreValueMap, rootParentTag, mappedAttributeValue,
					fieldSetter, addCurrentElementToParentBy, valueObject, "Hard");
		}
	}


	private void setAttribueByJAXBImpl(String key, Object value,
			boolean overwrite, String tagName, String path,
			boolean checkExisting, String refPath, Object refValue,
			String refName) throws WTException {
		// Multiplicity decides how the children map branch stores values.
		boolean isMultiple = Mapping.isMultiple(schemaType, this.getRootParentTagName(), this.tagName,
				key, typeValue);
		if (path != null) {
			if (path.indexOf("{TagName}") > -1) {
				// A {TagName} placeholder is replaced with the XML local name of the class mapped
				// to the tag found from the value's id, so a path {TagName}/x becomes the class's
				// XML name followed by /x.
				String id = value.toString();
				String beToTagName = JAXBUtil.getTagNameById(id);
				if (beToTagName == null) {
					JAXBUtil.throwsException("TAG_NAME_CAN_NOT_BE_DETERMINATED",
							new Object[] { value });
				}
				String parentTagName = getRootParentTagName();
				Class c = Mapping.getJAXBClassByName(schemaType, parentTagName, beToTagName);
				if (c == null) {
					JAXBUtil.throwsException("CAN_NOT_FIND_SUITABLE_TAG",
							new Object[] { beToTagName });
				}
				QName q = JAXBUtil.getXmlTagName(c);
				path = path.replaceAll(
						"[{]TagName[}]",
						q.getLocalPart());
			}
			// Append mode joins the new value to the old one: old a, separator ; and new b give
			// a;b on the first path, while the other paths get only b.
			if ((Mapping.needAppend(schemaType, getRootParentTagName(), this.tagName, key, typeValue))) {
				String seperator = Mapping.getSeperator(schemaType, getRootParentTagName(),
						this.tagName, key, typeValue);
				if (seperator != null) {
					String[] pathList = JAXBUtil.COMMON_SEPERATOR_PATTERN.split(path);
					Object currentValue = value;
					Object oldValue = null;
					try {
						if (JAXBUtil.isValidSpecialElement(schemaType, pathList[0]))
							oldValue = JAXBUtil.getValueSpecially(this, pathList[0]);
						else
							oldValue = JAXBUtil.getObjectValue(schemaType,
							rootObject, pathList[0]);
					} catch (Exception e) {
						throw new WTException(e);
					}
					if (oldValue != null)
						currentValue = JAXBUtil.concatString(oldValue,
								seperator, currentValue);
					try {
						if (JAXBUtil.isValidSpecialElement(schemaType, pathList[0]))
							JAXBUtil.setValueSpecially(this, pathList[0], currentValue);
						else
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName,
								pathList[0], currentValue, overwrite);
					} catch (Exception e) {
						throw new WTException(e);
					}
					for (int i = 1; i < pathList.length; i++) {
						try {
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName,
									pathList[i], value, overwrite);
						} catch (Exception e) {
							throw new WTException(e);
						}
					}
					// The cached read value is dropped so the next read sees the joined value.
					elementValueMap.remove(key);
				}
			} else if (JAXBUtil.isValidDescribeElement(schemaType, path)) {
				// Describe element paths create or reuse the describe objects for this key and
				// value.
				processValueReferenceDescribeElements(key, value, path, tagName,
						refPath, refValue, refName, false, checkExisting,
						overwrite);
			} else if (JAXBUtil.isValidSpecialElement(schemaType, path)) {
				String[] paths = JAXBUtil.COMMON_SEPERATOR_PATTERN.split(path);
				// The first special path is set specially; later paths are set specially or
				// directly, and failures on the direct ones are ignored.
				JAXBUtil.setValueSpecially(this, paths[0], value, key,overwrite);
				for (int i = 1; i < paths.length; i++) {
					if(JAXBUtil.isValidSpecialElement(schemaType, paths[i])){
						JAXBUtil.setValueSpecially(this, paths[i], value, key,overwrite);
					}else{
						try {
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName,
									paths[i], value,overwrite);
						} catch (Exception e) {
							// failures on the secondary paths are ignored
						}
					}					
				}
			} else {
				try {
					String ptName = getRootParentTagName();
					boolean hasSet = false;
					String ref = Mapping.getMappedReferenceToValue(schemaType, ptName, this.tagName,key,
							typeValue);
					// With a reference-to mapping, the value is taken as a reference id, and the
					// matching element is linked into the root object.
					if (ref != null) {
						IxbJaxbElement root = (IxbJaxbElement) this
								.getRootParent();
						if (root == null)
							root = this;
						IxbJaxbElement element = JAXBUtil.findJaxbElemenByRefId(root,
								value);
						if (element != null) {
							JAXBUtil.setRefElement(schemaType, root.getTagQName()
									.getLocalPart(), root.getRootObject(), path,
									ref, element);
							hasSet = true;
						}
					}
					if (!hasSet) {
						List<String> pathList = JAXBUtil.split(path, JAXBUtil.COMMON_SEPERATOR_PATTERN);
                        // Id tag paths are written and the value is also recorded through the
                        // children map.
                        if (JAXBUtil.hasIdTagName(schemaType,tagName, pathList)) {
                            for (String p : pathList)
                            	if(JAXBUtil.isIdTag(schemaType,tagName,p))
                                JAXBUtil.setObjectValue(schemaType,
                                                        rootObject,
                                                        tagName, p,
                                                        value);
                            setAttributeToChildrenMap(key, value, tagName);
                        }
						ptName = Mapping.getMappedElementTypeAttribute(schemaType,
								getRootParentTagName(), this.tagName);
						String type = null;
						if (ptName != null) {
							type = getValue(ptName);
						}
						for (String p : pathList) {
							if(p.length()>0){
							// With a type value, an alias exception can redirect the path and
							// bring its own required attributes.
							if(type !=null &&Mapping.getAliasTypeByName(schemaType,p) !=null){
								AliasExceptionsType exception = (AliasExceptionsType)Mapping.getAliasExceptionMapByName(schemaType,p).get(type);
								if(exception !=null){
									p = Mapping.computeFullPath(exception);
									List<String> requiredAttributes = JAXBUtil.getRequiredAttributes(schemaType,exception.getRequiredAttributes());
									if(requiredAttributes !=null &&!requiredAttributes.isEmpty()){
										setRequiredAttributes(this,requiredAttributes);
									}
									String unitPath = exception.getUnitPath();
									Object header = null;
									// With a unit path, a value such as 10 mm is split at the
									// first space: mm goes to the unit path and 10 to the main
									// path.
									if(unitPath != null && value instanceof String){
										String s = (String)value;
										if(s.indexOf(" ") >0){
											header =s.substring(0,s.indexOf(" "));
											s = s.substring(s.indexOf(" ")+1);
										    JAXBUtil.setObjectValue(schemaType, rootObject, tagName, unitPath, s, overwrite);
										    value =header;
										}	
									}
								}
							}  
							JAXBUtil.setObjectValue(schemaType, rootObject, tagName, p,
									value, overwrite);
							}
						}
						// The cached read value is dropped after writing.
						elementValueMap.remove(key);
					} 
				} catch (Exception e) {
					throw new WTException(e);
				}
			}
		} else {
			String toTagName = Mapping.getAddToElementAttribute(schemaType,getRootParentTagName(),
					this.tagName, key, typeValue);
			// With an add-to-element mapping, the element whose reference id equals the value is
			// attached to the root object under that tag.
			if (toTagName != null) {
				IxbJaxbElement root = (IxbJaxbElement) this.getRootParent();
				if (root == null)
					root = this;
				IxbJaxbElement fromElement =JAXBUtil.findJaxbElemenByRefId(root,
						value);
				String tag = fromElement.getTagQName().getLocalPart();
				try {
					JAXBUtil.addtoParentElement(schemaType, root.getRootObject(),
							toTagName, fromElement, tag);
				} catch (Exception e) {
					throw new WTException(e);
				}
			} else {
                // Values without a path are kept through the children map.
                setAttributeToChildrenMap(key, value, tagName, isMultiple);
			}
		}
	}


	private boolean hasUnresolvedTagNameVar(){
		// True when at least one registered alias type is still waiting for its value.
		return (!unResolvedTagNameMap.isEmpty()&& unResolvedTagNameMap.containsValue(null));
	}

	private void setAttributeToChildrenMap(String key, Object value,
			String tagName) throws WTException {
		 setAttributeToChildrenMap(key, value, tagName,false);
	}

	private void setAttributeToChildrenMap(String key, Object value,
			String tagName,boolean isMultiple) throws WTException {
        // Values are stored this way only when the schema exports all attributes or the attribute
        // is mapped.
        String pName = getRootParentTagName();
        boolean set = Mapping.isExportAllAttributes(schemaType);
        if(!set)
           set = Mapping.hasMappedAttributeValue(schemaType,pName, this.tagName, key, typeValue);
        if(!set)
        	return;
		Map map = this.getChildrenMap();
		IxbElement root = this.getRootParent();
		if (root != null)
			map = ((IxbJaxbElement) root).getChildrenMap();
		// The default target for attributes of this tag decides between a describe element and a
		// special value reference.
		String path = Mapping.getDefaultMappedElementNameForAttributes(schemaType, pName,
				this.tagName, typeValue);
		if (path != null) {
			if (JAXBUtil.isValidDescribeElement(schemaType,path)) {
				processValueReferenceDescribeElements(key, value, path, tagName,isMultiple);
			} else if (JAXBUtil.isValidSpecialElement(schemaType, path)) {
				try {
					ValueReferenceType m = Mapping.getValueReferenceTypeByName(schemaType,
							path);
					String refTo = m.getAttributeName();
					List subList = m.getSubValueReference();
					Object parent = rootObject;
					String id = JAXBUtil.getId(schemaType,parent, this, tagName,true);
					id = JAXBUtil.buildKey(id, "Hard");
					String refTagName = m.getRefType();
					if (refTagName == null)
						refTagName = m.getType();
					String mapTagNameAttribute = Mapping.getMappedElementTypeAttribute(schemaType,
							getRootParentTagName(), this.tagName);
					Map exceptionsMap = Mapping.getValueReferenceExceptionByName(schemaType,
							path);
					// A value reference exception for this element's type value overrides the
					// reference attribute, sub reference list and reference tag.
					if (mapTagNameAttribute != null && exceptionsMap != null) {
						String exceptiontype = getValue(mapTagNameAttribute);
						ValueReferenceExceptionsType exception = (ValueReferenceExceptionsType) exceptionsMap
								.get(exceptiontype);
						if (exception != null) {
							refTo = exception.getAttributeName();
							subList = exception.getSubValueReference();
							refTagName = exception.getType();
						}
					}
					for (int j = 0; j < subList.size(); j++) {
						SubValueReferenceType u = (SubValueReferenceType) subList
								.get(j);
						if(refTagName.startsWith("/")){
							refTagName = refTagName.substring("/".length());
						}
						// Each sub reference makes a new object of the reference tag and fills its
						// required attributes.
						IxbJaxbElement refJaxbElement = new IxbJaxbElement(schemaType,
								refTagName);
						refJaxbElement.setContextObject(contextObject);
						JAXBUtil.setIdIfNeeded(schemaType,path,refJaxbElement);
						parent = refJaxbElement.getRootObject();
						
						List rAttributes = JAXBUtil.getRequiredAttributes(schemaType,
								u.getRequiredAttributes());
						if (rAttributes != null && !rAttributes.isEmpty()) {
							for (String p : ((List<String>) rAttributes)) {
								String[] rKeyAndValue = JAXBUtil.getKeyAndValue(p,
										refTagName, refTagName, this);
								// Placeholders are filled in before writing: a required value
								// name={KEY} with key color becomes name=color, and {VALUE} is
								// replaced by the value's text when the value is not null.
								if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{KEY}")!=-1){
									rKeyAndValue[1]  =rKeyAndValue[1].replaceAll("[{]KEY[}]", key);
								}
								if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{VALUE}")!=-1){
									if(value!=null)
									  rKeyAndValue[1]=rKeyAndValue[1].replace("{VALUE}", value.toString());
								}
								if(!JAXBUtil.isValidSpecialElement(schemaType, rKeyAndValue[0]))
								JAXBUtil.setObjectValue(schemaType, parent, refTagName,
										rKeyAndValue[0], rKeyAndValue[1]);
							}
						}
						if (j < subList.size() - 1) {
							SubValueReferenceType nextSubValueReferenceType = (SubValueReferenceType) subList
									.get(j + 1);
							// When the next sub reference has an identifier, a sub object holds
							// the key under the identifier and the value under the attribute name.
							if (nextSubValueReferenceType.getIdentifier() != null){
								
								boolean reuse = nextSubValueReferenceType.isReuse();
								// Reuse applies only while exporting; otherwise a new sub object
								// is always kept.
								if(reuse){
									IxbJaxbElement ele = this;
									if (root != null) ele = (IxbJaxbElement)root;
									Object context = ele.getContextObject();
									if(!(context !=null && context instanceof Exporter))
										reuse = false;
								}
								String refToTagName = u.getRefType();
								if(refToTagName.startsWith("/")){
									refToTagName = refToTagName.substring("/".length());
								}
								IxbJaxbElement e = new IxbJaxbElement(schemaType,
										refToTagName);
								e.setContextObject(contextObject);
								Object subParent = e.getRootObject();
								String subTagName = e.tagQName.getLocalPart();
								JAXBUtil.setObjectValue(schemaType, subParent, subTagName,
										nextSubValueReferenceType.getIdentifier(), key);
								JAXBUtil.setObjectValue(schemaType, subParent, subTagName,
										nextSubValueReferenceType.getAttributeName(), value);
								JAXBUtil.setIdIfNeeded(schemaType,subTagName,subParent,this);
								if(reuse){
									JAXBUtil.GroupByValues keys = new JAXBUtil.GroupByValues();
									keys.addValue(key);
									keys.addValue(value);
									IxbJaxbElement eleToSet = this;
									if (root != null) eleToSet = (IxbJaxbElement)root;
									// Reused sub objects are grouped by key and value so equal
									// pairs share one object, and the shared object is recorded in
									// the root's reuse map.
									subParent = JAXBUtil.setReusableValue(refToTagName, keys, subParent,eleToSet.getContextObject());
									if(subParent !=null){
										List reuseObjects = JAXBUtil.getElementListFromReuseMap(eleToSet,refToTagName);
										reuseObjects.add(subParent);
									}
								}
								String attributeName0 = u.getAttributeName();
								if (attributeName0 != null) {
									JAXBUtil.setObjectValue(schemaType, parent, refTagName,
											attributeName0, subParent);
								}
								// The holder goes into this element's root object under the
								// reference attribute.
								JAXBUtil.setObjectValue(schemaType, rootObject, this.tagQName.getLocalPart(),
										refTo, parent);
								// Sub objects that are not reused are filed in the shared children
								// map under the holder's id.
								if(!reuse)
								addObjectToChildrenMap(map, rootObject,
										refToTagName,id, subParent, "Hard");
								
							}
						} 
					}
				} catch (Exception e) {
					throw new WTException(e);
				}
			} 
		}
	}


	/**
	 * Finds an existing JAXB object among the reusable or child objects
	 * matching the given criteria. Returns null if none is found.
	 */

	private Object getReusableOrChildrenObject(ValueReferenceType u, String refToTagName,String primaryKey,
			Object primaryValue, String id, boolean ifHasRequiredAttributeValue,
			String requiredAttribute, Object requiredValue, Object parent,
			boolean isMultiple) throws WTException {
		Object obj  = null;
		try {
			Object foundKeyAndValue = null;
			List<Object> list = null;
			// Reusable references with a locate-by rule are searched in the reusable cache; all
			// others in the children map under the given id.
			if (u.isReuse() && u.getLocateBy() != null) {
				list = findFromReusableObjects(refToTagName,primaryKey, primaryValue,
						u.getPath(), u.getLocateBy(), u.getRequiredAttributes(),
						u.getAttributeName(), u.getIdentifier());
			} else {
				list = findFromChildrenObjects(refToTagName,id, parent);
			}
			if (list == null || list.isEmpty()) {
				return obj;
			}
			// For single-instance references the first candidate wins.
			if (!isMultiple) {
				if(list !=null && !list.isEmpty())
					obj = list.get(0);
				return obj;
			}
			// For multiple instances, a candidate is returned only when a required attribute and
			// value are given and the candidate's value equals it; otherwise the result is null.
			if ((!ifHasRequiredAttributeValue) || requiredAttribute == null
					|| requiredValue == null) {
				return obj;
			}
			for (Object ob : list) {
				boolean found = false;
				try {
					Object allValue = JAXBUtil.getObjectValue(schemaType, ob, requiredAttribute);
					found = JAXBUtil.convertObjectFromList(allValue).equals(requiredValue);
				} catch (Exception e) {
					throw new WTException(e);
				}
				if (found) {
					obj = ob;
					break;
				}
			}
			return obj;
		} catch (Exception e) {
			// Failures are logged and treated as not found.
			logger.error(e);
		}
		return obj;
	}


	/**
	 * Finds reusable JAXB objects from temporary reusable objects map
	 * based on key values and match criteria
	 */
	private List<Object> findFromReusableObjects(String keyName,
			String primaryKeyName, Object primaryKeyValue, String parentKeyName,
			String reusedBy, String requiredAttributes,
			String attributeName, String identifier) throws Exception {
		Object objectFound = null;
		List<Object> list0 =  getTempReusableObjects().get(keyName);
		// Builds the values an object must carry to be reused, keyed by full paths resolved from
		// aliases.
		Map<String,Object> primaryKeys = new HashMap<String,Object>(5);
		primaryKeys.put(primaryKeyName, primaryKeyValue);
		List<String> rAttributes = JAXBUtil.getRequiredAttributes(schemaType,
				requiredAttributes);
		if (rAttributes != null && !rAttributes.isEmpty()) {
			for (String p : rAttributes) {
				String[] rKeyAndValue = JAXBUtil.getKeyAndValue(p, tagName,
						tagName);
				// {KEY} and {VALUE} in required attributes become the key name and the key value.
				if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{KEY}")!=-1){
					rKeyAndValue[1]  =rKeyAndValue[1].replaceAll("[{]KEY[}]", primaryKeyName);
				}
				if(rKeyAndValue[1] !=null&&rKeyAndValue[1].indexOf("{VALUE}")!=-1){
					if(primaryKeyValue!=null)
					rKeyAndValue[1] =rKeyAndValue[1].replace("{VALUE}", primaryKeyValue.toString());
				}
				rKeyAndValue[0] = Mapping.getFullPathByAlias(schemaType,
						rKeyAndValue[0]);
				primaryKeys.put(rKeyAndValue[0], rKeyAndValue[1]);
			}
		}
		if (parentKeyName != null) {
			primaryKeys.put(Mapping.getFullPathByAlias(schemaType, parentKeyName),
					primaryKeyValue);
		}
		if (attributeName != null) {
			primaryKeys.put(Mapping.getFullPathByAlias(schemaType, attributeName),
					primaryKeyValue);
		}

		if (identifier != null) {
			primaryKeys.put(Mapping.getFullPathByAlias(schemaType, identifier),
					primaryKeyName);
		}
		List list = null;
		JAXBUtil.GroupByValues groupByValues0 = null;
		// The first time a key is seen, an empty list is stored and the group values come from
		// primaryKeys; later the first cached object supplies the attribute layout.
		if (list0 == null) {
			list0 = new ArrayList();
			getTempReusableObjects().put(keyName,list0);
			groupByValues0 = JAXBUtil.constructTempReusableMap(primaryKeys,
					reusedBy);
		} else {
			Object objAtIndex = list0.get(0);
			groupByValues0 = JAXBUtil.constructTempReusableMap(schemaType,
					objAtIndex, primaryKeys, reusedBy);
		}
		
		boolean matched = JAXBUtil.containsAllGroupByAttributes(reusedBy,
				groupByValues0);
		list = list0;
		// Only when every locate-by attribute has a value is the list narrowed to the group;
		// otherwise the whole cached list is returned.
		if (matched) {
			list = JAXBUtil.getReusableValueList(this, keyName,groupByValues0);
		}
		return list;
	}


	/**
	 * Finds child JAXB objects from children map
	 * based on parent object and reference type
	 */
	private List<Object> findFromChildrenObjects(String refToTagName,
			String id, Object parent) throws WTException {
		 // Lookups use the root ancestor's children map.
		 Map map = this.getChildrenMap();
	     IxbElement root = this.getRootParent();
	     if (root != null)
	         map = ((IxbJaxbElement) root).getChildrenMap();
	     Object objectFound =  null;
	     Map refObjectMap = (Map) map.get(id);
	     // When no entry exists under the id, one filed under the parent's normalized toString
	     // text plus Hard is moved to the id key, or a new entry is made.
	     if (refObjectMap == null) {
	    	 String id0 = JAXBUtil.buildKey(JAXBUtil.normalizeStringForId(parent.toString()),"Hard");
	         refObjectMap = (Map<String,List<Object>>) map.get(id0);
	         if (refObjectMap == null)
	        	 refObjectMap = new HashMap<String,List<Object>>();
	         else
	             map.remove(id0);
	         map.put(id, refObjectMap);
	     }
	     List<Object> refObjectList = (List<Object>) refObjectMap.get(refToTagName);
	     // A list is created when missing, so the returned list is live and objects added by
	     // callers stay filed.
	     if (refObjectList == null) {
	    	 refObjectList = new ArrayList<Object>();
	    	 refObjectMap.put(refToTagName, refObjectList);
	     }
	     return refObjectList;
	}

	public void processValueReferenceDescribeElements(String key, Object value,
			String path, String tagName, boolean isMultiple) throws WTException {
		// The tag name serves as identifier, Hard as key path, and no required attributes apply.
		processValueReferenceDescribeElements(key, value, path, tagName,
				null, null, "Hard", isMultiple, false, false);
	}

	
	/**
	 * process valueReferenceDescribeElements
	 * @param key
	 * @param value
	 * @param mappedName - id of describeElement
	 * @param identifier
	 * @param requiredAttributes
	 * @param attributeName
	 * @param keyPath
	 * @param isEmptyKeyPath
	 * @param isUseRootParentObject
	 * @param isTwoLevelRef
	 * @throws WTException
	 */
	public void processValueReferenceDescribeElements(String key, 
			Object value, String mappedName, String identifier, String requiredAttributes, 
			Object attributeName, String keyPath, boolean isEmptyKeyPath,
			boolean isUseRootParentObject, boolean isTwoLevelRef) throws WTException{
		
		// Parameters are used by position: mappedName is the describe element id, identifier the
		// tag used for ids, requiredAttributes and attributeName the required attribute name and
		// value for matching, isUseRootParentObject also switches that matching on, and
		// isTwoLevelRef is not read.
		String rootParentTagName = getRootParentTagName();
		Map<String, Map<String, List<Object>>> childrenMap = getChildrenMap();
		IxbElement rootParent = getRootParent();
		
		if(rootParent != null) {
			childrenMap = ((IxbJaxbElement)rootParent).getChildrenMap();
		}
		
		ValueReferenceType valueReferenceType = Mapping.getDescribeElementById(schemaType, mappedName);

		String describeElementMappedName = valueReferenceType.getMappedName();
		// Mapped names without a leading / describe an inner object, written at once by
		// processValueReferenceInnerDescribeElements, before the shared steps below run.
		if (describeElementMappedName.startsWith("/")) {
			describeElementMappedName = describeElementMappedName.substring("/".length());
		} else {
			processValueReferenceInnerDescribeElements(key, value, rootParentTagName, valueReferenceType);
		}
		
		mappedName = describeElementMappedName;
		String generatedIdentifier = valueReferenceType.getIdentifier();
		String generatedAttributeName = valueReferenceType.getAttributeName();
		String generatedRequiredAttributes = valueReferenceType.getRequiredAttributes();
		String generatedRefAttribute = valueReferenceType.getRefAttribute();
		generatedRefAttribute = JAXBUtil.getRefAttribute(schemaType, generatedRefAttribute);
		String generatedType = valueReferenceType.getType();
		
		String keyPath2 = valueReferenceType.getPath();
		
		String generatedReuseGroupId = valueReferenceType.getLocateBy();
		String loggerDescString = valueReferenceType.getKind();
		List<ReferenceToType> referenceToList = valueReferenceType.getReferenceTo();
		
		String connectReference = valueReferenceType.getConnectReference();
		
		Object reference = this.rootObject;
		// The reference object is this element's root object, or the root ancestor's when asked,
		// narrowed by the connect reference.
		if(isUseRootParentObject && rootParent != null){
			reference = ((IxbJaxbElement)rootParent).getRootObject();
		}
		if(connectReference != null){
			try {
				Object displayList = JAXBUtil.getObjectValue(schemaType, reference, connectReference);
				reference = JAXBUtil.convertObjectFromList(displayList);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}

		boolean multipleInstances = valueReferenceType.isMultipleInstances();
		boolean isReuse = valueReferenceType.isReuse();
		
		// An existing object filed under the reference's id and the key path is looked for first.
		String id = JAXBUtil.getId(schemaType, reference, this, identifier, true);
		Object currentElement = getReusableOrChildrenObject(
				valueReferenceType, mappedName, 
				key, value, JAXBUtil.buildKey(id, keyPath),
				isUseRootParentObject, requiredAttributes, attributeName, 
				reference, multipleInstances);

		try {
			boolean hasCurObj = false;
			if(currentElement == null){
				// the value itself is used when it already is an object of the mapped type
				String tclass = null;
				// When the value already is an object of the mapped type, it becomes the described
				// object and the reference takes the place of the value.
				try {
					tclass = JAXBUtil.getXmlTagName(value).getLocalPart();
				} catch (Exception e) {}
				hasCurObj = true;
				if(tclass != null && mappedName.equals(tclass)){
					currentElement = value;
					value = reference;
				} else{
					currentElement = createNewObject(
							key, value, 
							mappedName, generatedRequiredAttributes, 
							generatedIdentifier, generatedAttributeName, 
							loggerDescString, keyPath, this, referenceToList);
				}
			}
			// The two AP214 formats set the id only when needed; other formats always get a new id
			// built from the tag, id, key path, key and the object's hash code.
			if(schemaType.equals(ExportImportFormatType.AP214AIM_21.toString()) || 
					schemaType.equals(ExportImportFormatType.AP214AIM_28.toString())){
					JAXBUtil.setIdIfNeeded(schemaType, identifier, "", currentElement, this);
			} else {
				String[] args = new String[]{tagName, id, keyPath, multipleInstances ? "" : null, key, isEmptyKeyPath ? "" : null, String.valueOf(currentElement.hashCode())};
				String objectId = JAXBUtil.getNewObjectId(schemaType, this, args);
				
				// always, set id
				JAXBUtil.setObjectValue(schemaType, currentElement, mappedName, JAXBConverter.getIDTagName(schemaType, mappedName), objectId);
			}

			Object parentChildRelationObj = null;
			
			int subValueRefIndex = 0;
			List<SubValueReferenceType> listsubValueRefType = valueReferenceType.getSubValueReference();
			if(listsubValueRefType != null && !listsubValueRefType.isEmpty()){
				// The sub reference chain creates one object per level; a level with a reference
				// attribute links the current object to the new one and descends, and a level
				// without one ends the chain.
				boolean hasMore = true;
				while(generatedType != null && hasMore){
					SubValueReferenceType subType = listsubValueRefType.get(subValueRefIndex);
					String subIdentifier = subType.getIdentifier();
					String subAttributeName = subType.getAttributeName();

					String subObjType = generatedType;
					generatedType = subType.getRefType();
					String subRequiredAttributes = subType.getRequiredAttributes();
					
					Object currentObject = createNewObject(key, value, 
							subObjType, subRequiredAttributes, subIdentifier, subAttributeName,
							loggerDescString, "Hard", this);
					
					String subRefAttribute = subType.getRefAttribute();
					boolean isSubReuse = subType.isReuse();
					generatedReuseGroupId = subType.getLocateBy();

					boolean needAddToMap = true;
					if(subRefAttribute != null){
						JAXBUtil.setObjectValue(schemaType, currentElement, subObjType, generatedRefAttribute, currentObject);
						if(parentChildRelationObj == null){
							parentChildRelationObj = currentElement;							
						}
						generatedRefAttribute = JAXBUtil.getRefAttribute(schemaType, subRefAttribute);
						currentElement = currentObject;
					}
					else{
						if(parentChildRelationObj == null){
							parentChildRelationObj = currentElement;							
						}
						hasMore = false;
					}
					
					// At the last level the key path value goes onto the first object of the
					// chain: the value itself when it ended on a reference, or the last created
					// object otherwise.
					if(generatedType == null){
						if(subRefAttribute != null){
							JAXBUtil.setAttributeValue(schemaType, parentChildRelationObj, keyPath2, value, this);
						} else{
							JAXBUtil.setAttributeValue(schemaType, parentChildRelationObj, keyPath2, currentObject, this);
							needAddToMap = false;
						}
					}
					if(needAddToMap){
						// Reusable levels go into the reusable cache and group; others are filed
						// in the children map.
						if(isSubReuse){
							List<Object> tempReuseList = getTempReusableObjects().get(describeElementMappedName);
							tempReuseList.add(parentChildRelationObj);
							addDescribeElementObjectToReusableGroup(generatedReuseGroupId, subObjType, currentObject);
						} else {
							addObjectToChildrenMap(childrenMap, parentChildRelationObj, subObjType, valueReferenceType.getMappedName(), currentObject, keyPath);
						}
					}
					subValueRefIndex++;
				}
			} else{
				JAXBUtil.setAttributeValue(schemaType, currentElement, keyPath2, value, this);
			}
			
			// The described object points back at the reference through the reference attribute.
			JAXBUtil.setAttributeValue(schemaType, currentElement, generatedRefAttribute, reference, this);
			if(parentChildRelationObj == null){
				parentChildRelationObj = currentElement;							
			}
			// Only a newly created or adopted object is filed; one found in a map is already
			// there.
			if(hasCurObj){
				if(valueReferenceType.isReuse()){
					List<Object> tempReuseList = getTempReusableObjects().get(describeElementMappedName);
					tempReuseList.add(parentChildRelationObj);
					addDescribeElementObjectToReusableGroup(generatedReuseGroupId, mappedName, parentChildRelationObj);
				} else{
					addObjectToChildrenMap(childrenMap, reference, mappedName, identifier, parentChildRelationObj, keyPath);
				}
			}
			
		} catch (Exception e) {
			throw new WTException(e);
		}
	}


	/**
	 * process ValueReferenceInnerDescribeElements.
	 * @param key - ValueReferenceElement key
	 * @param value - ValueReferenceElement value
	 * @param rootParentTagName - tag name of the root parent
	 * @param valueReferenceType - current describeElement
	 * @throws WTException
	 */
	private void processValueReferenceInnerDescribeElements(String key,
			Object value, String rootParentTagName,ValueReferenceType valueReferenceType) throws WTException{
		String generatedIdentifier = valueReferenceType.getIdentifier();
		String generatedAttributeName = valueReferenceType.getAttributeName();
		String connectReference = valueReferenceType.getConnectReference();
		
		Object reference = this.rootObject;
		
		if(connectReference != null){
			try {
				reference = JAXBUtil.getObjectValue(schemaType, rootObject, connectReference);
				reference = JAXBUtil.convertObjectFromList(reference);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		
		List<SubValueReferenceType> listsubValueRefType = valueReferenceType.getSubValueReference();
		// Missing identifier or attribute names are taken from the first sub reference.
		if((generatedIdentifier == null || generatedAttributeName == null) && listsubValueRefType != null && !listsubValueRefType.isEmpty()){
			SubValueReferenceType subType = listsubValueRefType.get(0);
			generatedIdentifier = subType.getIdentifier();
			generatedAttributeName = subType.getAttributeName();			
		}
		String keyPath2 = valueReferenceType.getPath();
		String type = valueReferenceType.getType();
		String tagName = null;
		Object newObject = null;
		Class tClass = Mapping.getJAXBClassByName(schemaType, rootParentTagName, type);
		try {
			// A new object of the type holds the key under the identifier and the value under the
			// attribute name, and is set on the reference at the describe path.
			newObject = tClass.newInstance();
			JAXBUtil.setObjectValue(schemaType, newObject, type, generatedIdentifier, key);
			JAXBUtil.setObjectValue(schemaType, newObject, type, generatedAttributeName, value);
			
			tagName = this.tagQName.getLocalPart();
			JAXBUtil.setObjectValue(schemaType, reference, tagName, keyPath2, newObject);
		} catch (Exception e) {
			throw new WTException(e);
		}
		
		
	}


	public Object getValueFromDescribedElement(String key, String describeElementId, Object rootObject, boolean needList) throws WTException{
		// Reads a single value with no root-parent switch or connect key.
		return getValueFromDescribedElement(key, describeElementId, rootObject, needList, false, null, null);
	}

	
	
	/**
	 * get the value described by a describeElement
	 * @param key - key of reference attribute
	 * @param mappedName - id of describeElement
	 * @param rootObject
	 * @param needList
	 * @param isUseRootParentObject
	 * @param connectReference
	 * @param key2
	 * @return
	 * @throws WTException
	 */
	public Object getValueFromDescribedElement(String key,
			String mappedName, Object rootObject, boolean needList,
			boolean isUseRootParentObject, String connectReference,
			Object key2) throws WTException {
		
		// The key path is used as mapped, and ids are computed with this element's XML name.
		boolean isEmptyKeyPathEnabled = false;
		
		ValueReferenceType valueReferenceType = Mapping.getDescribeElementById(schemaType, mappedName);
		String topLevelMappedName = tagQName.getLocalPart();

		return getValueFromDescribedElement(key, valueReferenceType, rootObject, needList,
				isUseRootParentObject, connectReference,
				key2, isEmptyKeyPathEnabled, topLevelMappedName);
	}

	
	public Object getValueFromDescribedElement(String key,
			ValueReferenceType valueReferenceType, Object rootObject, boolean isMultipleInstances,
			boolean isUseRootParentObject, String connectReference,
			Object key2, boolean isEmptyKeyPathEnabled, String topLevelMappedName) throws WTException {

		String describeElementMappedName = valueReferenceType.getMappedName();
		// Inner describe elements are read directly from the reference object.
		if (!describeElementMappedName.startsWith("/")) {
			return getValueReferenceInnerDescribeElements(
					key, valueReferenceType, isMultipleInstances);
		}
		
		List returnObjs = null;
		if (isMultipleInstances) {
			returnObjs = new ArrayList();
		}
		
		String keyPath = valueReferenceType.getPath();
		if (isEmptyKeyPathEnabled) {
			// An empty key path reads the described object itself.
			keyPath = ".";
		}
		
		String refAttribute = JAXBUtil.getRefAttribute(schemaType, valueReferenceType.getRefAttribute());
		
		Object valueFromListRootObj = getRefObject(rootObject, valueReferenceType.getConnectReference(), isUseRootParentObject);
		
		List<Object> sourceAttrTagObj = getMappedDescribeObjects(valueReferenceType, valueFromListRootObj, topLevelMappedName);
		
		try {
			for (Object thisTagNode : sourceAttrTagObj) {
				String genaratedIdentifier = valueReferenceType.getIdentifier();
				String genaratedAttributeName = valueReferenceType.getAttributeName();
				String finalRefAttribute = refAttribute;
				List valueReferenceTypeSubValueReference;
				valueReferenceTypeSubValueReference = valueReferenceType.getSubValueReference();
				Object returnedAttr = null;
				Object returnedVal = null;
				
				boolean hasFilter = false;
				boolean filterApllied = false;
				// A condition such as Kind=Main keeps only candidates whose Kind equals Main; a
				// failure while reading it is printed and the candidate is kept.
				String filterStrexpression = valueReferenceType.getCondition();
				if (null != filterStrexpression) {
					hasFilter = true;
					int equalsPosition = filterStrexpression.indexOf("=");
					String filterKeyStr = null;
					String filterValueStr = null;
					if (equalsPosition > 0) {
						filterKeyStr = filterStrexpression.substring(0, equalsPosition);
						filterValueStr = filterStrexpression.substring(equalsPosition + "=".length());
					}
					if (filterKeyStr != null && filterValueStr != null) {
						try {
							Object fObjValue = JAXBUtil.getAttributeValue(schemaType, filterKeyStr, this, thisTagNode);
							if (null != fObjValue && filterValueStr.equals(fObjValue)) {
								filterApllied = true;
							} else {
								/* 
								 * filter applied but not equal.
								 * do not go further 
								 */
								continue;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				// The usual path applies unless both the root-parent switch and a connect
				// reference are given; in that case candidates are matched on key2 instead.
				if(!isUseRootParentObject || connectReference == null)
				{
					if(valueReferenceTypeSubValueReference == null 
							|| valueReferenceTypeSubValueReference.isEmpty()
							){
						// Without sub references, the identifier must equal the key; a single read
						// returns the first match's key path value and a multiple read collects
						// all of them.
						if( genaratedIdentifier != null
								&& !"".equals(genaratedIdentifier)) {
							hasFilter = true;
							Object fident = JAXBUtil.getAttributeValue(schemaType, genaratedIdentifier, this, thisTagNode);
							if( null != fident && fident.equals(key)) {
								filterApllied = true;
							} else {
								continue; 
							}

						}
						returnedVal = JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode);
						if (!hasFilter || (hasFilter && filterApllied)) {
							if (isMultipleInstances) {
								returnObjs.add(returnedVal);							
							} else {
								return returnedVal;
							}
						}
					} else {
						// With sub references, each level filters candidates on its identifier and
						// reads the first attribute value found, then moves to the next level
						// through the reference attribute.
						int nestedLevel = 1;
						if (valueReferenceTypeSubValueReference != null && !valueReferenceTypeSubValueReference	.isEmpty()) {
							nestedLevel = nestedLevel + valueReferenceTypeSubValueReference.size();
						}
						
						returnedVal = thisTagNode;
						for (int i = 0; i < nestedLevel; i++) {
							List currentObj = null;
							
							if (returnedVal instanceof List) {
								currentObj = (List) returnedVal;
							} else {
								currentObj = new ArrayList();
								currentObj.add(returnedVal);
							}
							
							for (Object object2 : currentObj) {
								if (!filterApllied && key != null && genaratedIdentifier != null && !"".equals(genaratedIdentifier)) {
										hasFilter = true;
										Object fident = JAXBUtil.getAttributeValue(schemaType, genaratedIdentifier, this, object2);
										if( null != fident && fident.equals(key)) {
											filterApllied = true;
										} 
										else {
											continue; // skip to the next element
										}

								}
								
								if (genaratedAttributeName != null && !"".equals(genaratedAttributeName) && returnedAttr == null) {
									returnedAttr = JAXBUtil.getAttributeValue(schemaType, genaratedAttributeName, this, object2);
									if (isMultipleInstances) {
										returnObjs.add(returnedAttr);							
									} 
								}
								
							}
							
							if( ! hasFilter || (hasFilter && filterApllied)) {
								// A single read returns as soon as a filtered attribute value is
								// found.
								if (returnedAttr != null && !isMultipleInstances) {
									return returnedAttr;
								}
							}
							
							if (i != nestedLevel - 1) { 
								SubValueReferenceType sValueReference = (SubValueReferenceType) valueReferenceTypeSubValueReference.get(i);
								
								String subTempRef = JAXBUtil.getRefAttribute(schemaType, sValueReference.getRefAttribute());
								String refType = sValueReference.getRefType();
								if (subTempRef != null) {
									if (refType == null || "".equals(refType)) {
										returnedAttr = JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode);
										if (isMultipleInstances) {
											returnObjs.add(returnedAttr);							
										} 
									}
									returnedVal = JAXBUtil.getObjectValue(schemaType, returnedVal, finalRefAttribute);
									
									finalRefAttribute = subTempRef;
								} else {
									returnedVal = JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode);
								}
								genaratedIdentifier = sValueReference.getIdentifier();
								genaratedAttributeName = sValueReference.getAttributeName();
								
							}
						}
					
						if (filterApllied && !isMultipleInstances) {
							return returnedAttr;
						}
					}
				}
				else if(	key2 != null && JAXBUtil.convertObjectFromList(JAXBUtil.getObjectValue(schemaType, thisTagNode, connectReference)).equals(key2))
				{
					returnedVal = JAXBUtil.convertObjectFromList(JAXBUtil.getAttributeValue(schemaType, keyPath, this, thisTagNode));
					if(returnedVal != null){
						return returnedVal;
					}
				}
			}
		} catch (Exception e) {
			throw new WTException(e);
		}

        // A multiple read returns a one-item result unwrapped, an empty list when nothing matched,
        // and the list otherwise.
        if (isMultipleInstances) {
        	Object result = returnObjs;
        	if (result != null && returnObjs.size() == 1) {
        		return returnObjs.get(0);
        	}
            return returnObjs;
        } else {
        	return null;
        }
	}

	
	/**
	 * get the objects mapped to the describeElement
	 * @param valueReferenceType - current describeElement
	 * @param classObject - object whose id is used as the lookup key
	 * @param topLevelMappedName
	 * @return
	 * @throws WTException
	 */
	private List<Object> getMappedDescribeObjects(ValueReferenceType valueReferenceType, Object classObject, String topLevelMappedName) throws WTException {

		// Lookups go to the root ancestor's maps.
		Map<String, Map<String, List<Object>>> currentChildrenMap = getChildrenMap();
		Map<String, Map<String, List<Object>>> currentVirtualRootChildrenMap = getVirtualRootChildrenMap();
		
		IxbElement rootParent = getRootParent();
		
		if(rootParent != null) {
			currentChildrenMap = ((IxbJaxbElement)rootParent).getChildrenMap();
			currentVirtualRootChildrenMap = ((IxbJaxbElement)rootParent).getVirtualRootChildrenMap();
		}
		
		String find = valueReferenceType.getMappedName().substring("/".length());
		
		// Described objects are looked up under classObject's id plus Hard.
		List<Object> sourceObjectsList = JAXBUtil.getElementListFromMapForRead(currentVirtualRootChildrenMap, currentChildrenMap, find,
				JAXBUtil.buildKey(JAXBUtil.getId(schemaType, classObject, this, topLevelMappedName, false), "Hard"), contextObject);

		Object valueFromListRootObj = null;
		List<ReferenceToType> references = valueReferenceType.getReferenceTo();
		// When nothing is filed there and the first reference-to has a parent reference attribute,
		// every object of that name in the virtual root maps is filtered through the reference-to
		// rules.
		if (sourceObjectsList == null 
			|| (sourceObjectsList.isEmpty() 
					&& null != references
					&& !references.isEmpty()
					&& references.get(0).getParentReferenceAttribute() != null)) {
			List allList = new ArrayList(10);
			for (Map.Entry<String, Map<String, List<Object>>> entry : currentVirtualRootChildrenMap.entrySet()) {
				String key = entry.getKey();
				Map<String, List<Object>> objectsValue = entry.getValue();
				if (objectsValue.keySet().contains(find)) {
					allList.addAll(objectsValue.get(find));
				}
			}
			for (ReferenceToType referenceToType : references) {
				try {
					allList = getReferenceTo(classObject, find, referenceToType, allList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (null != allList && !allList.isEmpty()) {
				valueFromListRootObj = JAXBUtil.convertObjectFromList(allList);
			}
			if (null != valueFromListRootObj) {
				sourceObjectsList = JAXBUtil.getElementListFromMapForRead(currentVirtualRootChildrenMap, currentChildrenMap, find,
						JAXBUtil.buildKey(JAXBUtil.getId(schemaType, valueFromListRootObj, this, topLevelMappedName, false), "Hard"), contextObject);
				// A found holder is filed as parent of classObject so the next lookup finds it
				// directly.
				setObjectIntoChildrenMap(schemaType, valueFromListRootObj, find, "Hard", classObject);
			}
		} 
		
		return sourceObjectsList;
	}


	/**
	 * get tag object(or other object from list) from which object graph should be searched
	 * @param reference
	 * @param connectReference
	 * @param extendExportVisits 
	 * @return
	 * @throws WTException
	 */
	private Object getRefObject(Object reference, String connectReference, boolean extendExportVisits) throws WTException {
		
		// Starts from this root object, or the given reference, or the root ancestor's object when
		// extended visits are asked for, then follows the connect reference.
		Object valueFromListRootObj = this.rootObject;
		
		if(reference != null) {
			valueFromListRootObj = reference;
		}
		
		if(extendExportVisits && getRootParent() != null){
			valueFromListRootObj = ((IxbJaxbElement)getRootParent()).getRootObject();
		}
		
		if(connectReference != null){
			try {
				valueFromListRootObj = JAXBUtil.convertObjectFromList(JAXBUtil.getObjectValue(schemaType, valueFromListRootObj, connectReference));
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		return valueFromListRootObj;
	}

	
	/**
	 *  get inner Value Reference Describe Elements.
	 * @param key - ValueReferenceElement key
	 * @param valueReferenceType - ValueReferenceElement element
	 * @param needList - return value should be list
	 * @return
	 * @throws WTException
	 */
	private Object getValueReferenceInnerDescribeElements(String key,
			ValueReferenceType valueReferenceType, boolean needList) throws WTException{

		List returnObjs = null;
		if (needList) {
			returnObjs = new ArrayList();
		}
		
		String type = valueReferenceType.getType();
		
		String generatedIdentifier = valueReferenceType.getIdentifier();
		String generatedAttributeName = valueReferenceType.getAttributeName();
		
		String connectReference = valueReferenceType.getConnectReference();
		
		Object reference;
		
		reference = rootObject;
		if(connectReference != null){
			try {
				reference = JAXBUtil.getObjectValue(schemaType, rootObject, connectReference);
				reference = JAXBUtil.convertObjectFromList(reference);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		
		List<SubValueReferenceType> listsubValueRefType = valueReferenceType.getSubValueReference();
		// Missing identifier or attribute names are taken from the first sub reference.
		if((generatedIdentifier == null || generatedAttributeName == null) && listsubValueRefType != null && !listsubValueRefType.isEmpty()){
			SubValueReferenceType subType = listsubValueRefType.get(0);
			generatedIdentifier = subType.getIdentifier();
			generatedAttributeName = subType.getAttributeName();			
		}
		String keyPath2 = valueReferenceType.getPath();
		if(generatedIdentifier != null && generatedAttributeName != null) {
			try {
				Object obj = JAXBUtil.getObjectValue(schemaType, reference, type);
				// Only a list under the type is searched; each entry whose identifier text equals
				// the key gives its attribute value.
				if (obj instanceof List) {
					for (Object object2 : (List)obj) {
						String tempIdentifier = JAXBUtil.getObjectValue(schemaType, object2, generatedIdentifier).toString();
						if(tempIdentifier != null && key.equals(tempIdentifier)) {
							Object attributeValue = JAXBUtil.getObjectValue(schemaType, object2, generatedAttributeName);
							if (needList) {
								returnObjs.add(attributeValue);							
							} else {
								return attributeValue;
							}
						}
					}
				}
			
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		
		// A single read with no match returns null, and a multiple read returns the collected
		// list.
		return (needList)?returnObjs:null;
		
	}


	public Object createNewObject(String key, Object reference, String mappedName, 
			String requiredAttributes, String identifier, String attributeName, 
			String loggerDescription, String keyPath) throws Exception {
		
		
		// Creates the object with no parent element.
		return createNewObject(key, reference, mappedName, 
				requiredAttributes, identifier, attributeName, 
				loggerDescription, keyPath, null);	
	}

	
		
	public Object createNewObject(String key, Object reference, String mappedName, 
			String requiredAttributes, String identifier, String attributeName, 
			String loggerDescription, String keyPath, IxbJaxbElement parent) throws Exception{
		// Creates the object with no reference-to rules.
		return createNewObject(key, reference, mappedName, 
				requiredAttributes, identifier, attributeName, 
				loggerDescription, keyPath, parent, null);	
	}

	
	public Object createNewObject(String key, Object reference, String mappedName, 
			String requiredAttributes, String identifier, String attributeName, 
			String loggerDescription, String keyPath, IxbJaxbElement parent, List<ReferenceToType> referenceToList) throws Exception {

		Object element = null;
		
		// The object is built through a temporary element so special and describe attributes
		// follow the normal routing; only its root object is returned.
		IxbJaxbElement holdThis = new IxbJaxbElement(schemaType, mappedName);
		holdThis.setContextObject(contextObject);
		if(parent != null) {
			holdThis.parent = parent; 
		}
		
		if(loggerDescription != null && loggerDescription.trim().length() > 0) {
			// A non-blank kind attribute is set to the key path.
			handleAttribute(holdThis, loggerDescription, keyPath);
		}
		
		handleRequiredAttributes(holdThis, key, reference, requiredAttributes);
		
		// The identifier gets the key and the attribute name gets the reference.
		handleAttribute(holdThis, identifier, key);
		handleAttribute(holdThis, attributeName, reference);
		
		handleReferenceTo(holdThis, mappedName, referenceToList);
		element = holdThis.getRootObject();
		return element;
	}

	

	public void handleReferenceTo(IxbJaxbElement holdThis, String mappedName,
			List<ReferenceToType> referenceToList) throws Exception {
		if (referenceToList != null && !referenceToList.isEmpty()) {
			for (ReferenceToType referenceToType : referenceToList) {
				if (referenceToType != null) {
					
					String name = referenceToType.getName();
					String value = referenceToType.getValue();
					String connectReference = referenceToType.getConnectReference();
					// Each rule's value is resolved against the parent, the element with that
					// reference id is found, and a reference to it is set on the new object.
					Object resolvedValue = JAXBUtil.resolveValue(value, holdThis.parent);
					IxbJaxbElement jaxbElement = JAXBUtil.findJaxbElemenByRefId(holdThis.parent, resolvedValue);
					JAXBUtil.setRefElement(schemaType, mappedName, holdThis.getRootObject(), name, connectReference, jaxbElement);
				}
			}
		}
	}

	
	public List getReferenceTo(Object rootObj, String mappedName, ReferenceToType referenceToType, 
			List referenceTo) throws Exception {
		if (referenceToType != null) {

			String name = referenceToType.getName();
			String connectReference = referenceToType.getConnectReference();
			String parentReferenceAttribute = referenceToType.getParentReferenceAttribute();
							
			// Temporary elements share the virtual root children map so the reference is resolved
			// among the virtual roots.
			IxbJaxbElement rootElement = new IxbJaxbElement(schemaType, rootObj, false);
			rootElement.setContextObject(contextObject);
			rootElement.rootObject = rootObj;
			rootElement.tagQName = JAXBUtil.getXmlTagName(this.rootObject);
			rootElement.childrenMap = this.virtualRootChildrenMap;
			
			Object parentAttributeObj = JAXBUtil.getAttributeValue(schemaType, parentReferenceAttribute, rootElement, rootObj);
			IxbJaxbElement refElement = new IxbJaxbElement(schemaType, parentAttributeObj, false);
			refElement.setContextObject(contextObject);
			refElement.childrenMap = this.virtualRootChildrenMap;
			refElement.rootObject = parentAttributeObj;
			
			Object refObj = JAXBUtil.getRefElement(schemaType, null, rootObj, name, connectReference, refElement);
			List tempReferenceTo = new ArrayList(5);
			// Keeps only the objects whose named value equals the referenced object; the others
			// are dropped.
			for (Object object : referenceTo) {
				if(JAXBUtil.getObjectValue(schemaType, object, name, mappedName, false).equals(refObj)) {
					tempReferenceTo.add(object);
				}
			}
			return tempReferenceTo;
		}
		return null;
	}


	public void handleRequiredAttributes(IxbJaxbElement holdThis, String key, Object reference, String mappedName) throws WTException {		
		// The string is turned into the list of required attributes first.
		handleRequiredAttributes(holdThis, key, reference, JAXBUtil.getRequiredAttributes(schemaType, mappedName));		
	}


	public void handleRequiredAttributes(IxbJaxbElement holdThis, String key, Object reference, List<String> requiredAttributesList) throws WTException{		
		
		if (requiredAttributesList != null && !requiredAttributesList.isEmpty()) {
			for (String requiredAttributeStr : requiredAttributesList) { 
				// {KEY} becomes the key, and {VALUE} the reference's text when the reference is
				// not null.
				String[] requiredAttributesArray = JAXBUtil.getKeyAndValue(requiredAttributeStr, tagName, tagName, holdThis);
				if(requiredAttributesArray[1] != null && requiredAttributesArray[1].indexOf("{KEY}") != -1) {
					requiredAttributesArray[1] = requiredAttributesArray[1].replaceAll("[{]KEY[}]", key);	
				}
				
				if(requiredAttributesArray[1] != null && requiredAttributesArray[1].indexOf("{VALUE}") != -1) {
					requiredAttributesArray[1] = (reference != null) ? requiredAttributesArray[1].replace("{VALUE}", reference.toString()) : requiredAttributesArray[1];
				}
				Object value = requiredAttributesArray[1];
				// With a root ancestor, the value is resolved against it before being set.
				if (holdThis.getRootParent() != null) { 
					value = JAXBUtil.resolveValue(requiredAttributesArray[1], (IxbJaxbElement) holdThis.getRootParent());
				}
				handleAttribute(holdThis, requiredAttributesArray[0], value);
			}
		}
	}


	public void handleAttribute(IxbJaxbElement element, String attributeName, Object value) throws WTException {
		// Special elements and describe elements follow their own routing; anything else is
		// written directly, and failures are ignored.
		if (JAXBUtil.isValidSpecialElement(schemaType, attributeName)) {
			JAXBUtil.setValueSpecially(element, attributeName, value);
		} else if (JAXBUtil.isValidDescribeElement(schemaType, attributeName)) {
			element.processValueReferenceDescribeElements(attributeName, value, attributeName, element.getTag(), false);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Set object Value.. " + value + " do not contain spl element");
			}
			try {
				JAXBUtil.setObjectValue(schemaType, element.getRootObject(), element.getTag(), attributeName, value);
			} catch (Exception e) {
			}
		}
	}


	private void addObjectToChildrenMap(Map<String, Map<String, List<Object>>> childrenMap, Object child,
			String parentName, String parentTagName, Object identifierValue, String parentTypeValue) throws WTException {
		if (parentName.startsWith("/")) {
			parentName = parentName.substring("/".length());
		}

		// The entry is keyed by the holder's id plus the type value; an entry filed under the
		// holder's normalized toString text is moved to that key.
		String key = JAXBUtil.buildKey(JAXBUtil.getId(schemaType, child, this, parentTagName, true), parentTypeValue);
		Map<String, List<Object>> children = childrenMap.get(key);
		if (children == null) {
			String key1 = JAXBUtil.buildKey(JAXBUtil.normalizeStringForId(child.toString()), parentTypeValue);

			children = childrenMap.get(key1);
			if (children == null) {
				children = new HashMap<String, List<Object>>();
			} else {
				childrenMap.remove(key1);
			}
			childrenMap.put(key, children);

		}
		List<Object> identifierList = children.get(parentName);
		if (identifierList == null) {
			identifierList = new ArrayList<Object>();
			children.put(parentName, identifierList);
		}
		// The object is appended under the parent name, without the leading /.
		identifierList.add(identifierValue);
	}


	private void addDescribeElementObjectToReusableGroup(String attributeName, String displayName, Object child)
			throws Exception {
		String reusableGroupFilters=attributeName;
		JAXBUtil.GroupByValues groupByValues = JAXBUtil.constructTempReusableMap(schemaType,  child,
				reusableGroupFilters);
		// An object is grouped only when all reusable group attributes have values.
		if (JAXBUtil.containsAllGroupByAttributes(reusableGroupFilters, groupByValues)) {
			JAXBUtil.setReusableValue(displayName, groupByValues,  child, getContextObject());
		}
	}


	/**
	 * Returns the first element whose identifier attribute equals the given id, or null.
	 * */
	private IxbElement getElementById(List<IxbElement> elements, String id, String identifier) throws WTException {
		IxbElement returnElement = null;
		IxbElement child = null;
		for (Iterator<IxbElement> iter = elements.iterator(); iter.hasNext();) {
			child = iter.next();
			try {
				returnElement = null;
				// Compares with the given id first, so a missing attribute simply fails to match.
				if (id.equals(child.getAttribute(identifier))) {
					returnElement = child;
					break;
				}
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		return returnElement;
	}

	private void setAttributeByJAXB(String attributeName, Object value) throws WTException {
		// Values set this way use the default routing.
		setAttributeByJAXB(attributeName, value, false);
	}

	@Override
	public IxbElement addValue(String attributeName, int value) throws WTException {
		setAttributeByJAXB(attributeName, String.valueOf(value));
		return this;
	}

	@Override
	public IxbElement addValue(String attributeName, long value) throws WTException {
		setAttributeByJAXB(attributeName, String.valueOf(value));
		return this;
	}

	@Override
	public IxbElement addValue(String attributeName, boolean value) throws WTException {
		setAttributeByJAXB(attributeName, String.valueOf(value));
		return this;
	}

	@Override
	public IxbElement addValue(String elementName, double value) throws WTException {
		setAttributeByJAXB(elementName, String.valueOf(value));
		return this;
	}

	@Override
	public String getAttribute(String elementName) throws WTException {
		// A non-null cached value wins; a cached null is computed again.
		Object returnValue = attributeMap.get(elementName);
		if (returnValue != null) {
			return returnValue.toString();
		}

		String rootParentTagName = getRootParentTagName();
		String name = Mapping.getMappedAttributeValue(schemaType, rootParentTagName, tagName, elementName, typeValue);

		boolean getObjectValue = false;
		// Unmapped names are read as fields of the root object, and failures are only traced.
		if (name == null) {
			name = elementName;
			getObjectValue = true;
		}
		if (name != null) {
			if (getObjectValue) {
				try {
					returnValue = JAXBUtil.getObjectValue(schemaType, rootObject, name);
				} catch (Exception e) {
					if (logger.isTraceEnabled()) {
						logger.trace(e.getLocalizedMessage(), e);
					}
				}
			} else {
				returnValue = getValueFromJAXB(elementName);
			}
		}

		attributeMap.put(elementName, returnValue);

		return returnValue == null ? null : returnValue.toString();
	}

	// get All attributes of the element.
	@Override
	public Hashtable getAttributeValuePairs() throws WTException {
		Collection<String> attributes = Mapping.getAllMappedAttributeValue(schemaType, getRootParentTagName(), tagName,
				typeValue);
		Hashtable attributeValuePairs = new Hashtable();
		if (attributes != null) {
			for (String attributeName : attributes) {
				Object value = getValueFromJAXB(attributeName);
				// List values are left out, and attributeMap entries added afterwards override
				// mapped values with the same name.
				if (value != null && !(value instanceof List)) {
					attributeValuePairs.put(attributeName, value);
				}
			}
		}
		if (attributeMap != null && !attributeMap.isEmpty()) {
			for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
				if (entry.getValue() != null) {
					attributeValuePairs.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return attributeValuePairs;
	}


	@Override
	public Enumeration getAttributes() throws WTException {
		// Only the values are enumerated, not the names.
		Vector values = new Vector(this.getAttributeValuePairs().values());
		return values.elements();
	}

	@Override
	public Boolean getBooleanValue(String elementName) throws WTException {
		Object returnValue = this.valueMap.get(elementName);
		if (returnValue == null) {
			returnValue = getValueFromJAXB(elementName);
			if (returnValue != null) {
				this.valueMap.put(elementName, returnValue);
				// Any text other than true, ignoring case, gives false.
				return Boolean.valueOf(returnValue.toString());
			}

			return null;
		}
		return Boolean.valueOf(returnValue.toString());

	}


	private Object getValueFromJAXB(String elementName) throws WTException {
		// Reads through the attribute's get-value mapping.
		return getValueFromJAXB(elementName, true);
	}


	private Object getValueFromJAXB(String elementName, boolean addCurrentElementToParent) throws WTException {
		return getValueFromJAXB(elementName, addCurrentElementToParent, false);
	}


	@SuppressWarnings("unchecked")
	private Object getValueFromJAXB(String elementName, boolean addCurrentElementToParentFlag, boolean ifMappedToAttribute)
			throws WTException {

		String currentElementName = elementName;
		if (addCurrentElementToParentFlag) {
			// With ifMappedToAttribute, the name comes from the add-to-parent type under the full
			// tag path; otherwise from the mapped get-value attribute.
			if (ifMappedToAttribute) {
				currentElementName = Mapping.getAddCurrentElementToParentByType(schemaType, getFullTagName(),
						elementName);
			} else {

				//return mapped tag name
				String rootParentTagName = getRootParentTagName();
				currentElementName = Mapping.getMappedAttributeForGetValue(schemaType, rootParentTagName, tagName,
						elementName, typeValue);
			}
		}
		Object returnValue = null;


		@SuppressWarnings("rawtypes")
		Iterator attributeValueIter = Mapping
		.getAttributeValueMap(schemaType, getRootParentTagName(), tagName, elementName, typeValue)
		.entrySet().iterator();
		while (attributeValueIter.hasNext()) {
			Map.Entry me = (Map.Entry) attributeValueIter.next();
			AttributeValueMapType attributeValueMap = (AttributeValueMapType) me.getValue();
			if (attributeValueMap != null && attributeValueMap.getAttributeName() != null) {
				// Value maps with a mapped element name work in reverse: when the object under the
				// attribute has that XML name, the map's value is the answer.
				if (attributeValueMap.getMappedElementName() != null) {

					try {
						Object value = JAXBUtil.getObjectValue(schemaType, rootObject,
								attributeValueMap.getAttributeName());
						Object object = JAXBUtil.convertObjectFromList(value);
						QName qTagName = JAXBUtil.getXmlTagName(object);
						if (qTagName != null && qTagName.getLocalPart().equals(attributeValueMap.getMappedElementName())) {
							return attributeValueMap.getValue();
						}
					} catch (Exception e) {
						throw new WTException(e);
					}

				} else {


					// Other value maps are read through their own attribute name, connect
					// reference and parent-object settings, stopping at the first non-null value.
					boolean useParentObject = attributeValueMap.isUseParentObject();
					String addCurrentElementToParent = attributeValueMap.getAddCurrentElementToParentBy();

					Object refObject = rootObject;
					if (addCurrentElementToParent != null) {
						try {
							String mappedKey = attributeValueMap.getConnectReference();

							if (mappedKey != null)
								refObject = JAXBUtil.convertObjectFromList(
										JAXBUtil.getObjectValue(schemaType, rootObject, mappedKey));
						} catch (Exception e) {
							throw new WTException(e);
						}
					}
					if (addCurrentElementToParent != null
							&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParent)) {
						addCurrentElementToParent = Mapping.getDescribeElementById(schemaType,
								addCurrentElementToParent).getPath();
					}
					if (attributeValueMap.getAttributeName() != null) {
						try {
							returnValue = getValueFromJAXBImpl(elementName, attributeValueMap.getAttributeName(),
									rootObject, useParentObject, addCurrentElementToParent, refObject);
						} catch (Exception e) {
							throw new WTException(e);
						}
					}

					if (returnValue != null) {
						break;
					}
				}
			}
		}
		// With no value map answer, the attribute-level mapping is read.
		if (returnValue == null) {
			boolean useParentObject = Mapping.isUseParentObject(schemaType, getRootParentTagName(), tagName,
					elementName, typeValue);
			String addCurrentElementToParent = Mapping.getMappedAttributeAddToParentBy(schemaType,
					getRootParentTagName(), tagName, elementName, typeValue);

			Object refObject = rootObject;
			if (addCurrentElementToParent != null) {
				try {
					String mappedKey = Mapping.getMappedRefObjectValue(schemaType, getRootParentTagName(), tagName,
							elementName, typeValue);
					if (mappedKey != null)
						refObject = JAXBUtil.convertObjectFromList(
								JAXBUtil.getObjectValue(schemaType, rootObject, mappedKey));
				} catch (Exception e) {
					throw new WTException(e);
				}
			}
			if (addCurrentElementToParent != null
					&& JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParent)) {
				addCurrentElementToParent = Mapping.getDescribeElementById(schemaType,
						addCurrentElementToParent).getPath();
			}

			try {
				returnValue = getValueFromJAXBImpl(elementName, currentElementName, rootObject,
						useParentObject, addCurrentElementToParent, refObject);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		// The null marker written by setAttributeByJAXB reads back as null.
		if(" ((null))".equals(returnValue)){
			returnValue=null;
		}
		if (returnValue != null) {
			// Non-null results are cached in elementValueMap.
			elementValueMap.put(elementName, returnValue);
		}

		return returnValue;

	}


	private Object getValueFromJAXBImpl(String elementName, String currentElementName, boolean forAttribute) throws Exception {

		// Reads from this root object with no parent or connect object.
		return getValueFromJAXBImpl(elementName, currentElementName, rootObject, false, null, null, forAttribute);
	}


	// Tries each of the separated element names in turn and returns the first value found.
	private Object getValueFromJAXBImpl(String elementName, String currentElementName, Object refObject,
			boolean useParentObject, String addCurrentElementToParent, Object parentObj) throws Exception {

		Object returnValue = null;
		if (currentElementName != null) {

			List<String> eNames = JAXBUtil.split(currentElementName, JAXBUtil.COMMON_SEPERATOR_PATTERN);

			for (Iterator<String> iter = eNames.iterator(); iter.hasNext();) {
				String eName = iter.next();
				returnValue = getValueFromJAXBImpl(elementName, eName, refObject, useParentObject,
						addCurrentElementToParent, parentObj, false);
				if (returnValue != null) {
					break;
				}
			}
		} else {
			// A null name still runs, so identifier-based lookups can answer.
			returnValue = getValueFromJAXBImpl(elementName, currentElementName, refObject, useParentObject,
					addCurrentElementToParent, parentObj, false);
		}
		return returnValue;
	}


	private Object getValueFromJAXBImpl(String elementName, String currentElementName, Object refObject,
			boolean useParentObject, String addCurrentElementToParent, Object parentObj, boolean forAttribute)
					throws Exception {

		Object returnValue = null;


		String identifier = Mapping.getMappedAttributeIdentifierValue(schemaType, getRootParentTagName(), tagName,
				elementName, typeValue);
		// An identifier mapping makes the value come from the children map instead of a path.
		if (identifier != null) {
			currentElementName = null;
		}

		// A cached read value is returned before any mapping.
		if (elementValueMap.containsKey(elementName)) {
			return elementValueMap.get(elementName);
		}

		if (currentElementName != null) {
			String parentTagName = tagQName.getLocalPart();
			if (JAXBUtil.isValidDescribeElement(schemaType, currentElementName)) {
				returnValue = getValueFromDescribedElement(elementName, currentElementName, refObject, forAttribute,
						useParentObject, addCurrentElementToParent, parentObj);
			} else {

				if (JAXBUtil.isValidSpecialElement(schemaType, currentElementName)) {

					String[] eNames = JAXBUtil.COMMON_SEPERATOR_PATTERN.split(currentElementName);
					// With two special parts, the second part is read specially or directly from
					// the reference.
					if (eNames.length > 1) {
						if (JAXBUtil.isValidSpecialElement(schemaType, eNames[1])) {
							returnValue = JAXBUtil.getValueSpecially(this, eNames[1], elementName, forAttribute);
						} else {
							try {
								returnValue = JAXBUtil.getObjectValue(schemaType, refObject, eNames[1]);
							} catch (Exception e) {
								throw new WTException(e);
							}
						}
					} else {
						returnValue = JAXBUtil.getValueSpecially(this, eNames[0], elementName, forAttribute);
					}

				} else if (currentElementName != null) {
					List<String> eNames = JAXBUtil.split(currentElementName, JAXBUtil.COMMON_SEPERATOR_PATTERN);

					if (!JAXBUtil.hasIdTagName(schemaType, parentTagName, eNames)) {
						for (Iterator<String> iter = eNames.iterator(); iter.hasNext();) {
							String eleName = iter.next();
							try {
								String attributeName = null;
								Object aliasReturnValue = null;
								attributeName = Mapping.getMappedElementTypeAttribute(schemaType,
										getRootParentTagName(), tagName);
								if (Mapping.getAliasTypeByName(schemaType, eleName) != null) {
									String attributeValue = null;
									if (attributeName != null && !attributeName.equals(eleName)) {
										attributeValue = getValue(attributeName);
									}
									Map<String, AliasExceptionsType> aliasExceptionsMap = Mapping
											.getAliasExceptionMapByName(schemaType, eleName);
									// Alias exceptions for the type value redirect the path, and a
									// unit path is read too; the value and unit are joined with a
									// space, the reverse of the split done when writing.
									AliasExceptionsType aliasException = aliasExceptionsMap.get(attributeValue);
									if (aliasException != null) {
										eleName = Mapping.computeFullPath(aliasException);
										String unitName = aliasException.getUnitPath();
										if (unitName != null) {
											aliasReturnValue = JAXBUtil.getObjectValue(schemaType, refObject, unitName);
										}
									}
								}

								returnValue = JAXBUtil.getObjectValue(schemaType, refObject, eleName);
								if (aliasReturnValue != null) {
									returnValue = JAXBUtil.concatString(returnValue, " ", aliasReturnValue);
								}

								if (returnValue != null) {
									break;
								}
							} catch (Exception e) {
								throw new WTException(e);
							}
							// break when all have been tried out or returnValue is not null
						}
					} else {
						// Id tag paths read from the children map first, then from the non-id
						// names until a value is found.
						returnValue = getValueFromChildrenMap(refObject, elementName);
						if (returnValue == null && eNames.size() > 1) {
							for (Iterator<String> iter = eNames.iterator(); iter.hasNext();) {
								String eleName = iter.next();
								if (!JAXBUtil.isIdTag(schemaType, parentTagName, eleName)) {
									returnValue = JAXBUtil.getObjectValue(schemaType, refObject, eleName);

									if (returnValue != null) {
										break;
									}
								}
							}
						}
					}
				}
			}
			// process seperator
			if (returnValue != null) {
				String seperator = Mapping.getSeperator(schemaType, getRootParentTagName(), tagName, elementName,
						typeValue);
				// Separated values give one part: for a;b;c with separator ;, append mode reads c
				// and otherwise a;b.
				if (returnValue instanceof String && seperator != null) {
					String value = (String) returnValue;
					int seperatorIndex = value.lastIndexOf(seperator);
					if (seperatorIndex > -1) {
						if (Mapping.needAppend(schemaType, getRootParentTagName(), tagName, elementName, typeValue)) {
							returnValue = value.substring(seperatorIndex + seperator.length());
						} else {
							returnValue = value.substring(0, seperatorIndex);
						}
					}
				}
			}
		} else {
			if (identifier == null) {
				identifier = elementName;
			}
			returnValue = getValueFromChildrenMap(refObject, identifier);
		}

		if (returnValue != null && returnValue instanceof String) {
			String attributeValue = null;
			@SuppressWarnings("rawtypes")
			Iterator attributeValueIter = Mapping
			.getAttributeValueMap(schemaType, getRootParentTagName(), tagName, elementName, typeValue).entrySet()
			.iterator();
			// String values are translated back through the value map: a stored mapped value gives
			// its key.
			while (attributeValueIter.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry me = (Map.Entry) attributeValueIter.next();
				AttributeValueMapType attributeValueMap = (AttributeValueMapType) me.getValue();
				if (attributeValueMap != null) {
					attributeValue = attributeValueMap.getMappedValue();
					if (attributeValue != null && attributeValue.equals(returnValue)) {
						returnValue = me.getKey();
						break;
					}
				}
			}
		}

		// pick the mapped index when the value is a list
		Integer index = Mapping.getMappedAttributeIndexValue(schemaType, getRootParentTagName(), tagName, elementName,
				typeValue);
		// With an index mapping, a list gives the item at that index when it exists; otherwise the
		// list is returned.
		if (index != null && index > -1 && returnValue instanceof List) {
			List<?> values = (List<?>) returnValue;
			if (values != null && !values.isEmpty() && index < values.size()) {
				returnValue = values.get(index);
			}
		}

		return returnValue;
	}

	/**
	 * Returns the first value found for the element in the referenced object.
	 */
	private Object getValueFromChildrenMap(Object refObject, String elementName) throws WTException {
		// Reads a single value.
		return getValueFromChildrenMap(refObject, elementName, false);
	}


	@SuppressWarnings("unchecked")
	private Object getValueFromChildrenMap(Object refObject, String elementName, boolean returnMultipleValues)
			throws WTException {
		String rootParentTagName = getRootParentTagName();
		this.getChildrenMap();
		this.getVirtualRootChildrenMap();
		boolean isWNCLink = false;
		IxbElement rootElement = getRootParent();
		if (rootElement != null) {
			((IxbJaxbElement) rootElement).getChildrenMap();
			((IxbJaxbElement) rootElement).getVirtualRootChildrenMap();
			// Elements under a link core tag fall back to the link element's default mapping.
			isWNCLink = JAXBUtil.isWNCLinkCoreTag(schemaType, rootElement.getTag());
		}

		String newParentName = Mapping.getDefaultMappedElementNameForAttributes(schemaType, rootParentTagName, tagName,
				typeValue);

		if (isWNCLink && newParentName == null) {
			String parentTagName = tagQName.getLocalPart();
			newParentName = Mapping.getDefaultMappedElementNameForLinkElement(schemaType, parentTagName);

		}
		List<Object> returnValueList = null;
		if (returnMultipleValues) {
			returnValueList = new ArrayList<Object>();
		}
		if (newParentName != null) {

			// A describe element target is read like any described value.
			if (JAXBUtil.isValidDescribeElement(schemaType, newParentName)) {
				return getValueFromDescribedElement(elementName, newParentName, refObject,
						returnMultipleValues);
			} else {
				if (JAXBUtil.isValidSpecialElement(schemaType, newParentName)) {
					try {
						ValueReferenceType valueReferenceTypeByName = Mapping.getValueReferenceTypeByName(schemaType,
								newParentName);

						String attributeName = valueReferenceTypeByName.getAttributeName();
						List<SubValueReferenceType> subValueReferences = valueReferenceTypeByName.getSubValueReference();
						String objectReferenceType = valueReferenceTypeByName.getRefType();
						if (objectReferenceType == null) {
							objectReferenceType = valueReferenceTypeByName.getType();
						}

						String parentNameAttribute = Mapping.getMappedElementTypeAttribute(schemaType,
								getRootParentTagName(), tagName);
						Map<String, ValueReferenceExceptionsType> valueReferenceExceptionMap = Mapping
								.getValueReferenceExceptionByName(schemaType, newParentName);

						// Exceptions for the type value replace the attribute name, sub references
						// and type.
						if (parentNameAttribute != null && valueReferenceExceptionMap != null
								&& !valueReferenceExceptionMap.isEmpty()) {
							String parentName = getValue(parentNameAttribute);
							ValueReferenceExceptionsType valueReferenceExceptionNew = valueReferenceExceptionMap
									.get(parentName);
							if (valueReferenceExceptionNew != null) {
								attributeName = valueReferenceExceptionNew.getAttributeName();
								subValueReferences = valueReferenceExceptionNew.getSubValueReference();
								objectReferenceType = valueReferenceExceptionNew.getType();
							}
						}
						Object refAttValue = null;

						// The chain is walked level by level; where the next sub reference has an
						// identifier, list entries whose identifier text equals the element name
						// give their attribute value.
						for (int i = 0; i < subValueReferences.size(); i++) {
							SubValueReferenceType subValueRef = subValueReferences.get(i);
							refAttValue = JAXBUtil.getObjectValue(schemaType, refObject, attributeName);
							if (i < (subValueReferences.size() - 1)) {
								SubValueReferenceType nextSubReference = subValueReferences.get(i + 1);
								if (nextSubReference.getIdentifier() != null) {
									String id = nextSubReference.getIdentifier();
									String attributeNameForGettingRefValue = nextSubReference.getAttributeName();
									if (refAttValue instanceof List<?>) {
										for (Iterator<?> iter = ((List<?>) refAttValue).iterator(); iter.hasNext();) {
											Object attValue = iter.next();
											attValue = JAXBUtil.getObjectValue(schemaType, attValue,
													subValueRef.getAttributeName());
											Object idValue = JAXBUtil.getObjectValue(schemaType, attValue, id);
											String objValue = idValue == null ? null : idValue.toString();
											if (objValue != null && elementName.equals(objValue)) {
												Object elementValue = JAXBUtil.getObjectValue(schemaType, attValue,
														attributeNameForGettingRefValue);
												if (returnMultipleValues) {
													returnValueList.add(elementValue);
												} else {
													return elementValue;
												}
											}
										}

									}
									// A single read gives up after the first identifier scan.
									if (!returnMultipleValues) {
										return null;
									}
									break;
								}
							}
							attributeName = subValueRef.getAttributeName();
							refObject = refAttValue;
						}
					} catch (Exception e) {
						throw new WTException(e);
					}
				}
			}
		}
		if (returnMultipleValues) {
			return returnValueList;
		} else {
			return null;
		}
	}


	@Override
	public Double getDoubleValue(String elementName) throws WTException {
		Object returnValue = this.valueMap.get(elementName);
		if (returnValue == null) {
			returnValue = getValueFromJAXB(elementName);
			if (returnValue != null) {
				this.valueMap.put(elementName, returnValue);
				// The cached or read text must parse as a double.
				return new Double(returnValue.toString());
			}

			return null;
		}

		return new Double(returnValue.toString());

	}

	@Override
	public IxbElement getElement(String elementName) throws WTException {
		// The first existing child element wins.
		Enumeration elements = getElements(elementName);
		if (elements.hasMoreElements()) {
			return (IxbElement) elements.nextElement();
		}
		String value = getValue(elementName);
		if (value != null) {
			// Otherwise a string value becomes a child element whose root object is the string,
			// readable through getValue().
			IxbJaxbElement child = new IxbJaxbElement(schemaType, elementName, (Object) value);
			child.setContextObject(contextObject);
			child.parent = this;
			if (typeValue != null) {
				child.typeValue = typeValue;
			}
			return child;
		}
		return null;
	}


	/**
	 * Sets typeValue from the value reference exception matching this element's tag, if not yet set.
	 * 
	 * @throws WTException
	 */
	private void setTypeValue() throws WTException {
		// Only computed once, and only for tags that have element exceptions.
		if (this.typeValue != null) {
			return;
		}
		if (Mapping.getElementExceptionListByElementName(schemaType, tagName).isEmpty()) {
			return;
		}

        String refTypeName = null;
        refTypeName = Mapping.getMappedElementValue(schemaType, null, tagName);
        // When the mapped value reference differs from the object's XML name, the exception whose
        // type equals that name supplies the type value.
        if (!refTypeName.equals(tagQName.getLocalPart())) {
            ValueReferenceType valueReferenceType = Mapping.getValueReferenceTypeByName(schemaType, refTypeName);
            if (valueReferenceType != null) {
                List<ValueReferenceExceptionsType> exceptions = valueReferenceType.getExceptions();
                for (ValueReferenceExceptionsType valueReferenceExceptionType : exceptions) {
                    if (valueReferenceExceptionType.getType().equals(tagQName.getLocalPart())) {
                        this.typeValue = valueReferenceExceptionType.getValue();
                        break;
                    }
                }
            }
        }

	}


    public Enumeration getElements() throws WTException
    {
        // Collects the elements of every mapped child tag.
        Collection allMappedElements = Mapping.getAllMappedElementValue(schemaType, tagName);
        Vector result = new Vector();
        if(allMappedElements != null)
        {
            Iterator itr = allMappedElements.iterator();
            while(itr.hasNext())
            {
                String ctm = (String) itr.next();
                Enumeration elements = getElements(ctm);
                while(elements.hasMoreElements())
                {
                    IxbJaxbElement element = (IxbJaxbElement) elements.nextElement();
                    result.add(element);
                }
            }
        }
        return result.elements();
    }


    private void addValues(Vector<IxbElement> result, Object refList, String currentTagName) throws WTException
    {
        if(refList == null)
        {
            return;
        }
        // Objects found are swapped for their holders through the shared subObjectMap.
        Map rootSubObjectMap = getRootSubObjectMap();
        if(refList instanceof List)
        {
            List list = (List) refList;
            if(list != null)
            {
                Iterator itr = list.iterator();
                while(itr.hasNext())
                {
                    Object xmlElement = itr.next();
                    Object refObject = JAXBUtil.getRefObject(schemaType, xmlElement);
                    refObject = getMappedObject(rootSubObjectMap, refObject);
                    // Each referenced object is wrapped as a child element of this one, inheriting
                    // its type value.
                    IxbJaxbElement jaxbElm = new IxbJaxbElement(schemaType, currentTagName, refObject);
                    jaxbElm.setContextObject(contextObject);
                    jaxbElm.parent = this;
                    if(typeValue != null)
                    {
                        jaxbElm.typeValue = this.typeValue;
                    }
                    result.add(jaxbElm);
                }
            }
        }
        else
        {
            Object refObject = JAXBUtil.getRefObject(schemaType, refList);
            refObject = getMappedObject(rootSubObjectMap, refObject);
            IxbJaxbElement jaxbElm = new IxbJaxbElement(schemaType, currentTagName, refObject);
            jaxbElm.setContextObject(contextObject);
            jaxbElm.parent = this;
            if(typeValue != null)
            {
                jaxbElm.typeValue = this.typeValue;
            }
            result.add(jaxbElm);
        }
    }


    private Object getMappedObject(Map<Object, Object> rootSubObjectMap, Object refObject) throws WTException
    {
        if(refObject != null)
        {
            // The object itself is looked up first, then its id.
            if(rootSubObjectMap.get(refObject) != null)
            {
                refObject = rootSubObjectMap.get(refObject);
            }
            else
            {
                String id = JAXBUtil.getId(schemaType, refObject, this, "", false);
                if(rootSubObjectMap.get(id) != null)
                {
                    refObject = rootSubObjectMap.get(id);
                }
            }
        }
        return refObject;
    }


    public Enumeration getElements(String tagName) throws WTException
    {
        String tagNameWithParentDir = getFullTagName();
        // The type value is appended to the path, so A.B with type T becomes A.B.T.
        if(this.typeValue != null)
        {
            tagNameWithParentDir = tagNameWithParentDir + "." + this.typeValue;
        }
        String tagValue = Mapping.getMappedElementValue(schemaType, tagNameWithParentDir, tagName);
        if(tagValue == null)
        {
            // Search children based on the relative xpath
            int index = tagName.indexOf("/");
            // An unmapped relative path x/y finds child x first and then asks it for y; if x is
            // missing, the search continues here with the full name.
            if(index > -1)
            {
                IxbElement parent = this;
                List list = JAXBUtil.split(tagName, JAXBUtil.ELEMENT_SEPERATOR_PATTERN);
                // Find parent first.
                while(list.size() > 1)
                {
                    String childTagName = (String) list.remove(0);
                    parent = parent.getElement(childTagName);
                    if(parent == null)
                    {
                        // Stop search..
                        break;
                    }
                }
                if(parent != null)
                {
                    // Use the left one as tag name.
                    String childTagName = (String) list.get(0);
                    return parent.getElements(childTagName);
                }
            }
        }

        Vector result = new Vector();
        Map rootChildrenMap = getRootChildrenMap();
        Map rootVirtualRootChildrenMap = getRootVirtualRootChildrenMap();
        String localName = tagQName.getLocalPart();
        String addAsDirectChild = Mapping.getAddCurrentElementToParentByType(schemaType, tagNameWithParentDir, tagName);
        // Without a direct add-to-parent type, value reference targets naming this tag contribute
        // their objects.
        if(addAsDirectChild == null)
        {
            Set<String> values = Mapping.getAllAddToParentAttributesForElement(schemaType, getFullTagName(), tagName);
            for(String addToParentValue : values)
            {
                try
                {
                    String[] referencesValue = Mapping.getAddCurrentElmentToParentByFromValueReference(schemaType, addToParentValue);
                    for(String refenreValue : referencesValue)
                    {
                        addValues(result, getValueFromJAXBImpl(tagName, refenreValue, true), tagName);
                    }
                }
                catch(Exception e)
                {
                    throw new WTException(e);
                }
            }
        }
        getElementsImpl(tagName, tagNameWithParentDir, tagValue, result, rootVirtualRootChildrenMap, rootChildrenMap, localName);
        //Handle element added to multiple elements.
        if(foreignMap != null && !foreignMap.isEmpty())
        {
            List list = foreignMap.get(tagName);
            if(list != null)
            {
                // Foreign elements are returned when nothing else matched.
                if(result.isEmpty())
                {
                    result.addAll(list);
                }
                else if(list != null && !list.isEmpty())
                {
                    // Otherwise the values of a foreign element with the same id are copied into
                    // the matching result's caches.
                    Iterator itr = result.iterator();
                    while(itr.hasNext())
                    {
                        IxbElement elm = (IxbElement) itr.next();
                        if(elm instanceof IxbJaxbElement)
                        {
                            IxbJaxbElement jaxbElement = (IxbJaxbElement) elm;
                            String elementLocalName = jaxbElement.tagQName.getLocalPart();
                            String elementValue = jaxbElement.getAttribute(JAXBConverter.getIDTagName(schemaType, elementLocalName));
                            //!!!make it unique
                            IxbElement list_elm = elementValue == null ? null : getElementById(list, elementValue, JAXBConverter.getIDTagName(schemaType, elementLocalName));
                            if(list_elm != null)
                            {
                                Enumeration elms = list_elm.getElements();
                                while(elms.hasMoreElements())
                                {
                                    IxbElement item = (IxbElement) elms.nextElement();
                                    jaxbElement.valueMap.put(item.getTag(), item.getValue());
                                    jaxbElement.elementValueMap.put(item.getTag(), item.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Results are merged when the tag allows multiple instances.
        return getUniqueElements(tagName, tagNameWithParentDir, result);
    }


    private Enumeration getUniqueElements(String tagName, String tagNameWithPrefix, Vector<IxbElement> result) throws WTException
    {
        ElementType elementType = Mapping.getElementType(schemaType, tagNameWithPrefix, tagName);
        // Multi-instance elements sharing the value named by the multi-valued identifier, such as
        // Part/number, are merged into one element of a scratch document.
        if(elementType != null && elementType.isMultipleInstances())
        {
            Map map = new HashMap();
            Object currentValue = null;
            Object currentKey = null;
            IxbDomDocument doc = new IxbDomDocument();
            doc.initialize();
            IxbElement root = doc.createRootElement(tagNameWithPrefix);
            Enumeration en = result.elements();
            while(en.hasMoreElements())
            {
                IxbJaxbElement element = (IxbJaxbElement) en.nextElement();
                ElementType type = Mapping.getElementType(schemaType, tagNameWithPrefix, tagName);
                String key = Mapping.getMappedElementTypeAttribute(type);
                String uniqueKey = type.getMultiValuedIdentifier();
                String[] values = uniqueKey.split("/");
                IxbElement target = element.getElement(values[0]);
                String uniqueValue = target.getValue(values[1]);
                boolean existingElement = false;
                IxbElement findElement = (IxbElement) map.get(uniqueValue);
                if(findElement == null)
                {
                    findElement = root.addElement(tagName);
                    existingElement = false;
                }
                else
                {
                    existingElement = true;
                }
                findElement.addValue(key, element.getValue(key));
                setCurrentElements(existingElement, type, element, findElement);
                map.put(uniqueValue, findElement);
            }
            // The merged elements come out in hash map order.
            return Collections.enumeration(map.values());
        }
        else
        {
            return (Enumeration) result.elements();
        }
    }


    private void setCurrentElements(boolean isExistingElement, ElementType type, IxbElement source, IxbElement target) throws WTException
    {
        for(AttributeType attributetype : type.getAttribute())
        {
            // Multi-valued attributes are appended; for an already existing target the method
            // returns after the first one.
            if(attributetype.isMultiValued())
            {
                target.addValue(attributetype.getName(), source.getValue(attributetype.getName()));
                if(isExistingElement)
                {
                    return;
                }
            }
            else
            {
                if(!Mapping.getMappedElementTypeAttribute(type).equals(attributetype.getName()))
                {
                    // Single-valued attributes other than the type attribute are copied only into
                    // new targets.
                    if(!isExistingElement)
                    {
                        target.addValue(attributetype.getName(), source.getValue(attributetype.getName()));
                    }
                }
            }
        }
        for(ElementType elementType : type.getElement())
        {
            IxbElement targetElement = target.addElement(elementType.getName());
            // Sub element types are merged recursively.
            setCurrentElements(false, elementType, source.getElement(elementType.getName()), targetElement);
        }
    }


    private void getElementsImpl(String tagName, String tagNameWithParentDir, String tagValue, Vector<IxbElement> result, Map<String, Map<String, List<Object>>> rootVirtualRootChildrenMap, Map<String, Map<String, List<Object>>> rootChildrenMap, String localName) throws WTException
    {
        if(tagValue != null)
        {
            {
                // The mapping file has to contain the types to add the current element to.
                String[] addToParents =  Mapping.getAllAddCurrentElementToParentByType(schemaType, tagNameWithParentDir, tagName);
                // A mapped tag with no add-to-parent types yields nothing.
                if(addToParents == null)
                {
                    return;
                }
                for(String added : addToParents)
                {
                    // Describe element targets read the described objects under this object's id
                    // plus Hard, or under the parent tag when a path is mapped.
                    if(JAXBUtil.isValidDescribeElement(schemaType, added))
                    {
                        String parentTag = Mapping.getMappedTagName(schemaType, tagNameWithParentDir, tagName);
                        if(parentTag == null)
                        {
                            parentTag = tagName;
                        }
                        ValueReferenceType description = Mapping.getDescribeElementById(schemaType, added);
                        String name = description.getMappedName();
                        if(name.startsWith("/"))
                        {
                            name = name.substring("/".length());
                        }
                        String path = description.getPath();

                        Object source = rootObject;

                        String connectReference = description.getConnectReference();
                        if(connectReference != null)
                        {
                            try
                            {
                                Object connectedObject = null;
                                connectedObject = JAXBUtil.getObjectValue(schemaType, source, connectReference);
                                connectedObject = JAXBUtil.convertObjectFromList(connectedObject);
                                source = connectedObject;
                            }
                            catch(Exception e)
                            {
                                throw new WTException(e);
                            }
                        }
                        String id = JAXBUtil.getId(schemaType, source, this, localName, false);
                        if(path == null)
                        {
                            List list = JAXBUtil.getElementListFromMapForRead(rootVirtualRootChildrenMap, rootChildrenMap, name, JAXBUtil.buildKey(id, "Hard"), contextObject);
                            addValues(result, list, tagName);
                        }
                        else
                        {
                            List list = JAXBUtil.getElementListFromMapForRead(rootVirtualRootChildrenMap, rootChildrenMap, name, JAXBUtil.buildKey(id, parentTag), contextObject);
                            // Get all values for the path.
                            Iterator itr = list.iterator();
                            while(itr.hasNext())
                            {
                                Object parentObject = itr.next();
                                try
                                {
                                    // Each described object is read at the path, and each value
                                    // found becomes a child element; failures are printed and
                                    // skipped.
                                    Object object = JAXBUtil.getObjectValue(schemaType, parentObject, path);
                                    //!!!object may be null
                                    if(object instanceof List)
                                    {
                                        List xmlObjectList = (List) object;
                                        Iterator<Object> itr1 = xmlObjectList.iterator();
                                        while(itr1.hasNext())
                                        {
                                            Object xmlElement = itr1.next();
                                            Object refObject = JAXBUtil.getRefObject(schemaType, xmlElement);

                                            IxbJaxbElement jaxbElm = new IxbJaxbElement(schemaType, tagName, refObject);
                                            jaxbElm.setContextObject(contextObject);
                                            jaxbElm.parent = this;
                                            result.add(jaxbElm);
                                        }
                                    }
                                    else
                                    {
                                        Object refObject = JAXBUtil.getRefObject(schemaType, object);

                                        IxbJaxbElement jaxbElm = new IxbJaxbElement(schemaType, tagName, refObject);
                                        jaxbElm.setContextObject(contextObject);
                                        jaxbElm.parent = this;
                                        result.add(jaxbElm);
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else
                    {
                        //!!!need fix to check if the element should add to by valueRef.
                        try
                        {
                            String parentTag = Mapping.getMappedTagName(schemaType, tagNameWithParentDir, tagName);
                            // Other targets read the value at the target, and filter by the mapped
                            // tag when one exists.
                            Object obj = getValueFromJAXBImpl(tagName, added, true);
                            if(parentTag != null)
                            {
                                getElementImpls(tagName, tagNameWithParentDir, result, obj);
                            }
                            else
                            {
                                addValues(result, obj, tagName);
                            }
                        }
                        catch(Exception e)
                        {
                            throw new WTException(e);
                        }
                    }
                }
            }
        }
    }


    private void getElementImpls(String tagName, String tagNameWithParentDir, Vector<IxbElement> result, Object obj) throws Exception
    {

        String parentTag = Mapping.getMappedTagName(schemaType, tagNameWithParentDir, tagName);
        String tagAttribute = null;
        String tagAttributeValue = null;
        if(parentTag == null)
        {
            parentTag = tagName;
        }
        else
        {
            //The parentTag could contain some special logica... parentTag = "Type=MechanicalML"  - > get valueRef to obtain the list of element, then, based on property "Type" to find matched elements.
            int idx = parentTag.indexOf("=");
            // A mapped tag such as Type=MechanicalML keeps children whose Type equals
            // MechanicalML.
            if(idx > 0)
            {
                tagAttributeValue = parentTag.substring(idx + "=".length());
                tagAttribute = parentTag.substring(0, idx);
                parentTag = tagAttributeValue;
            }
        }
        if(obj instanceof List)
        {
            List list = (List) obj;
            Iterator itr = list.iterator();
            while(itr.hasNext())
            {
                Object child = itr.next();
                if(tagAttribute != null && tagAttribute.trim().length() > 0)
                {
                    String value = null;
                    Object aValue = JAXBUtil.getAttributeValue(schemaType, tagAttribute, this, child);
                    if(aValue != null)
                    {
                        value = aValue.toString();
                    }
                    if(value != null && value.equals(tagAttributeValue))
                    {
                        //Add element if the value equals the mapping value.
                        addValues(result, child, tagName);
                    }
                }
                else
                {
                    QName qName = JAXBUtil.getXmlTagName(child);
                    String localName = qName.getLocalPart();
                    String id = JAXBUtil.getId(schemaType, child, this, localName, false);
                    // Without a value filter, children whose id starts with the mapped tag are
                    // kept.
                    if(id.startsWith(parentTag))
                    {
                        addValues(result, child, tagName);
                    }
                }
            }
        }
    }


    private String getFullTagName() throws WTException
    {
        // Joins the ancestor path and this tag, such as A.B.C, or gives the tag alone for a root
        // element.
        String rootParentTagName = getRootParentTagName();
        String fullName;
        if(rootParentTagName == null)
        {
            fullName = tagName;
        }
        else
        {
            fullName = JAXBUtil.concatString(rootParentTagName, ".", tagName);
        }
        return fullName;
    }


    public Enumeration getElementsAndComments() throws WTException
    {
        // Same as getElements, since no comments are kept.
        return getElements();
    }


    public Integer getIntValue(String key) throws WTException
    {
        Object value = valueMap.get(key);
        if(value == null)
        {
            value = getValueFromJAXB(key);
            if(value != null)
            {
                valueMap.put(key, value);
                // The cached or read text must parse as an integer.
                return new Integer(value.toString());
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new Integer(value.toString());
        }
    }


    public Iterator getKeys() throws WTException
    {
        // Keys are the mapped attribute names, not the stored values.
        Collection keys = Mapping.getAllMappedAttributeValue(schemaType, getRootParentTagName(), tagName, typeValue);
        return keys.iterator();
    }


    public Long getLongValue(String key) throws WTException
    {
        Object value = valueMap.get(key);
        if(value == null)
        {
            value = getValueFromJAXB(key);
            if(value != null)
            {
                valueMap.put(key, value);
                // The cached or read text must parse as a long.
                return new Long(value.toString());
            }
            else
            {
                return null;
            }
        }
        else
        {
            return new Long(value.toString());
        }
    }


    public IxbElement getParent() throws WTException
    {
        return parent;
    }


    public String getTag() throws WTException
    {
        return tagName;
    }


    public String getValue() throws WTException
    {
        // Only elements made from a string value can answer.
        if(rootObject instanceof String)
        {
            return (String) rootObject;
        }
        else
        {
            throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.impl.jaxb.jaxbResource", "METHOD_SHOULD_NOT_BE_CALLED", null));
        }
    }


    public String getValue(String key) throws WTException
    {
        // The stored object's text, or null.
        Object value = getStoredObject(key);
        return value == null ? null : value.toString();
    }


    public Object getStoredObject(String key) throws WTException
    {
        Object value = valueMap.get(key);
        if(value == null)
        {
          // Foreign elements are searched by their first element; a key such as F/x for a foreign
          // tag F is read as x.
          if(!foreignMap.isEmpty())
          {
              Iterator it = foreignMap.entrySet().iterator();
              while(it.hasNext())
              {
                  Map.Entry entry = (Map.Entry) it.next();
                  List list = (List) entry.getValue();
                  if(list != null && list.size() > 0)
                  {
                      IxbElement firstElm = (IxbElement) list.get(0);
                      if(firstElm != null)
                      {
                          String aKey = key;
                          if(aKey.startsWith(JAXBUtil.concatString(firstElm.getTag(), "/")))
                          {
                              aKey = aKey.substring(firstElm.getTag().length() + "/".length());
                          }
                          value = firstElm.getValue(aKey);
                          if(value != null)
                          {
                              valueMap.put(key, value);
                              return value;
                          }
                      }
                  }
              }
          }
            // Finally the value is read from JAXB and cached.
            value = getValueFromJAXB(key);
            if(value != null)
            {
                // Cache.
                valueMap.put(key, value);
                return value;
            }
            return null;
        }
        return value;
    }


    public Enumeration getValues(String key) throws WTException
    {
        Vector elements = new Vector();
        String parentTagName = getRootParentTagName();
        if(Mapping.isMultiple(schemaType, parentTagName, tagName, key, typeValue))
        {
            // Multiple attributes read every matching value from the children map.
            Object values = getValueFromChildrenMap(rootObject, key, true);

            if(values instanceof List)
            {
                List valueList = (List) values;
                elements.addAll(valueList);
            }
            else
            {
                elements.add(values);
            }
        }
        else
        {
            Object value = null;
            // Single attributes give one value or none.
            if((value = getValueFromJAXB(key)) != null)
            {
                elements.add(value);
            }
        }
        return elements.elements();
    }


    public boolean isCDATASectionElement() throws WTException
    {
        return false;
    }


    public boolean isCommentElement() throws WTException
    {
        return false;
    }


    public boolean isTextElement() throws WTException
    {
        return false;
    }


    public void removeChildElement(IxbElement element) throws WTException
    {
        // Only JAXB elements can be removed.
        if(element == null || !(element instanceof IxbJaxbElement))
        {
            // Nothing to remove.
        }
        else
        {
            Map rootChildrenMap = getRootChildrenMap();
            Map rootVirtualRootChildrenMap = getRootVirtualRootChildrenMap();

            IxbJaxbElement jaxbElm = (IxbJaxbElement) element;
            Object xmlElement = jaxbElm.getRootObject();

            String id = null;
            String localName = tagQName.getLocalPart();
            // Get mapping tagValue
            String tagNameWithParentDir = getFullTagName();
            String childTagName = jaxbElm.getTag();
            String tagValue = Mapping.getMappedElementValue(schemaType, tagNameWithParentDir, childTagName);
            String addCurrentElementToParentByType = Mapping.getAddCurrentElementToParentByType(schemaType, tagNameWithParentDir, childTagName);
            String parentTag = Mapping.getMappedTagName(schemaType, tagNameWithParentDir, childTagName);
            if(parentTag == null)
            {
                parentTag = childTagName;
            }

            if(tagValue != null)
            {
                // Describe element targets remove the child's object from the lists found at the
                // path.
                if(JAXBUtil.isValidDescribeElement(schemaType, addCurrentElementToParentByType))
                {
                    ValueReferenceType description = Mapping.getDescribeElementById(schemaType, addCurrentElementToParentByType);
                    String name = description.getMappedName();
                    if(name.startsWith("/"))
                    {
                        name = name.substring("/".length());
                    }
                    String path = description.getPath();

                    Object source = rootObject;

                    String connectReference = description.getConnectReference();
                    if(connectReference != null)
                    {
                        try
                        {
                            Object connectedObject = null;
                            connectedObject = JAXBUtil.getObjectValue(schemaType, source, connectReference);
                            connectedObject = JAXBUtil.convertObjectFromList(connectedObject);
                            source = connectedObject;
                        }
                        catch(Exception e)
                        {
                            throw new WTException(e);
                        }
                    }
                    id = JAXBUtil.getId(schemaType, source, this, localName, false);
                    List list = JAXBUtil.getElementListFromMapForRead(rootVirtualRootChildrenMap, rootChildrenMap, name, JAXBUtil.buildKey(id, parentTag), contextObject);

                    // Get all values for the path.
                    Iterator itr = list.iterator();
                    while(itr.hasNext())
                    {
                        Object parentObject = itr.next();
                        try
                        {
                            Object object = JAXBUtil.getObjectValue(schemaType, parentObject, path);

                            if(object instanceof List)
                            {
                                List xmlObjectList = (List) object;
                                if(xmlObjectList.contains(xmlElement))
                                {
                                    xmlObjectList.remove(xmlElement);
                                }
                            }
                        }
                        catch(Exception e)
                        {

                        }
                    }
                }
                else if(JAXBUtil.isValidSpecialElement(schemaType, addCurrentElementToParentByType))
                {

                    //Remove by custom reference value
                    try
                    {
                        // Special value references walk the chain and remove the object from the
                        // first list it appears in before a level without a reference type.
                        ValueReferenceType valueReference = Mapping.getValueReferenceTypeByName(schemaType, addCurrentElementToParentByType);
                        String valueRef = valueReference.getAttributeName();
                        List<SubValueReferenceType> subReferences = valueReference.getSubValueReference();
                        Object objectToEdit = rootObject;
                        for(int i = 0; i < subReferences.size(); i++)
                        {
                            //!!!need to put the valueRef from the each object value, please note that subReferences does not contain the most item value (which is in the current element)
                            Object refObject = JAXBUtil.getObjectValue(schemaType, objectToEdit, valueRef);
                            SubValueReferenceType subValue = subReferences.get(i);
                            if( i < subReferences.size() - 1)
                            {
                                SubValueReferenceType nextSubValue = subReferences.get(i+1);
                                if(nextSubValue.getRefType() == null)
                                {
                                    //"refType" is a property which indicates the next valueRefernce is a further refeernce, if it's null, and "refObject" is a list,
                                    //we will check if the element to remove is in "refObject", if true, remove it and return. FOR NOW - OTHER CASE USUALLY IN SUB-LAYER
                                    if(refObject instanceof List)
                                    {
                                        List list = (List) refObject;
                                        if(list.contains(xmlElement))
                                        {
                                            list.remove(xmlElement);
                                            return;
                                        }
                                    }
                                }
                            }
                            objectToEdit = refObject;
                            valueRef = subValue.getAttributeName();
                        }
                    }
                    catch(Exception e)
                    {
                        throw new WTException(e);
                    }
                }
                else if(tagValue.startsWith("/"))
                {
                    // No valueRef.
                    id = JAXBUtil.getId(schemaType, rootObject, this, tagName, false);
                    // A mapped value starting with / removes the object from the filed list, then
                    // from the value read for the tag.
                    List list = JAXBUtil.getElementListFromMapForRead(rootVirtualRootChildrenMap, rootChildrenMap, tagValue.substring("/".length()), JAXBUtil.buildKey(id, parentTag), contextObject);
                    Iterator itr = list.iterator();
                    boolean deleted = false;
                    while(itr.hasNext())
                    {
                        try
                        {
                            Object object = itr.next();
                            if(object instanceof List)
                            {
                                List xmlObjectList = (List) object;
                                if(xmlObjectList.contains(xmlElement))
                                {
                                    xmlObjectList.remove(xmlElement);
                                    deleted = true;
                                    break;
                                }
                            }
                            else
                            {
                                if(object.equals(xmlElement))
                                {
                                    list.remove(object);
                                    deleted = true;
                                    break;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            throw new WTException(e);
                        }
                    }
                    if(deleted)
                    {
                        Object value = getValueFromJAXB(childTagName, true, true);
                        List set = null;
                        if(value instanceof List)
                        {
                            set = (List) value;
                        }
                        if(set != null)
                        {
                            if(set.contains(xmlElement))
                            {
                                set.remove(xmlElement);
                            }
							else
							{
								Iterator it = set.iterator();
                            	while(it.hasNext())
                                {
                                    Object obj = it.next();
                                    if (JAXBUtil.getRefObject(schemaType, obj) == xmlElement)
                                    {
										it.remove();
									}
								}
							}
                        }
                    }

                }
                else
                {
                    // Otherwise the referenced object is removed from the value read for the tag.
                    Object value = getValueFromJAXB(childTagName, true, true);
                    List set = null;
                    if(value instanceof List)
                    {
                        set = (List) value;
                    }
                    if(set != null)
                    {
                        Object obj = JAXBUtil.getRefObject(schemaType, xmlElement);
                        if(set.contains(obj))
                        {
                            set.remove(obj);
                        }
                    }
                }
            }
            else
            {

                // Unmapped children are removed from the entry under this object's id and the
                // child's XML name; an emptied list is removed.
                id = JAXBUtil.getId(schemaType, rootObject, this, tagName, false);
                Map childMap = (Map) rootChildrenMap.get(id);
                if(childMap != null)
                {
                    String type = jaxbElm.tagQName.getLocalPart();
                    List list = (List) childMap.get(type);
                    list.remove(xmlElement);
                    if(list.isEmpty())
                    {
                        childMap.remove(type);
                    }
                }
            }
        }
    }


    public IxbElement setValue(String key, String value) throws WTException
    {
        // Same routing as addValue.
        setAttributeByJAXB(key, value);
        return this;
    }


    public String store(String encoding) throws WTException
    {
        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The argument is passed on as the schema location, and the text is decoded as UTF-8
            // to match the encoding writeToXML writes.
            store(outputStream, encoding);
            return outputStream.toString("UTF-8");
        }
        catch(Exception e)
        {
            throw new WTException(e);
        }
    }


	private void writeToXML(Writer out, String schemaLocation) throws JAXBException, IllegalArgumentException, IllegalAccessException, 
	InvocationTargetException, TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError, DOMException, WTException, IOException, XMLStreamException, Exception {
		JAXBContext jc = Multiformat.getJAXBContext(schemaType);
		Marshaller marshaller = jc.createMarshaller();
		// Output is formatted as a fragment so the transformer below writes the XML declaration.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, new Boolean(true));
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

		// The schema location is set only when a single element is written.
		if (!multiple) {
			marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schemaLocation);
		}
		if (needSchemaCheck) {
			try {
				// A schema that cannot be loaded is ignored, and marshalling runs without
				// validation.
				marshaller.setSchema(getSchema(schemaType));
			} catch (SAXException e) {
			}
		}

		DocumentBuilder docBuilder = createDocumentBuilder(schemaType, needSchemaCheck);
		Document output = docBuilder.newDocument();
		// Marshals into a new DOM document so nil handling can run before serialising.
		JAXBUtil.realMarshall(schemaType, marshaller, output, this.storeAsJaxbObject());
		
		if(Multiformat.isRemoveNilByType(schemaType)){
			JAXBUtil.normalize(output, output, schemaType);
		}
		
		DOMSource source = new DOMSource(output);
		StreamResult result = new StreamResult(out);
		// The DOM is serialised as indented UTF-8 XML 1.0.
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
		xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
		xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		xformer.transform(source, result);
	}

	
	public static URL getSchemaURL(String schemaType) throws WTException {
		String schemaName = Multiformat.getSchemaByType(schemaType);
		// The schema is found on this class's class loader; an unmapped type gives null.
		if (schemaName != null)
			return IxbJaxbElement.class.getClassLoader().getResource(schemaName);
		return null;
	}


	public static Schema getSchema(String schemaType) throws SAXException, WTException {
		String schemaName = Multiformat.getSchemaByType(schemaType);
		// The shared map is locked, so each schema name is parsed once across threads; an unmapped
		// type gives null.
		synchronized (schemaMap) {
			Schema s = schemaMap.get(schemaName);
			if (s == null && schemaName != null) {
				SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
				s = schemaFactory.newSchema(IxbJaxbElement.class.getClassLoader().getResource(schemaName));
				schemaMap.put(schemaName, s);
			}
			return s;
		}
	}


	@Override
	public void store(OutputStream out, String schemaLocation) throws WTException {
		PrintWriter writer = null;
		try {
			// Closing the writer flushes it and also closes the given stream.
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
			writeToXML(writer, schemaLocation);
		} catch (Exception e) {
			throw new WTException(e);
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}


	@Override
	public File store(File xmlFile, String schemaLocation) throws WTException {
		FileOutputStream out = null;
		try {
			// The file is opened here and closed after writing.
			out = new FileOutputStream(xmlFile);
			store(out, schemaLocation);
		} catch (FileNotFoundException e) {
			throw new WTException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return xmlFile;
	}


	public Object storeAsJaxbObject() throws WTException {
		List<String> list = Mapping.getRootTagRequireAttributes(schemaType);
		String rootTagName = Mapping.getRootTagName(schemaType);
		boolean remove = Multiformat.isRemoveNilByType(schemaType);
		// A new document root is created and filled with the root's required attributes.
		IxbJaxbElement output = new IxbJaxbElement(schemaType, rootTagName);
		output.setContextObject(contextObject);
		Object rootElement = output.getRootObject();
		try {
			if (list != null && !list.isEmpty()) {
				for (String s : list) {
					String[] kv = JAXBUtil.getKeyAndValue(s, "", rootTagName);
					JAXBUtil.setObjectValue(schemaType, rootElement, rootTagName, kv[0], kv[1]);
				}
			}
			List<Object> childList = new ArrayList<Object>();
			if (multiple) {
				// With nil removal, objects that must be marshalled first are moved out of
				// childrenMap to the front, so the loop below does not add them twice.
				if (remove && !childrenMap.isEmpty()) {
					for (Iterator<Map<String, List<Object>>> ite = childrenMap.values().iterator(); ite.hasNext();) {
						for (Iterator<List<Object>> ite1 = ite.next().values().iterator(); ite1.hasNext();) {
							for (Iterator<Object> ite2 = ite1.next().iterator(); ite2.hasNext();) {
								Object o = ite2.next();
								if (JAXBConverter.needMarshallFirst(schemaType, o)) {
									childList.add(o);
									ite2.remove();
								}
							}
						}
					}
				}
				// Order: objects first, this root, children, childrenMap contents, then reusable
				// entries from the context.
				childList.add(this.rootObject);
				if (!children.isEmpty()) {
					for (Map.Entry<String, Object> me : children.entrySet()) {
						Object o = me.getValue();
						if (o instanceof List) {
							for (Object t : (List<Object>) o) {
								childList.add(t);
							}
						} else {
							childList.add(o);
						}
					}
				}
				if (!childrenMap.isEmpty()) {
					for (Map.Entry<String, Map<String, List<Object>>> me : childrenMap.entrySet()) {
						for (List<Object> set : me.getValue().values()) {
							for (Object o : set) {
								if (o instanceof List) {
									childList.addAll((List<Object>) o);
								} else {
									childList.add(o);
								}
							}
						}
					}
				}
				Map<String, Map<String, List<Object>>> reusables = JAXBUtil.getReusableEntries(getContextObject());
				for (Iterator<Map.Entry<String, Map<String, List<Object>>>> ite = reusables.entrySet().iterator(); ite.hasNext();) {
					Map.Entry<String, Map<String, List<Object>>> me = ite.next();
					for (Object o : me.getValue().values()) {
						if (o instanceof List) {
							childList.addAll((List<Object>) o);
						} else {
							childList.add(o);
						}
					}
				}
			} else {
				// A single element writes its root plus the objects filed under its id plus Hard
				// in both maps.
				childList.add(this.rootObject);
				String id = JAXBUtil.buildKey(JAXBUtil.getId(schemaType, this.rootObject, contextObject, tagQName.getLocalPart(), false), "Hard");
				
				if (!virtualRootChildrenMap.isEmpty()) {
					Map<String, List<Object>> set = virtualRootChildrenMap.get(id);
					if (set != null && !set.isEmpty()) {
						for (Map.Entry<String, List<Object>> mEntry : set.entrySet()) {
							childList.addAll(mEntry.getValue());
						}
					}
				}
				if (!childrenMap.isEmpty()) {
					Map<String, List<Object>> set = childrenMap.get(id);
					if (set != null && !set.isEmpty()) {
						for (Map.Entry<String, List<Object>> mEntry : set.entrySet()) {
							childList.addAll(mEntry.getValue());
						}
					}
				}
			}
			for (Object o : childList) {
				QName qname = JAXBUtil.getXmlTagName(o);
				try {
					// Each object goes into the document root under its XML name; if that fails,
					// the name of each superclass is tried until one succeeds or Object is
					// reached.
					JAXBUtil.setObjectValue(schemaType, rootElement, rootTagName, qname.getLocalPart(), o);
				} catch (Exception e) {
					// retry with the tag name of the nearest annotated superclass
					boolean stop = false;
					Class<?> parentClz = o.getClass();
					while (!stop && parentClz.getSuperclass() != Object.class) {
						parentClz = parentClz.getSuperclass();
						try {
							QName realQName = JAXBUtil.getXmlTagName(parentClz, false);
							if (realQName != null) {
								JAXBUtil.setObjectValue(schemaType, rootElement, rootTagName, realQName.getLocalPart(), o, true, qname.getLocalPart());
							}
							stop = true;
						} catch (Exception e0) {
						}
					}
				}
			}
		} catch (Exception e) {
			throw new WTException(e);
		}
		return rootElement;
	}


	public Object getRootObject() {
		return this.rootObject;
	}


	public QName getTagQName() {
		return this.tagQName;
	}


	public void setNeedSchemaCheck(boolean isSchemaCheckNeeded) {
		this.needSchemaCheck = isSchemaCheckNeeded;
	}


	/**
	 * The live map, not a copy.
	 */
	public Map<String, Object> getChildren() {
		return children;
	}


	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}


	public boolean isNeedSchemaCheck() {
		return needSchemaCheck;
	}


	public Map<String, List<IxbElement>> getForeignMap() {
		return foreignMap;
	}


	public boolean isMultiple() {
		return this.multiple;
	}


	public Map<String, Map<String, List<IxbElement>>> getSubForeignMap() {
		return subForeignMap;
	}


	/**
	 * Replaces the map shared through getRootVirtualRootChildrenMap.
	 */
	public void setVirtualRootChildrenMap(Map<String, Map<String, List<Object>>> virtualRootChildrenMap) {
		this.virtualRootChildrenMap = virtualRootChildrenMap;
	}


	public Map<String, Map<String, List<Object>>> getVirtualRootChildrenMap() {
		return virtualRootChildrenMap;
	}


	public Map<String, Map<String, List<Object>>> getChildrenMap() {
		return childrenMap;
	}


	public Map<String, Object> getElementValueMap() {
		return elementValueMap;
	}


	public String getSchemaType() {
		return schemaType;
	}


	public Map<Object, Object> getParentMap() {
		return parentMap;
	}


	/**
	 * Replaces the map shared through getRootSubObjectMap.
	 */
	public void setSubObjectMap(Map<Object, Object> subObjectMap) {
		this.subObjectMap = subObjectMap;
	}


	public Map<Object, Object> getSubObjectMap() {
		return subObjectMap;
	}


	public Object getContextObject() {
		return contextObject;
	}


	/**
	 * Returns the given context; child elements are given it by their creators.
	 */
	public Object setContextObject(Object contextObject) {
		this.contextObject = contextObject;
		return contextObject;
	}


	public Map<String, List<Object>> getTempReusableObjects() {
		return tempReusableObjects;
	}


	public void clearChildrenMap() {
		// Empties the map shared by all elements below this one.
		childrenMap.clear();
	}


	private Boolean verifyIfSupportedCoreTagOrDescribedElement(String schemaType, String tagName, Object rootElement) throws WTException {
		// Mapping rules for the tag, such as Type=startsWith(A), must match the object when
		// present.
		List<String> mappedNames = Mapping.getMappedtagNameForMappedName(JAXBUtil.concatString("/", tagName), schemaType);
		boolean isSupportedCoreTag = JAXBUtil.isSupportedCoreTag(schemaType, tagName);
		boolean isDescribeTag = JAXBUtil.isDescribeTagName(schemaType, tagName);

		boolean hasMapping = false, mappingExist = false;
		if (mappedNames.size() > 0) {
			hasMapping = true;
			mappingExist = isMappedTagNameExistInObject(rootElement, mappedNames, JAXBUtil.concatString("/", tagName));
		}
		// TRUE for supported core tags that pass, FALSE for describe tags, and null otherwise.
		if (isSupportedCoreTag && (!hasMapping || mappingExist)) {
			return Boolean.TRUE;
		}
		if (isDescribeTag) {
			return Boolean.FALSE;
		}
		return null;
	}


	public String getTypeValue() {
		return typeValue;
	}


	private void handleElementWithTypeAttr(String typeAttribute, String firstAttribute, Object value, boolean isTypeAttribute, IxbJaxbElement ixbEle,
			boolean isRoot) throws WTException {
		// isRoot is the matched flag from setAttributeByJAXB, telling whether all type attributes
		// are present.
		if (isRoot) {
			if (typeAttribute.equals(firstAttribute)) {
				this.typeDecided = true;
				ElementType elementType = Mapping.getElementType(schemaType, getRootParentTagName(), tagName);
				// Reuse elements take their object from the element whose reference id is the
				// value.
				if (elementType.isReuse()) {
					List<String> mappedAttributes = Mapping.getAllMappedAttributeValueForFind(schemaType, getRootParentTagName(), tagName, typeValue);
					if (mappedAttributes != null && firstAttribute.equals(mappedAttributes.get(0))) {
						IxbJaxbElement parent = (IxbJaxbElement) getRootParent();
						if (parent == null) {
							parent = this;
						}
						IxbJaxbElement ref = JAXBUtil.findJaxbElemenByRefId(parent, value);
						try {
							String addTo = Mapping.getAddToElementAttribute(schemaType, getRootParentTagName(), tagName, firstAttribute, typeValue);
							this.rootObject = JAXBUtil.getObjectValue(schemaType, ref.getRootObject(), addTo);
						} catch (Exception e0) {
							logger.error(e0);
						}
					}
				} else { // Class Type
					// Other elements take the value as type, converting a ufid path to a class
					// name, then create and connect their object.
					this.typeValue = value.toString();
					if (typeAttribute.endsWith("/ufid")) {
						this.typeValue = getClassNameFromUfid(this.typeValue);
					}
					createRootObjectForCurrentElement(this.typeValue);
					setAttributeByJAXB(firstAttribute, value, isTypeAttribute, ixbEle);
				}
				for (Iterator<Map.Entry<String, Object>> it = valueMap.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Object> entry = it.next();
					String key = entry.getKey();
					if (!key.equals(firstAttribute)) {
						Object vObj = entry.getValue();
						// All values collected while waiting are replayed: nested elements get
						// decided types and objects, list values are replayed one by one, and only
						// the first skips sibling splitting.
						if (vObj instanceof IxbElement) {
							IxbJaxbElement subValue = (IxbJaxbElement) vObj;
							subValue.typeDecided = true;
							if (subValue.rootObject == null) {
								subValue.createRootObjectForCurrentElement(typeValue);
							}
							for (Iterator<Map.Entry<String, Object>> it0 = ((IxbJaxbElement) vObj).valueMap.entrySet().iterator(); it0.hasNext();) {
								Map.Entry<String, Object> entry0 = it0.next();
								subValue.setAttributeByJAXB(entry0.getKey(), entry0.getValue(), isTypeAttribute, ixbEle);
							}
						} else if (vObj instanceof List) {
							List<Object> vlist = new ArrayList<Object>((List<Object>) vObj);
							boolean isFirst = true;
							Iterator<Object> vIt = vlist.iterator();
							while (vIt.hasNext()) {
								Object objSubValue = vIt.next();
								if (isFirst) {
									setAttributeByJAXB(key, objSubValue.toString(), isTypeAttribute, ixbEle, false, isFirst);
									isFirst = false;
								} else {
									setAttributeByJAXB(key, objSubValue.toString(), isTypeAttribute, ixbEle, false, isFirst);
								}
							}
						} else {
							setAttributeByJAXB(key, vObj, isTypeAttribute, ixbEle);
						}
					}
				}
			} else {
				// When another attribute arrived first, the type attribute's stored value drives
				// the handling.
				handleElementWithTypeAttr(typeAttribute, typeAttribute, valueMap.get(typeAttribute), isTypeAttribute, ixbEle, isRoot);
			}
		} else {
			ElementType et = Mapping.getElementType(schemaType, getRootParentTagName(), tagName);
			// Pending elements whose type has attributes register in the parent's valueMap under
			// their tag, which is how checktypeExist resolves paths like Sub/Kind.
			if (et != null && et.getAttribute().size() > 0 && !et.getAttribute().contains(firstAttribute)) {
				if (parent != null) {
					parent.valueMap.put(tagName, this);
				}
			}
		}
	}
}
