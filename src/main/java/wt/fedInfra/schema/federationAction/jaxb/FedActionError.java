package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FedActionError", propOrder = {
    "_package"
})
public class FedActionError {

    @XmlElement(name = "Package")
    protected List<FedPackage> _package;
    @XmlAttribute(name = "actionType")
    protected String actionType;

    public List<FedPackage> getPackage() {
        if (_package == null) {
            _package = new ArrayList<FedPackage>();
        }
        return _package;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String value) {
        this.actionType = value;
    }
}
