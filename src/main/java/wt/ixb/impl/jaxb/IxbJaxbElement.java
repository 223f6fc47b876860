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

/**
 * An abstraction for Import/Export IxbElement with direct JAXB binding
 */
public class IxbJaxbElement implements IxbElement {

    private static final Logger logger = LogR.getLogger(IxbJaxbElement.class.getName());
    private static final String RESOURCE = "wt.ixb.impl.jaxb.jaxbResource";
    private static WTProperties properties;
    static {
        try {
            properties = WTProperties.getLocalProperties();
        } catch (IOException e) {
            throw new WTRuntimeException(e);
        }
    }

    /**
     * This reads properties, so it must stay below the static block that loads them; moved above
     * it, properties would still be null and class initialization would fail.
     */
    private static final boolean cacheSubObject = properties.getProperty("wt.ixb.import.jaxb.cacheSubObject", true);
    protected Map<String, List<Object>> tempReusableObjects = new HashMap<String, List<Object>>();

    // xml schemas
    private static final Map<String, Schema> schemaMap = new HashMap<String, Schema>();
    /**
     * Read for each new instance; defaults to false when the property is absent.
     */
    private boolean needSchemaCheck = properties.getProperty("wt.ixb.export.validateOnExport", false);
    // parsers
    private static final ThreadLocal<Map<String, DocumentBuilder>> parserMap =
            new ThreadLocal<Map<String, DocumentBuilder>>() {
                // DocumentBuilder is not thread-safe, so each thread gets its own map, created
                // empty on first use.
                @Override
                protected Map<String, DocumentBuilder> initialValue() {
                    return new HashMap<String, DocumentBuilder>();
                }
            };

    public static final String ROOT_PREFIX = "root";

    // key is name of a property need fill in
    private Map<String, Object> valueMap = new HashMap<String, Object>();
    private Map<String, Object> attributeMap = new HashMap<String, Object>();
    private Map<String, Object> elementValueMap = new HashMap<String, Object>();
    protected Object rootObject;
    private Map<String, List<IxbElement>> foreignMap = new HashMap<String, List<IxbElement>>();
    private Map<String, Map<String, List<IxbElement>>> subForeignMap =
            new HashMap<String, Map<String, List<IxbElement>>>();

    protected QName tagQName;
    protected String tagName;
    protected IxbJaxbElement parent;

    protected String schemaType;

    /**
     * A sorted map, so children are iterated in key order.
     */
    protected Map<String, Object> children = new TreeMap<String, Object>();
    // assistant map to remember parent, key being object
    protected Map<Object, Object> parentMap = new HashMap<Object, Object>();

    protected Map<String, Map<String, List<Object>>> virtualRootChildrenMap =
            new HashMap<String, Map<String, List<Object>>>();
    // track child objects, id -> tag -> List<JAXB object>
    protected Map<String, Map<String, List<Object>>> childrenMap = new HashMap<String, Map<String, List<Object>>>();

    private boolean multiple = true;

    // alias types of the tag names not yet resolved, values can be null
    protected Map<String, String> unResolvedTagNameMap = new HashMap<String, String>();

    // key is the attributePath, value is the value to set
    private Map<String, Object> resolvedValueMap = new HashMap<String, Object>();

    // maps a sub object, and its id, to the object it was found in
    protected Map<Object, Object> subObjectMap = new HashMap<Object, Object>();

    protected boolean init; // if init of this elements OK
    protected boolean needToFind = true;
    protected boolean needSetAttributes = true;

    private boolean typeDecided = false;

    private Object contextObject; // context handed to the STEP cache and to the unmarshaller

    private String typeValue;

    /**
     * @param schemaType the schema used
     * @param tagName the tag name
     */
    public IxbJaxbElement(String schemaType, String tagName) throws WTException {
        // The cast to Object selects the (String, String, Object) constructor, so tagName arrives
        // there as rootNode with a null tag name. Without the cast the call would be ambiguous
        // with the (Object, String, String) constructor.
        this(schemaType, null, (Object) tagName);
    }

    /**
     * constructor used for domain object construction
     * @throws WTException
     */
    public IxbJaxbElement(Object rootNode, String schemaType, String tagName) throws WTException {
        this(null, schemaType, null, tagName, rootNode);
    }

    public IxbJaxbElement(String schemaType, Object rootNode) throws WTException {
        // A null tag name makes the target constructor use the name mapped to the class of
        // rootNode.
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
        // Without a root node nothing is initialized: init stays false and tagQName stays null.
        if (null != rootNode) {
            this.rootObject = rootNode;
            this.tagQName = JAXBUtil.getXmlTagName(rootNode, false);
            // if the tagName parameter is not specified, use the name
            // mapped to the class of the rootNode
            if (null == tagName) {
                // With no tag name given, the name mapped to the class of rootNode is used.
                this.tagName = Mapping.getNameByJAXBClass(this.schemaType, null, rootNode.getClass());
            }
            // init() runs before init is set and before setTypeValue, which comes last.
            init();
            init = true;

            setTypeValue();
        }
    }

