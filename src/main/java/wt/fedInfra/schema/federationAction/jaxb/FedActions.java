package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FedActions", propOrder = {
    "action",
    "actionError"
})
@XmlRootElement(name = "FedActions")
public class FedActions {

    @XmlElement(name = "Action")
    protected List<FedAction> action;
    @XmlElement(name = "ActionError")
    protected List<FedActionError> actionError;
    @XmlAttribute(name = "sourceRepository")
    protected String sourceRepository;
    @XmlAttribute(name = "targetRepository")
    protected String targetRepository;

    public List<FedAction> getAction() {
        if (action == null) {
            action = new ArrayList<FedAction>();
        }
        return action;
    }

    public List<FedActionError> getActionError() {
        if (actionError == null) {
            actionError = new ArrayList<FedActionError>();
        }
        return actionError;
    }

    public String getSourceRepository() {
        return sourceRepository;
    }

    public void setSourceRepository(String value) {
        this.sourceRepository = value;
    }

    public String getTargetRepository() {
        return targetRepository;
    }

    public void setTargetRepository(String value) {
        this.targetRepository = value;
    }
}
