package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FedPackage", propOrder = {
    "object"
})
public class FedPackage {

    @XmlElement(name = "Object")
    protected List<FedObject> object;
    @XmlAttribute(name = "ufid")
    protected String ufid;

    public List<FedObject> getObject() {
        if (object == null) {
            object = new ArrayList<FedObject>();
        }
        return object;
    }

    public String getUfid() {
        return ufid;
    }

    public void setUfid(String value) {
        this.ufid = value;
    }
}
