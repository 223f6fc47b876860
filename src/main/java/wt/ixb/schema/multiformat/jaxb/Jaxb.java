package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jaxb")
public class Jaxb
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "package")
    protected String _package;
    @XmlAttribute(name = "removeNil")
    protected Boolean removeNil;

    public String getPackage() {
        return _package;
    }

    public Boolean isRemoveNil() {
        return removeNil;
    }

}
