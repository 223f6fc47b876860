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
@XmlType(name = "alias", propOrder = {
    "exceptions"
})
public class AliasType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "exceptions")
    protected List<AliasExceptionsType> exceptions;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "path")
    protected String path;
    @XmlAttribute(name = "attribute")
    protected String attribute;

    public List<AliasExceptionsType> getExceptions() {
        if (exceptions == null) {
            exceptions = new ArrayList<AliasExceptionsType>();
        }
        return this.exceptions;
    }

    public String getName() {
        return name;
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

}
