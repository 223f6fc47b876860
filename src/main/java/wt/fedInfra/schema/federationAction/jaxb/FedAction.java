package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FedAction", propOrder = {
    "_package",
    "locatablePackage",
    "parameters"
})
public class FedAction {

    @XmlElement(name = "Package")
    protected List<FedPackage> _package;
    @XmlElement(name = "LocatablePackage")
    protected List<LocatableFedActionPackage> locatablePackage;
    @XmlElement(name = "Parameters")
    protected List<FedParameter> parameters;
    @XmlAttribute(name = "actionType")
    protected String actionType;

    public List<FedPackage> getPackage() {
        if (_package == null) {
            _package = new ArrayList<FedPackage>();
        }
        return _package;
    }

    public List<LocatableFedActionPackage> getLocatablePackage() {
        if (locatablePackage == null) {
            locatablePackage = new ArrayList<LocatableFedActionPackage>();
        }
        return locatablePackage;
    }

    public List<FedParameter> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<FedParameter>();
        }
        return parameters;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String value) {
        this.actionType = value;
    }
}
