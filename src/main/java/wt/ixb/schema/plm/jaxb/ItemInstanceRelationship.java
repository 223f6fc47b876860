package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Item_instance_relationship", namespace = "urn:omg.org/plm20/informational/model")
public abstract class ItemInstanceRelationship
    extends PLMObject
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
