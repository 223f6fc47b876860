package wt.ixb.impl.jaxb;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import wt.facade.ixb.IxbElement;
import wt.ixb.schema.ixbmapping.jaxb.ElementType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceExceptionsType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTMessage;

public class IxbJaxbElement implements IxbElement {
    private static final Logger logger = LogR.getLogger(IxbJaxbElement.class.getName());

    protected Object rootObject;

    private Map<String, Object> valueMap = new HashMap<String, Object>();

    private Map<String, Object> attributeMap = new HashMap<String, Object>();

    private Map<String, Object> elementValueMap = new HashMap<String, Object>();

    protected QName tagQName;

    protected String tagName;

    protected IxbJaxbElement parent;

    protected Map<String, Object> children = new TreeMap<String, Object>();

    protected String schemaType;

    protected Map<Object, Object> parentMap = new HashMap<Object, Object>();

    protected Map<String, Map<String, List<Object>>> childrenMap = new HashMap<String, Map<String, List<Object>>>();

    protected boolean init;

    private boolean typeDecided = false;

    private Object contextObject;

    private String typeValue;

    private static final boolean cacheSubObject;

    private static final ThreadLocal<Map<String, DocumentBuilder>> parserMap;

    /**
     * prefixMap holds the prefixes already declared on the writer, so each namespace is declared
     * once per map. Attributes without a namespace are written unqualified.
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
        // The stack must hold at least one name, since the trailing separator is cut off by
        // length; for a stack of "a" then "b" the result is "a/b".
        return builder.substring(0, builder.length() - "/".length()); // Remove last "/".
    }

    private void initObjects(String elementName, Unmarshaller unmarshaller, ByteArrayOutputStream bos) throws JAXBException, XMLStreamException,
            Exception, WTException {
        Object obj;
        // The buffered XML is unmarshalled as one document, so bos must hold a complete element.
        obj = unmarshaller.unmarshal(new ByteArrayInputStream(bos.toByteArray()));
        initObjects(elementName, obj, null);
    }

    /**
     * Unwraps a JAXBElement so tag lookup sees the bound object. The local name is collected even
     * when the object is then skipped. A null from the check means neither a core tag nor a
     * described element, TRUE means a core tag, and FALSE means a described element.
     */
    private void initObjects(String elementName, Object rootObject, Set<String> allCoreSubTagName) throws JAXBException, Exception,
            WTException {
        Object realRootObject = rootObject;
        if (rootObject instanceof JAXBElement) {
            JAXBElement<?> e = (JAXBElement<?>) rootObject;
            realRootObject = e.getValue();
        }
        QName qname = JAXBUtil.getXmlTagName(realRootObject);
        String localPart = qname.getLocalPart();
        if (allCoreSubTagName != null) {
            allCoreSubTagName.add(localPart);
        }
        Boolean isSupportedCoreTagOrDescribedElement = verifyIfSupportedCoreTagOrDescribedElement(elementName, localPart, realRootObject);
        if (isSupportedCoreTagOrDescribedElement == null) {
            return;
        }
        if (isSupportedCoreTagOrDescribedElement.equals(Boolean.TRUE)) {
            processInitObjectIfSupportedCoreTag(localPart, realRootObject);
            // Once a core tag has been handled, the element's type counts as decided.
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
            String kind = type.getKind();
            String typeName = type.getType();
            // A type attribute is ignored when sub references exist, because the type is then
            // reached through the reference chain.
            if (typeName != null) {
                List<SubValueReferenceType> subs = type.getSubValueReference();
                if (subs != null && !subs.isEmpty()) {
                    typeName = null;
                }
            }
            // "Hard" is the fallback when no kind is configured; it is also used later for kinds
            // that are not valid sub element names.
            String mappedValue = "Hard";
            if ((kind != null) && (kind.length() > 0)) {
                if (JAXBUtil.isValidSpecialElement(schemaType, kind)) {
                    IxbJaxbElement tempElement = new IxbJaxbElement(schemaType, elementName, realRootObject);
                    tempElement.setContextObject(contextObject);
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
                    if (attr instanceof String) {
                        typeValue = (String) attr;
                    }
                }
            }

            // Map mapped values back to tag names before checking for a supported tag.
            if (mappedValue != null) {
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
                if (JAXBUtil.isSupportedWNCTag(schemaType, mappedValue, elementName)
                        || JAXBUtil.isSupportedWNCTag(schemaType, typeValue, elementName)) {
                    // The first supported object becomes this element's root and later ones become
                    // children; returning here skips any remaining value references.
                    if (this.rootObject == null) {
                        this.rootObject = realRootObject;
                        tagQName = qname;
                    } else {
                        initChildren(realRootObject, elementName);
                    }
                    return;
                }
            }

            if ((!"Hard".equals(mappedValue)) && !Mapping.isValidWNCSubElementName(schemaType, elementName, mappedValue)) {
                mappedValue = "Hard";
            }
            List<Object> referredList = getReferredObjectFromValueReference(type, this, realRootObject);
            if (referredList == null) {
                continue;
            }
            for (Object referred : referredList) {
                // Ids already handled in this call are skipped across all value references, so an
                // object reached through two references is stored once; null referred objects are
                // never stored.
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
        // Nested lists in the attribute value are flattened first. Each item then walks the whole
        // sub reference chain, each step reading from the previous result. The result has one
        // entry per flattened item and may hold nulls.
        String attribute = type.getRefAttribute();
        attribute = JAXBUtil.getRefAttribute(schemaType, attribute);
        Object value = JAXBUtil.getAttributeValue(schemaType, attribute, element, contextRoot);
        if (value == null) {
            return null;
        } else {
            List<Object> subValueList = getAsASingleList(value);
            List<Object> result = new ArrayList<Object>();
            List<SubValueReferenceType> subs = type.getSubValueReference();
            Object subValue = null;
            for (Object object : subValueList) {
                subValue = object;
                if (subs != null && !subs.isEmpty()) {
                    for (SubValueReferenceType sub : subs) {
                        String refAttr = sub.getRefAttribute();
                        // A sub reference without an attribute leaves the current value unchanged.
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
     * Flattens nested lists in order, for example [[a, b], c] gives [a, b, c]. A non-list,
     * including null, gives a one-item list, and an empty list gives an empty result.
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
        String mappedTopValue = JAXBUtil.getTagNameById(schemaType, realRootObject, null, false);

        boolean isSupportedCoreTag = true;

        // Only an object whose id-derived tag is a supported tag may become the root; otherwise it
        // is stored as a child.
        boolean isSupportedCoreTagByValue = JAXBUtil.isSupportedWNCTag(schemaType, mappedTopValue);
        if (!isSupportedCoreTagByValue) {
            isSupportedCoreTag = false;
        }

        if (isSupportedCoreTag && (this.rootObject == null)) {
            this.rootObject = realRootObject;
            tagQName = qname;
        } else {
            initChildren(realRootObject, elementName);
        }
        // The referred objects are keyed as children with an empty element name, and parentMap
        // records the root object each one came from.
        if (cacheSubObject && (isSupportedCoreTag)) {
            // Add the supported core objects referred to from the root object as children.
            Set<String> allTags = Mapping.getAllAddToElementsSet(schemaType);
            if (allTags != null && !allTags.isEmpty()) {
                for (String xpath : allTags) {
                    if (xpath != null) {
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

    /**
     * Matches when any entry fits the object. "name=value" compares the attribute text exactly,
     * and "name=startsWith(AB)" accepts a value such as "ABC". An empty entry always matches. A
     * bare name matches when that attribute's value is one of the schema's root element names.
     * Null entries are ignored.
     */
    private boolean isMappedTagNameExistInObject(Object subObject, List<String> mappedTag, String elementName) throws WTException {
        for (Iterator<String> iter = mappedTag.iterator(); iter.hasNext();) {
            String mappedTagName = iter.next();
            if (mappedTagName != null) {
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
                        if (JAXBUtil.checkAttributeValueWithException(schemaType, attributeName, this, subObject, attributeValue)) {
                            return true;
                        }
                    }
                } else {
                    if (mappedTagName.isEmpty()) {
                        return true;
                    } else {
                        List<String> mappedTagValue = Mapping.getAllRootElementNames(schemaType);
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
        List<Object> objList = getAsASingleList(childObj);
        for (Iterator<Object> iterator = objList.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            String oid = JAXBUtil.getId(schemaType, object, getContextObject());
            setObjectIntoChildrenMap(schemaType, root, childElementName, mappedValue, oid);
        }
    }

    private void setObjectIntoChildrenMap(String schemaType, Object root, String childElementName, String mappedValue, String oid)
            throws WTException {
        // Nothing is stored unless both the id and the mapped value are known. Entries are grouped
        // by child element name, then by a key built from id and mapped value.
        if (oid != null && mappedValue != null) {
            List<Object> childrenList = JAXBUtil.getElementListFromMap(childrenMap, childElementName, JAXBUtil.buildKey(oid, mappedValue));
            // The root may be swapped for its cached instance, so the list holds the object the
            // cache returned.
            if (contextObject != null && Mapping.getSTEPCacheInstance(schemaType, contextObject).checkIfObjectTobeAddedToCache(root)) {
                root = Mapping.getSTEPCacheInstance(schemaType, contextObject).addToCache(root);
            }
            childrenList.add(root);
        }
    }

    /**
     * Builders are cached per thread, keyed by schema type and the validating flag, because one
     * DocumentBuilder must not be shared between threads.
     */
    private DocumentBuilder createDocumentBuilder(String schemaType, boolean validating) throws ParserConfigurationException, WTException {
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
                // Validation uses W3C XML Schema with the schema URL of this schema type.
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

    /**
     * The element's own root object is never a child. Children are keyed by id in a TreeMap, so an
     * object with an existing id replaces the earlier one and iteration follows key order.
     */
    private void initChildren(Object realRootObject, String elementName) throws WTException {
        if (this.rootObject != realRootObject) {// The element's own root object is not a child.
            String key = JAXBUtil.getId(schemaType, realRootObject, this, elementName, false);
            children.put(key, realRootObject);
        }
    }

    /**
     * Throws when the tag name is null or no JAXB class maps to the parent and tag pair. The root
     * starts as a fresh empty instance of that class.
     */
    public IxbJaxbElement(IxbJaxbElement parent, String schemaType, String parentTag, String tagName, Object contextObject) throws WTException {
        this.parent = parent;
        this.schemaType = schemaType;
        this.contextObject = contextObject;
        if (tagName == null) {
            JAXBUtil.throwsException("TAG_NAME_IS_NULL", null);
        }
        Class<?> jaxbClass = Mapping.getJAXBClassByName(schemaType, parentTag, tagName);
        if (jaxbClass == null) {
            JAXBUtil.throwsException("JAXB_CLASS_CAN_NOT_BE_FOUND", new Object[] { parentTag, tagName });
        }
        try {
            rootObject = jaxbClass.newInstance();
        } catch (InstantiationException e) {
            throw new WTException(e);
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        }
        this.tagName = tagName;
        tagQName = JAXBUtil.getXmlTagName(rootObject);
        // Constant attributes are loaded from the parent chain, which needs the parent assigned
        // above; typeValue is still null here.
        init();
        ElementType type = Mapping.getElementType(schemaType, null, tagName);
        // A reusable element type, or a tag the parent marks as reused, skips adding the necessary
        // sub elements; only the first case sets init.
        if (type != null && type.isReuse()) {
            this.init = true;
        } else {
            boolean reuse = false;
            IxbJaxbElement parentRoot = this.parent;
            if (parentRoot != null) {
                reuse = Mapping.isReuseExist(schemaType, parentRoot.getFullTagName(), tagName);
            }
            if (!reuse) {
                addNecessaryElements();
            }
        }
    }

    public IxbJaxbElement(String schemaType, String parentTag, String tagName) throws WTException {
        this(null, schemaType, parentTag, tagName, null);
    }

    protected void init() throws WTException {
        Map<String, String> attributes = Mapping.getMappedConstantAttributeValues(schemaType, getRootParentTagName(), tagName, typeValue);
        if (attributes != null && !attributes.isEmpty()) {
            valueMap.putAll(attributes);
            elementValueMap.putAll(attributes);
        }
    }

    /**
     * Builds the path of ancestor tags from the topmost down, without this element's own tag. For
     * a tag under B under A the result is "A.B". It is null when there is no parent.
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
     * Returns the topmost ancestor, or null when this element has no parent.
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

    /**
     * The type is looked up under this element's root path, not under the given element's path.
     */
    boolean isMultiInstaced(IxbElement element) throws WTException {
        ElementType type = Mapping.getElementType(schemaType, getRootParentTagName(), element.getTag());
        if (type != null && type.isMultipleInstances()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addAdvancedDomAttributesOfForeignElement(IxbElement element) throws WTException {
        JAXBUtil.throwsException("METHOD_SHOULD_NOT_BE_CALLED", null);
    }

    /**
     * The raw value is always recorded. Without a mapping the name is set directly on the JAXB
     * object, and any failure there is only traced.
     */
    public void addAttribute(String name, String value) throws WTException {
        String parentTag = tagQName.getLocalPart();
        attributeMap.put(name, value);
        String parentRoot = getRootParentTagName();
        boolean direct = false;
        String mappedElement = Mapping.getMappedAttributeValue(schemaType, parentRoot, tagName, name, typeValue);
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
                setAttributeByJAXB(name, value);
            }
        }
    }

    @Override
    public IxbElement addCDataSectionValue(String name, String value) throws WTException {
        throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.impl.jaxb.jaxbResource", "METHOD_SHOULD_NOT_BE_CALLED", null));
    }

    @Override
    public void addCommentByCopy(Object comment) throws WTException {
        JAXBUtil.throwsException("METHOD_SHOULD_NOT_BE_CALLED", null);
    }

    /**
     * Three outcomes are possible. A reference with a mapped type gives an element whose parent is
     * this one but which is not added here. Other mapped tags give a child that is added. An
     * unmapped tag gives an element with no parent and an empty tag.
     */
    public IxbElement addElement(String subTag) throws WTException {
        String currentTag = getFullTagName();
        String mappedValue = Mapping.getMappedElementValue(schemaType, currentTag, subTag);
        IxbJaxbElement element = null;
        if (mappedValue != null) {
            ValueReferenceType reference = Mapping.getValueReferenceTypeByName(schemaType, mappedValue);
            String mappedType = Mapping.getMappedElementTypeAttribute(schemaType, currentTag, subTag);
            if ((reference != null) && (mappedType != null)) {
                element = new IxbJaxbElement(schemaType, (Object) null);
                element.setContextObject(contextObject);
                element.tagQName = new QName("", "");
                element.tagName = subTag;
                element.parent = this;
            } else {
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

    /**
     * Returns the type from the value reference, overridden by the exception entry for this value.
     * Either argument being null, or an unknown reference name, gives typeName back.
     */
    private String getActualType(String typeName, Object typeValue) throws WTException {
        if ((typeValue == null) || (typeName == null)) {
            return typeName;
        }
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
}
