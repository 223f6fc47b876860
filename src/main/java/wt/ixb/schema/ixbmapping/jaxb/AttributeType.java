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
@XmlType(name = "attribute", propOrder = {
    "exceptions"
})
public class AttributeType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "exceptions")
    protected List<AttributeValueMapType> exceptions;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "mappedName")
    protected String mappedName;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;
    @XmlAttribute(name = "requiredAttributesForParent")
    protected String requiredAttributesForParent;
    @XmlAttribute(name = "addCurrentElementToParentBy")
    protected String addCurrentElementToParentBy;
    @XmlAttribute(name = "identifier")
    protected String identifier;
    @XmlAttribute(name = "connectReference")
    protected String connectReference;
    @XmlAttribute(name = "referenceTo")
    protected String referenceTo;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "seperator")
    protected String seperator;
    @XmlAttribute(name = "addToElement")
    protected String addToElement;
    @XmlAttribute(name = "index")
    protected Integer index;
    @XmlAttribute(name = "append")
    protected Boolean append;
    @XmlAttribute(name = "reuse")
    protected Boolean reuse;
    @XmlAttribute(name = "useParentObject")
    protected Boolean useParentObject;
    @XmlAttribute(name = "multiValued")
    protected Boolean multiValued;
    @XmlAttribute(name = "useForReuse")
    protected Boolean useForReuse;

    public List<AttributeValueMapType> getExceptions() {
        if (exceptions == null) {
            exceptions = new ArrayList<AttributeValueMapType>();
        }
        return this.exceptions;
    }

    public String getName() {
        return name;
    }

    public String getMappedName() {
        return mappedName;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    public String getRequiredAttributesForParent() {
        return requiredAttributesForParent;
    }

    public String getAddCurrentElementToParentBy() {
        return addCurrentElementToParentBy;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getConnectReference() {
        return connectReference;
    }

    public String getReferenceTo() {
        return referenceTo;
    }

    public String getValue() {
        return value;
    }

    public String getSeperator() {
        return seperator;
    }

    public String getAddToElement() {
        return addToElement;
    }

    public Integer getIndex() {
        return index;
    }

    public boolean isAppend() {
        return append != null && append;
    }

    public boolean isReuse() {
        return reuse != null && reuse;
    }

    public boolean isUseParentObject() {
        return useParentObject != null && useParentObject;
    }

    public boolean isMultiValued() {
        return multiValued != null && multiValued;
    }

    public boolean isUseForReuse() {
        return useForReuse != null && useForReuse;
    }

}
