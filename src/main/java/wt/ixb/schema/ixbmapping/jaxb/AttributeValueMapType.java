package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attributeValueMap")
public class AttributeValueMapType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "addCurrentElementToParentBy")
    protected String addCurrentElementToParentBy;
    @XmlAttribute(name = "connectReference")
    protected String connectReference;
    @XmlAttribute(name = "mappedValue")
    protected String mappedValue;
    @XmlAttribute(name = "attributeName")
    protected String attributeName;
    @XmlAttribute(name = "mappedElementName")
    protected String mappedElementName;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;
    @XmlAttribute(name = "requiredAttributesForParent")
    protected String requiredAttributesForParent;
    @XmlAttribute(name = "useParentObject")
    protected Boolean useParentObject;

    public String getValue() {
        return value;
    }

    public String getAddCurrentElementToParentBy() {
        return addCurrentElementToParentBy;
    }

    public String getConnectReference() {
        return connectReference;
    }

    public String getMappedValue() {
        return mappedValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getMappedElementName() {
        return mappedElementName;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    public String getRequiredAttributesForParent() {
        return requiredAttributesForParent;
    }

    public boolean isUseParentObject() {
        return useParentObject != null && useParentObject;
    }

}
