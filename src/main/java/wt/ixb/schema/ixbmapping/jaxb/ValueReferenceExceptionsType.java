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
@XmlType(name = "valueReferenceExceptions", propOrder = {
    "subValueReference"
})
public class ValueReferenceExceptionsType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "subValueReference")
    protected List<SubValueReferenceType> subValueReference;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "attributeName")
    protected String attributeName;

    public List<SubValueReferenceType> getSubValueReference() {
        if (subValueReference == null) {
            subValueReference = new ArrayList<SubValueReferenceType>();
        }
        return this.subValueReference;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getAttributeName() {
        return attributeName;
    }

}
