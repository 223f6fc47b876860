package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "specification")
public class Specification
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "definition")
    protected Definition definition;

    public Definition getDefinition() {
        return definition;
    }

}
