package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "protocol")
public class Protocol
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "default")
    protected Boolean _default;
    @XmlElement(name = "configuration")
    protected Configuration configuration;
    @XmlElement(name = "specification")
    protected Specification specification;

    public String getName() {
        return name;
    }

    public Boolean isDefault() {
        return _default;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Specification getSpecification() {
        return specification;
    }

}
