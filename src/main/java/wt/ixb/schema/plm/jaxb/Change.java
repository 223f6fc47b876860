package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Change", namespace = "urn:omg.org/plm20/informational/model")
public class Change
    extends PLMObject
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
