package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapping", propOrder = {
    "elementMapping",
    "valueReferenceMapping",
    "aliasMapping"
})
public class MappingType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "elementMapping")
    protected ElementMappingType elementMapping;
    @XmlElement(name = "valueReferenceMapping")
    protected ValueReferenceMappingType valueReferenceMapping;
    @XmlElement(name = "aliasMapping")
    protected AliasMappingType aliasMapping;

    public ElementMappingType getElementMapping() {
        return elementMapping;
    }

    public ValueReferenceMappingType getValueReferenceMapping() {
        return valueReferenceMapping;
    }

    public AliasMappingType getAliasMapping() {
        return aliasMapping;
    }

}
