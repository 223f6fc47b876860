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
@XmlType(name = "valueReference", propOrder = {
    "attribute",
    "element",
    "exceptions",
    "subValueReference",
    "referenceTo"
})
public class ValueReferenceType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "attribute")
    protected List<AttributeType> attribute;
    @XmlElement(name = "element")
    protected List<ElementType> element;
    @XmlElement(name = "exceptions")
    protected List<ValueReferenceExceptionsType> exceptions;
    @XmlElement(name = "subValueReference")
    protected List<SubValueReferenceType> subValueReference;
    @XmlElement(name = "referenceTo")
    protected List<ReferenceToType> referenceTo;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "mappedName")
    protected String mappedName;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "kind")
    protected String kind;
    @XmlAttribute(name = "refAttribute")
    protected String refAttribute;
    @XmlAttribute(name = "refType")
    protected String refType;
    @XmlAttribute(name = "attributeName")
    protected String attributeName;
    @XmlAttribute(name = "identifier")
    protected String identifier;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;
    @XmlAttribute(name = "path")
    protected String path;
    @XmlAttribute(name = "locateBy")
    protected String locateBy;
    @XmlAttribute(name = "connectReference")
    protected String connectReference;
    @XmlAttribute(name = "condition")
    protected String condition;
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

    public List<ValueReferenceExceptionsType> getExceptions() {
        if (exceptions == null) {
            exceptions = new ArrayList<ValueReferenceExceptionsType>();
        }
        return this.exceptions;
    }

    public List<SubValueReferenceType> getSubValueReference() {
        if (subValueReference == null) {
            subValueReference = new ArrayList<SubValueReferenceType>();
        }
        return this.subValueReference;
    }

    public List<ReferenceToType> getReferenceTo() {
        if (referenceTo == null) {
            referenceTo = new ArrayList<ReferenceToType>();
        }
        return this.referenceTo;
    }

    public String getName() {
        return name;
    }

    public String getMappedName() {
        return mappedName;
    }

    public String getType() {
        return type;
    }

    public String getKind() {
        return kind;
    }

    public String getRefAttribute() {
        return refAttribute;
    }

    public String getRefType() {
        return refType;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    public String getPath() {
        return path;
    }

    public String getLocateBy() {
        return locateBy;
    }

    public String getConnectReference() {
        return connectReference;
    }

    public String getCondition() {
        return condition;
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
