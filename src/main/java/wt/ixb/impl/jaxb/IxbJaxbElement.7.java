package wt.ixb.impl.jaxb;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.namespace.QName;

import wt.facade.ixb.IxbElement;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.schema.ixbmapping.jaxb.AttributeType;
import wt.ixb.schema.ixbmapping.jaxb.ElementType;
import wt.ixb.schema.ixbmapping.jaxb.SubValueReferenceType;
import wt.ixb.schema.ixbmapping.jaxb.ValueReferenceType;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * An IxbElement over a JAXB object held in rootObject. Children and values are resolved through
 * Mapping entries keyed by schemaType and the dotted tag path. Values read from JAXB are cached in
 * valueMap.
 */
public class IxbJaxbElement implements IxbElement
{
    protected QName tagQName;
    protected String tagName;
    protected IxbJaxbElement parent;
    protected String schemaType;
    protected Object rootObject;
    /**
     * Cache of values by key, filled lazily by the getters and by the foreign-element merge.
     */
    private Map<String, Object> valueMap = new HashMap<String, Object>();
    // The elementValueMap is used for storing values of element under current
    // element.
    private Map<String, Object> elementValueMap = new HashMap<String, Object>();
    /**
     * Foreign elements by tag name, consulted by getElements(String) and getStoredObject.
     */
    private Map<String, List<IxbElement>> foreignMap = new HashMap<String, List<IxbElement>>();
    private Object contextObject;
    private String typeValue;

