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
@XmlType(name = "elementExceptions", propOrder = {
    "attribute",
    "element"
})
public class ElementExceptionsType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "attribute")
    protected List<AttributeType> attribute;
    @XmlElement(name = "element")
    protected List<ElementType> element;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "defaultMappedNameForAttributes")
    protected String defaultMappedNameForAttributes;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;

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

    public String getValue() {
        return value;
    }

    public String getDefaultMappedNameForAttributes() {
        return defaultMappedNameForAttributes;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

}
