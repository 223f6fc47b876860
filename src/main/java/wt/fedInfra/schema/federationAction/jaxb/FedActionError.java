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
    "_package",
    "locatablePackage"
})
public class FedActionError {

    @XmlElement(name = "Package")
    protected List<FedPackage> _package;
    @XmlElement(name = "LocatablePackage")
    protected List<LocatableFedActionPackage> locatablePackage;
    @XmlAttribute(name = "actionType")
    protected String actionType;
    @XmlAttribute(name = "errorCode")
    protected int errorCode;
    @XmlAttribute(name = "errorMessage")
    protected String errorMessage;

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

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String value) {
        this.actionType = value;
    }
}
