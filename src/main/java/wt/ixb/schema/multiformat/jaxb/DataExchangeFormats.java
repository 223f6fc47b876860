package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataExchangeFormats")
@XmlRootElement(name = "dataExchangeFormats")
public class DataExchangeFormats
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "format")
    protected List<Format> format;

    public List<Format> getFormat() {
        if (format == null) {
            format = new ArrayList<Format>();
        }
        return this.format;
    }

}
