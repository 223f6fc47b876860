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
@XmlType(name = "aliasExceptions", propOrder = {
    "subValueReference"
})
public class AliasExceptionsType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "subValueReference")
    protected List<SubValueReferenceType> subValueReference;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "path")
    protected String path;
    @XmlAttribute(name = "attribute")
    protected String attribute;
    @XmlAttribute(name = "attributeName")
    protected String attributeName;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;
    @XmlAttribute(name = "unitPath")
    protected String unitPath;

    public List<SubValueReferenceType> getSubValueReference() {
        if (subValueReference == null) {
            subValueReference = new ArrayList<SubValueReferenceType>();
        }
        return this.subValueReference;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    public String getUnitPath() {
        return unitPath;
    }

}
