package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "aliasMapping", propOrder = {
    "alias"
})
public class AliasMappingType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "alias")
    protected List<AliasType> alias;

    public List<AliasType> getAlias() {
        if (alias == null) {
            alias = new ArrayList<AliasType>();
        }
        return this.alias;
    }

}
