package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FedObject", propOrder = {
    "mvParameters"
})
public class FedObject {

    @XmlElement(name = "MVParameters")
    protected List<MVFedParameter> mvParameters;
    @XmlAttribute(name = "ufid")
    protected String ufid;

    public List<MVFedParameter> getMVParameters() {
        if (mvParameters == null) {
            mvParameters = new ArrayList<MVFedParameter>();
        }
        return mvParameters;
    }

    public String getUfid() {
        return ufid;
    }

    public void setUfid(String value) {
        this.ufid = value;
    }
}
