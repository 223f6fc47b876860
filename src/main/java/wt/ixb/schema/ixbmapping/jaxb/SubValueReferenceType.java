package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subValueReference")
public class SubValueReferenceType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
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
    @XmlAttribute(name = "reuse")
    protected Boolean reuse;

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

    public boolean isReuse() {
        return reuse != null && reuse;
    }

}
