/*
 * JAXB-bound object with a required local id, an optional type attribute, and single- and
 * multi-valued parameter lists marshalled as child elements, Parameters before MVParameters.
 */
package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access lets JAXB fill the fields directly, bypassing the getters, so an absent list stays
 * null until its getter runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocatableFedActionObject", propOrder = {
    "parameters",
    "mvParameters"
})
public class LocatableFedActionObject {

    @XmlElement(name = "Parameters")
    protected List<FedParameter> parameters;
    @XmlElement(name = "MVParameters")
    protected List<MVFedParameter> mvParameters;
    // Marked required for the schema only; setLocalId accepts null.
    @XmlAttribute(name = "localId", required = true)
    protected String localId;
    @XmlAttribute(name = "objectType")
    protected String objectType;

    // Creates the list on first call and returns the live list, so callers add entries through it;
    // there is no setter.
    public List<FedParameter> getParameters() {
        if (parameters == null) {
            parameters = new ArrayList<FedParameter>();
        }
        return parameters;
    }

    public List<MVFedParameter> getMVParameters() {
        if (mvParameters == null) {
            mvParameters = new ArrayList<MVFedParameter>();
        }
        return mvParameters;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String value) {
        localId = value;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String value) {
        objectType = value;
    }

}
