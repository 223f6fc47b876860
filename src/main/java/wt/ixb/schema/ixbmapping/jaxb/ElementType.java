package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "element", propOrder = {
    "attribute",
    "element",
    "exceptions"
})
public class ElementType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "attribute")
    protected List<AttributeType> attribute;
    @XmlElement(name = "element")
    protected List<ElementType> element;
    @XmlElement(name = "exceptions")
    protected List<ElementExceptionsType> exceptions;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "mappedName")
    protected String mappedName;
    @XmlAttribute(name = "mappedTagName")
    protected String mappedTagName;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "importContext")
    protected String importContext;
    @XmlAttribute(name = "connectReference")
    protected String connectReference;
    @XmlAttribute(name = "addCurrentElementToParentBy")
    protected String addCurrentElementToParentBy;
    @XmlAttribute(name = "defaultMappedNameForAttributes")
    protected String defaultMappedNameForAttributes;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;
    @XmlAttribute(name = "multiValuedIdentifier")
    protected String multiValuedIdentifier;
    @XmlAttribute(name = "reuse")
    protected Boolean reuse;
    @XmlAttribute(name = "multipleInstances")
    protected Boolean multipleInstances;

    public List<AttributeType> getAttribute() {
        if (attribute == null) {
            attribute = new ArrayList<AttributeType>();
        }
        return this.attribute;
    }

    public List<ElementType> getElement() {
        if (element == null) {
            element = new ArrayList<ElementType>();
        }
        return this.element;
    }

    public List<ElementExceptionsType> getExceptions() {
        if (exceptions == null) {
            exceptions = new ArrayList<ElementExceptionsType>();
        }
        return this.exceptions;
    }

    public String getName() {
        return name;
    }

    public String getMappedName() {
        return mappedName;
    }

    public String getMappedTagName() {
        return mappedTagName;
    }

    public String getType() {
        return type;
    }

    public String getImportContext() {
        return importContext;
    }

    public String getConnectReference() {
        return connectReference;
    }

    public String getAddCurrentElementToParentBy() {
        return addCurrentElementToParentBy;
    }

    public String getDefaultMappedNameForAttributes() {
        return defaultMappedNameForAttributes;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    public String getMultiValuedIdentifier() {
        return multiValuedIdentifier;
    }

    public boolean isReuse() {
        return reuse != null && reuse;
    }

    public boolean isMultipleInstances() {
        return multipleInstances != null && multipleInstances;
    }

}
