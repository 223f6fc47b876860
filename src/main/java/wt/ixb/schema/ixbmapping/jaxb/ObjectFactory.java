package wt.ixb.schema.ixbmapping.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Mapping_QNAME = new QName("", "mapping");

    public MappingType createMappingType() {
        return new MappingType();
    }

    @XmlElementDecl(namespace = "", name = "mapping")
    public JAXBElement<MappingType> createMapping(MappingType value) {
        return new JAXBElement<MappingType>(_Mapping_QNAME, MappingType.class, null, value);
    }
}
