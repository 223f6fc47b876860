package wt.ixb.schema.ixbmapping.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "elementMapping", propOrder = {
    "element"
})
public class ElementMappingType
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "element")
    protected List<ElementType> element;
    @XmlAttribute(name = "idTag")
    protected String idTag;
    @XmlAttribute(name = "refTag")
    protected String refTag;
    @XmlAttribute(name = "rootTagName")
    protected String rootTagName;
    @XmlAttribute(name = "requiredAttributes")
    protected String requiredAttributes;
    @XmlAttribute(name = "exportAllAttributes")
    protected Boolean exportAllAttributes;

    public List<ElementType> getElement() {
        if (element == null) {
            element = new ArrayList<ElementType>();
        }
        return this.element;
    }

    public String getIdTag() {
        return idTag;
    }

    public String getRefTag() {
        return refTag;
    }

    public String getRootTagName() {
        return rootTagName;
    }

    public String getRequiredAttributes() {
        return requiredAttributes;
    }

    public boolean isExportAllAttributes() {
        return exportAllAttributes != null && exportAllAttributes;
    }

}