    /**
     * Concatenates getElements(tag) for every mapped element name of this tag. A null mapping
     * yields an empty enumeration.
     */
    public Enumeration getElements() throws WTException
    {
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

    /**
     * Turns refList, either a List or a single object, into child elements appended to result.
     * Each child shares schemaType and context and has this as parent. It inherits typeValue only
     * when one is set. A null refList adds nothing.
     */
    private void addValues(Vector<IxbElement> result, Object refList, String currentTagName) throws WTException
    {
        if(refList == null)
        {
            return;
        }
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

    /**
     * Replaces a referenced object by its root sub-object entry. It looks the entry up first by
     * the object itself, then by its id computed with an empty local name. With no match, or for
     * null, the input is returned.
     */
    private Object getMappedObject(Map<Object, Object> rootSubObjectMap, Object refObject) throws WTException
    {
        if(refObject != null)
        {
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

    /**
     * Mapping lookups use the full dotted tag path. When a typeValue is set, "." and the typeValue
     * are appended, so typed elements resolve against their own mapping entries.
     */
    public Enumeration getElements(String tagName) throws WTException
    {
        String tagNameWithParentDir = getFullTagName();
        if(this.typeValue != null)
        {
            tagNameWithParentDir = tagNameWithParentDir + "." + this.typeValue;
        }
        String tagValue = Mapping.getMappedElementValue(schemaType, tagNameWithParentDir, tagName);
        // With no mapping, a relative path like "A/B/C" is resolved as
        // getElement("A").getElement("B").getElements("C"). If any step returns null, the search
        // falls through to the regular lookup with the whole path as tag name.
        if(tagValue == null)
        {
            // Search children based on the relative xpath
            int index = tagName.indexOf("/");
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
        // Without a direct add-to-parent type, children come from each value reference of every
        // add-to-parent attribute. Any failure, including a WTException, is wrapped in a new
        // WTException.
        if(addAsDirectChild == null)
        {
            String[] values = Mapping.getAllAddToParentAttributesForElement(schemaType, getFullTagName(), tagName);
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
                if(result.isEmpty())
                {
                    result.addAll(list);
                }
                else if(list != null && !list.isEmpty())
                {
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
                            IxbElement list_elm = getElementById(list, elementLocalName, elementValue);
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
        return getUniqueElements(tagName, tagNameWithParentDir, result);
    }

    /**
     * Collapses elements that share a unique value when the element type allows multiple
     * instances. The multi-valued identifier is read as "child/attribute", so "X/Y" keys each
     * element by getElement("X").getValue("Y"). The identifier must contain a '/', and every
     * element must have that child.
     */
    private Enumeration getUniqueElements(String tagName, String tagNameWithPrefix, Vector<IxbElement> result) throws WTException
    {
        ElementType elementType = Mapping.getElementType(schemaType, tagNameWithPrefix, tagName);
        if(elementType != null && elementType.isMultipleInstances())
        {
            Map map = new HashMap();
            Object currentValue = null;
            Object currentKey = null;
            // Merged elements are built under a throwaway IxbDomDocument root instead of reusing
            // the JAXB elements.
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
                // The type attribute is added for every occurrence, so a merged element carries
                // one value per source element. setCurrentElements skips it for that reason.
                findElement.addValue(key, element.getValue(key));
                setCurrentElements(existingElement, type, element, findElement);
                map.put(uniqueValue, findElement);
            }
            // HashMap values come back in no fixed order, so the original element order is not
            // kept here.
            return Collections.enumeration(map.values());
        }
        else
        {
            return (Enumeration) result.elements();
        }
    }

    /**
     * Multi-valued attributes are appended on every call. Other attributes, except the mapped type
     * attribute, are copied only for a new target. For an existing target the method returns after
     * the first multi-valued attribute, so later attributes and nested elements are not visited.
     */
    private void setCurrentElements(boolean isExistingElement, ElementType type, IxbElement source, IxbElement target) throws WTException
    {
        for(AttributeType attributetype : type.getAttribute())
        {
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
                    if(!isExistingElement)
                    {
                        target.addValue(attributetype.getName(), source.getValue(attributetype.getName()));
                    }
                }
            }
        }
        // Each nested element type gets a new child on the target, filled as a new element.
        for(ElementType elementType : type.getElement())
        {
            IxbElement targetElement = target.addElement(elementType.getName());
            setCurrentElements(false, elementType, source.getElement(elementType.getName()), targetElement);
        }
    }

    /**
     * Collects children for a mapped tag value from each add-to-parent type. Nothing is added when
     * tagValue or the add-to-parent list is null.
     */
    private void getElementsImpl(String tagName, String tagNameWithParentDir, String tagValue, Vector<IxbElement> result, Map<String, Map<String, List<Object>>> rootVirtualRootChildrenMap, Map<String, Map<String, List<Object>>> rootChildrenMap, String localName) throws WTException
    {
        if(tagValue != null)
        {
            {
                // The mapping file has to contain the types to add the current element to.
                String[] addToParents =  Mapping.getAllAddCurrentElementToParentByType(schemaType, tagNameWithParentDir, tagName);
                if(addToParents == null)
                {
                    return;
                }
                for(String added : addToParents)
                {
                    if(JAXBUtil.isValidDescribeElement(schemaType, added))
                    {
                        String parentTag = Mapping.getMappedTagName(schemaType, tagNameWithParentDir, tagName);
                        if(parentTag == null)
                        {
                            parentTag = tagName;
                        }
                        ValueReferenceType description = Mapping.getDescribeElementById(schemaType, added);
                        String name = description.getMappedName();
                        // Mapped names may start with "/", but the map keys are without it.
                        if(name.startsWith("/"))
                        {
                            name = name.substring("/".length());
                        }
                        String path = description.getPath();

                        Object source = rootObject;

                        String connectReference = description.getConnectReference();
                        // A connect reference makes the id lookup use the object it points at
                        // instead of rootObject.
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
                        // Without a path, the keyed list holds the children directly and is looked
                        // up under the "Hard" key instead of the parent tag.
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
                                // Failures for one parent are printed and skipped, so the other
                                // parents still contribute. Unlike addValues, these children are
                                // not remapped through the root sub-object map and do not inherit
                                // typeValue.
                                try
                                {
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
                            Object obj = getValueFromJAXBImpl(tagName, added, true);
                            // A mapped parent tag means the referenced objects are filtered before
                            // they become children.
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

    /**
     * Filters the objects in obj before adding them. A parent tag of the form "Attr=Value" keeps
     * children whose Attr attribute, as a string, equals Value. Any other tag keeps children whose
     * id starts with it. A non-List obj adds nothing.
     */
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
            // idx must be above 0, so a tag starting with "=" is not split and is used as a plain
            // id prefix.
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
                    if(id.startsWith(parentTag))
                    {
                        addValues(result, child, tagName);
                    }
                }
            }
        }
    }

    /**
     * The full tag name is the root parent tag and this tag joined by ".", or this tag alone when
     * there is no root parent.
     */
    private String getFullTagName() throws WTException
    {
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

    /**
     * isCommentElement is always false here, so this returns the same as getElements().
     */
    public Enumeration getElementsAndComments() throws WTException
    {
        return getElements();
    }

    /**
     * A value is cached after the first successful read and parsed from its string form. A
     * non-numeric value throws NumberFormatException, and null is not cached.
     */
    public Integer getIntValue(String key) throws WTException
    {
        Object value = valueMap.get(key);
        if(value == null)
        {
            value = getValueFromJAXB(key);
            if(value != null)
            {
                valueMap.put(key, value);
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
        Collection keys = Mapping.getAllMappedAttributeValue(schemaType, getRootParentTagName(), tagName, typeValue);
        return keys.iterator();
    }

    /**
     * Same as getIntValue, parsed as a Long.
     */
    public Long getLongValue(String key) throws WTException
    {
        Object value = valueMap.get(key);
        if(value == null)
        {
            value = getValueFromJAXB(key);
            if(value != null)
            {
                valueMap.put(key, value);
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

    /**
     * Only elements wrapping a plain String have a text value; any other element throws.
     */
    public String getValue() throws WTException
    {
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
        Object value = getStoredObject(key);
        return value == null ? null : value.toString();
    }

    /**
     * Lookup order is the cached value, then the first element of each foreign list, then JAXB.
     * Only non-null results are cached, so a missing key is looked up again on every call.
     */
    public Object getStoredObject(String key) throws WTException
    {
        Object value = valueMap.get(key);
        if(value == null)
        {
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
                          // A key that starts with the foreign element's tag is made relative to
                          // it. With tag "Foo", the key "Foo/bar" is asked as "bar". Other keys
                          // are passed on unchanged.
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

    /**
     * Multi-valued keys are read from the children map. A single non-list result, even null,
     * becomes one entry. Other keys yield at most one entry.
     */
    public Enumeration getValues(String key) throws WTException
    {
        Vector elements = new Vector();
        String parentTagName = getRootParentTagName();
        if(Mapping.isMultiple(schemaType, parentTagName, tagName, key, typeValue))
        {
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

    /**
     * Detaches the element's JAXB object from wherever this element's mapping stores it. Null
     * elements and elements that are not IxbJaxbElement are ignored.
     */
    public void removeChildElement(IxbElement element) throws WTException
    {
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
                // For describe elements, the object is removed from the list at the described path
                // under every keyed parent. Failures for a parent are silently ignored.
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
                        // Walks the value reference chain from rootObject. Each step reads
                        // valueRef, then moves on to that sub reference's attribute name. Removal
                        // happens only where the next sub reference has no refType and the value
                        // read is a list holding the object. The method returns after the first
                        // removal.
                        ValueReferenceType valueReference = Mapping.getValueReferenceTypeByName(schemaType, addCurrentElementToParentByType);
                        String valueRef = valueReference.getAttributeName();
                        List<SubValueReferenceType> subReferences = valueReference.getSubValueReference();
                        Object objectToEdit = rootObject;
                        for(int i = 0; i < subReferences.size(); i++)
                        {
                            //!!!need to put the valueRef from the each object value, please note that subReferences does not contain the most item value (which is in the current element)
                            Object refObject = JAXBUtil.getObjectValue(schemaType, objectToEdit, valueRef);
                            SubValueReferenceType subValue = subReferences.get(i);
                            // The last sub reference has no successor, so it is never checked for
                            // removal.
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
                    // Tags starting with "/" are looked up in the keyed children list. The first
                    // nested list holding the object, or the first equal entry, loses it.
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
                                    // The break right after this removal keeps the iterator from
                                    // advancing over the changed list.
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
                        // Once the object is gone from the children map, it is also taken out of
                        // the JAXB value list. It is removed either directly or as the entry whose
                        // reference object is the same instance.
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
                    // Other tag values only hold references, so the referenced object is removed
                    // from the JAXB value list.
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

                // Unmapped children live in rootChildrenMap under this element's id and the
                // child's local name. An emptied list is dropped together with its key.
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

    /**
     * Returns this so that calls can be chained.
     */
    public IxbElement setValue(String key, String value) throws WTException
    {
        setAttributeByJAXB(key, value);
        return this;
    }

    /**
     * The buffer is decoded as UTF-8 whatever encoding is given, so the text is exact only when
     * that encoding writes UTF-8 compatible bytes.
     */
    public String store(String encoding) throws WTException
    {
        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            store(outputStream, encoding);
            return outputStream.toString("UTF-8");
        }
        catch(Exception e)
        {
            throw new WTException(e);
        }
    }

}
