package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocatableFedActionPackage", propOrder = {
    "object"
})
public class LocatableFedActionPackage {

    @XmlElement(name = "Object")
    protected List<LocatableFedActionObject> object;
    @XmlAttribute(name = "pkgName")
    protected String pkgName;

    public List<LocatableFedActionObject> getObject() {
        if (object == null) {
            object = new ArrayList<LocatableFedActionObject>();
        }
        return object;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String value) {
        this.pkgName = value;
    }
}