    /**
     * add elements based on TYPE in root element tag in meta
     * @throws WTException
     */
    private void addNecessaryElements() throws WTException {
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
                    // An "=" at position 0 is not treated as a separator, so such an entry is kept
                    // whole.
                    if (idx > 0) {
                        tagName_i = tagName_i.substring(0, idx);
                    }
                    AliasType alias = Mapping.getAliasTypeByName(schemaType, tagName_i);
                    if (alias != null && alias.getType() != null) {
                        // A null value marks the alias type as unresolved. The resolved name
                        // stored here later is the key used to pick an alias exception below.
                        unResolvedTagNameMap.put(alias.getType(), null);
                    }
                }

            }

            // check if all id path resolved, if not return DONOT add node now
            // wait till the last id resolved
            boolean hasUnResolved = hasUnresolvedTagNameVar();
            // Until every alias type has a resolved name, nothing is added and init stays false.
            // The tag attribute, the constant values and the pending resolvedValueMap entries are
            // all applied on a later call.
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
                if (idx > 0) {
                    tagName_i = requiredAttribute_i.substring(0, idx);
                    // For "Name=ABC" tagName_i is "Name" and op is "ABC". Without an "=", op stays
                    // null.
                    op = requiredAttribute_i.substring(idx + "=".length());
                }
                AliasType alias = Mapping.getAliasTypeByName(schemaType, tagName_i);
                if (alias != null) {
                    String aliasType = alias.getType();
                    if (aliasType != null) {
                        Map<String, AliasExceptionsType> exceptions =
                                Mapping.getAliasExceptionMapByName(schemaType, tagName_i);
                        if (exceptions != null) {
                            AliasExceptionsType exception =
                                    exceptions.get(unResolvedTagNameMap.get(aliasType));
                            if (exception != null) {
                                String fullPath = Mapping.computeFullPath(exception);
                                // The required attribute becomes "<full path of the
                                // exception>=<op>".
                                String newPath = JAXBUtil.concatString(fullPath, "=", op);
                                requiredAttributes.set(i, newPath);
                            } // if no exception defined for this exceptionType, do nothing
                        }
                    }
                }
            }

            setRequiredAttributes(this, requiredAttributes);
        }

        // add sub elements based on tag attribute settings as a child of this
        // element while not marked as 'describeElement' type mapping
        String attribute = Mapping.getMappedElementNameForTagAttribute(schemaType, rootTagName, tagName);
        if (null != attribute) {
            // This needs tagQName, which is set only when the element was built with a root node.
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
            // Types written as "startsWith(" patterns and elements whose parent is a describe
            // element get no value here.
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
                addValue(attr_i.getKey(), attr_i.getValue());
            }
        }
        init = true;

        // set the attribute values kept until the tag names were resolved
        if (!resolvedValueMap.isEmpty()) {
            // Removing through the iterator drops each pending value after it is applied, so a
            // later call never applies it again and no ConcurrentModificationException occurs.
            Iterator<Map.Entry<String, Object>> it = resolvedValueMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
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
        // A null or empty list is a no-op.
        if (null == requiredAttributes || requiredAttributes.isEmpty()) {
            return;
        }
        String schemaType = node.getSchemaType();
        Object rootObject = node.getRootObject();
        String tagName = node.getTag();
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
            // Index 0 holds the attribute path to set and index 1 the path of the value to
            // resolve.
            String[] tagAttrValuePair = JAXBUtil.getKeyAndValue(requiredAttrPath_i, tagName, tagName, node);
            String valuePath = tagAttrValuePair[1];
            Object value = JAXBUtil.resolveValue(valuePath, currentElement);
            // a path starting with "/" names a child element of the root,
            // which is created and added here
            if (valuePath.startsWith("/")) {
                // The leading "/" is stripped, so "/Foo" names a new "Foo" element.
                String tagName_i = valuePath.substring(slash.length());
                try {
                    IxbJaxbElement newElement = new IxbJaxbElement(schemaType, tagName_i);
                    newElement.setContextObject(contextObject);
                    Map<String, Map<String, List<Object>>> childrenMap = node.getRootChildrenMap();
                    JAXBUtil.setIdIfNeeded(schemaType, tagName_i, newElement);
                    List<Object> children =
                            JAXBUtil.getElementListFromMap(childrenMap, tagName_i, JAXBUtil.getId(schemaType,
                                    newElement.getRootObject(), node, newElement.getTagQName().getLocalPart(), true));
                    // The new object is registered in the root children map under its tag and id
                    // before it is set as the value.
                    children.add(newElement.getRootObject());
                    if (JAXBUtil.isValidSpecialElement(schemaType, tagAttrValuePair[0])) {
                        // The node is attached to this element only when it is a different element
                        // and not already this element's parent; attaching a parent to its own
                        // child would form a cycle.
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
                    // String values go through addAttribute; any other resolved object is set
                    // directly on the JAXB object.
                    if (value instanceof String) {
                        node.addAttribute(tagAttrValuePair[0], (String) value);
                    } else {
                        try {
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
        // unmarshallAll defaults to true.
        this(schemaType, (String) null, stream, forImport, true);
    }

    public IxbJaxbElement(String schemaType, InputStream stream, boolean forImport, boolean unmarshallAll)
            throws WTException {
        this(schemaType, (String) null, stream, forImport, unmarshallAll);
    }

    public IxbJaxbElement(String schemaType, String rootTagName, InputStream stream, boolean forImport,
            boolean unmarshallAll) throws WTException {
        // forImport is passed on as the validate flag. Each element built this way gets its own
        // empty id cache and no context object, so ids are not shared with other elements.
        this(schemaType, rootTagName, stream, forImport, unmarshallAll, new HashMap<String, Object>(), null);
    }

    /**
     * constructor which initializes this node from the direct JAXB object
     * @param rootNode the Object initializing this instance
     * @throws WTException
     */
    public IxbJaxbElement(String schemaType, Object rootNode, boolean forImport) throws WTException {
        this.schemaType = schemaType;
        if (forImport) {
            try {
                // contextObject is still null on this path, so the STEP cache fallbacks in
                // initForUnmarshallAll are all skipped.
                initForUnmarshallAll(schemaType, rootNode);
            } catch (Exception e) {
                throw new WTException(e);
            }
        }
    }

    // collects the objects of all describe and root mapped elements found
    // in the given object, then records the sub element objects
    private void initForUnmarshallAll(String schemaType, Object rootNode) throws WTException, JAXBException, Exception {
        // The list is copied so that appending the root mapped names does not change the list
        // returned by Mapping. Names already present are not added again, so each name is visited
        // at most once.
        List<String> names = new ArrayList<String>(Mapping.getAllDescribeElementNames(schemaType));
        for (String name : Mapping.getAllRootMappedElementNames(schemaType)) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        // Load factor 1.0 with capacity names.size() + 1 avoids a rehash while the set holds up to
        // that many entries. For example, 7 names give capacity 8, so 8 entries fit.
        Set<String> processed = new HashSet<String>(names.size() + 1, 1.0F);
        for (String name : names) {
            if (processed.contains(name)) {
                continue;
            }
            Object value = getObjectFromParent(schemaType, rootNode, name);
            if (value == null && contextObject != null) {
                value = Mapping.getSTEPCacheInstance(schemaType, contextObject).getCacheObjects(name);
            }
            if (value != null) {
                if (value instanceof List) {
                    List list = (List) value;
                    // An empty list is replaced by the cached list only when a context object
                    // exists; otherwise the loop below does nothing.
                    if (list.isEmpty() && contextObject != null) {
                        list = Mapping.getSTEPCacheInstance(schemaType, contextObject).getCacheObjects(name);
                    }
                    boolean first = true;
                    for (Object item : list) {
                        // cached entries may be given by their key
                        if (item instanceof String) {
                            item = Mapping.getSTEPCacheInstance(schemaType, contextObject).getFromCache((String) item);
                        }
                        // Only the first item is checked: if its tag name was already processed,
                        // the whole list is skipped. Later items are not checked.
                        if (first && isAlreadyProcessedObjectType(item, processed)) {
                            break;
                        }
                        initObjects(schemaType, item, processed);
                        first = false;
                    }
                    continue;
                }
                // A single, non-list value is handled by passing the whole rootNode to
                // initObjects, not the value itself.
                initObjects(schemaType, rootNode, processed);
            }
        }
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
                                // Unlike the list case above, the holder recorded here is the sub
                                // value itself, not an item of the parent value.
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
        // A JAXBElement is unwrapped so that the tag name comes from the bound value.
        if (object instanceof JAXBElement) {
            object = ((JAXBElement<?>) object).getValue();
        }
        return processed.contains(JAXBUtil.getXmlTagName(object).getLocalPart());
    }

    /**
     * Each sub object is recorded twice, under its id and under the object itself, so its holder
     * can be found by either key.
     */
    private void buildSubObjectMap(String schemaType, Object subObject, Object holder) throws WTException {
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
            Class<?> jaxbClass = Mapping.getJAXBClassByName(schemaType, null, name);
            boolean found = false;
            // Walks up the superclasses and stops at the first one whose tag name yields a value,
            // or before reaching Object. If every attempt fails, the value stays null and the
            // errors are only traced.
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
        // The context must be set before unmarshalling, because initForUnmarshallAll falls back to
        // the STEP cache only when contextObject is non-null.
        this.contextObject = contextObject;
        unmarshall(rootTagName, stream, validate, unmarshallAll, idCache, contextObject);
    }

    private void unmarshall(String tagName, InputStream stream, boolean validate, boolean unmarshallAll,
            final Map<String, Object> idCache, Object importContext) throws WTException {
        StreamSource source = new StreamSource(stream);
        Unmarshaller unmarshaller;
        try {
            unmarshaller = Multiformat.getJAXBContext(schemaType).createUnmarshaller();
        } catch (JAXBException e) {
            throw new WTException(e);
        }
        try {
            // These property names are understood only by the Part 21 unmarshaller; a standard
            // JAXB unmarshaller rejects unknown names with PropertyException.
            if (ExportImportFormatType.toExportImportFormatType(schemaType).isPart21Format()) {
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
        if (!Multiformat.isRemoveNilByType(schemaType)) {
            try {
                Object root = unmarshaller.unmarshal(source);
                if (root instanceof JAXBElement) {
                    // A root wrapped in JAXBElement is unwrapped so that the bound object is
                    // scanned.
                    root = ((JAXBElement<?>) root).getValue();
                }
                initForUnmarshallAll(schemaType, root);
            } catch (Exception e) {
                if (logger.isTraceEnabled()) {
                    logger.trace(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            } finally {
                // The caller's stream is always closed here, on success or failure. A failure to
                // close is ignored.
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
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
            inputFactory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
            outputFactory.setProperty("javax.xml.stream.isRepairingNamespaces", Boolean.TRUE);
            if (validate) {
                inputFactory.setProperty("javax.xml.stream.isValidating", Boolean.TRUE);
            }
            XMLStreamReader reader = null;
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
                            if (currentTagName.startsWith(JAXBUtil.concatString(rootTagName, "/"))) {
                                if (currentTagName.equals(JAXBUtil.concatString(rootTagName, "/",
                                        reader.getLocalName()))) {
                                    // A new direct child of the root ends the previous chunk,
                                    // which is closed and unmarshalled before the next chunk is
                                    // started. Only one chunk is held in memory at a time.
                                    if (writer != null) {
                                        writer.flush();
                                        writer.close();
                                        initObjects(schemaType, unmarshaller, chunk);
                                    }
                                    chunk = new ByteArrayOutputStream();
                                    writer = outputFactory.createXMLStreamWriter(chunk);
                                    // A prefixed child is written with its own namespace plus
                                    // every namespace collected from elements outside the chunks,
                                    // so the chunk can be parsed on its own. Its own prefix is
                                    // skipped in the loop so it is not declared twice. An
                                    // unprefixed child gets no copied declarations.
                                    if (prefix != null) {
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
                                    writeAttributes(reader, writer, namespaces);
                                    continue;
                                }
                                // Nested elements are copied only once a chunk has been started;
                                // before the first direct child the writer is null and they are
                                // dropped.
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
                            // Elements outside the chunk paths, such as the root itself, are not
                            // copied; only their namespace declarations are kept for the chunks
                            // that follow.
                            int namespaceCount = reader.getNamespaceCount();
                            for (int i = 0; i < namespaceCount; i++) {
                                namespaces.put(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
                            }
                            continue;
                        }
                        case XMLStreamReader.END_ELEMENT: {
                            String currentTagName = getCurrentTagName(tagStack);
                            if (writer != null && !rootTagName.equals(currentTagName)) {
                                writer.writeEndElement();
                                tagStack.pop();
                            }
                            continue;
                        }
                        case XMLStreamReader.CHARACTERS: {
                            String currentTagName = getCurrentTagName(tagStack);
                            // Text directly under the root, such as whitespace between children,
                            // is not copied into any chunk.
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
                // The last chunk has no following sibling to close it, so it is flushed and
                // unmarshalled here.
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
                // Both the reader and the caller's stream are closed whether or not unmarshalling
                // succeeded. Close failures are ignored.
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
        // A given root tag name overrides any tag name set during unmarshalling. As in the other
        // constructor, init() runs before init is set.
        if (tagName != null) {
            this.tagName = tagName;
        }
        init();
        init = true;
    }

}
