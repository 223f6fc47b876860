package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "referenceTo")
public class ReferenceToType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "value")
    protected String value;
    @XmlAttribute(name = "connectReference")
    protected String connectReference;
    @XmlAttribute(name = "parentReferenceAttribute")
    protected String parentReferenceAttribute;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getConnectReference() {
        return connectReference;
    }

    public String getParentReferenceAttribute() {
        return parentReferenceAttribute;
    }

}
