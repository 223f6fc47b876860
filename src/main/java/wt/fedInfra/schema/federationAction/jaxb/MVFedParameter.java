package wt.fedInfra.schema.federationAction.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MVFedParameter", propOrder = {
    "values"
})
public class MVFedParameter {

    @XmlElement(name = "Values")
    protected List<FedValue> values;
    @XmlAttribute(name = "name")
    protected String name;

    public List<FedValue> getValues() {
        if (values == null) {
            values = new ArrayList<FedValue>();
        }
        return values;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
