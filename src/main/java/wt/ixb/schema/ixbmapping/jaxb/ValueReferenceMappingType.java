package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valueReferenceMapping", propOrder = {
    "valueReference"
})
public class ValueReferenceMappingType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "valueReference")
    protected List<ValueReferenceType> valueReference;

    public List<ValueReferenceType> getValueReference() {
        if (valueReference == null) {
            valueReference = new ArrayList<ValueReferenceType>();
        }
        return this.valueReference;
    }

}
