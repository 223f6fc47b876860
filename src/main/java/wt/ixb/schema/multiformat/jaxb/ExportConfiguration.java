package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exportConfiguration")
public class ExportConfiguration
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "mappingFile")
    protected String mappingFile;
    @XmlAttribute(name = "schemaName")
    protected String schemaName;
    @XmlAttribute(name = "defaultDataExchangeForm")
    protected ExchangeFormat defaultDataExchangeForm;

    public String getMappingFile() {
        return mappingFile;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public ExchangeFormat getDefaultDataExchangeForm() {
        return defaultDataExchangeForm;
    }

}
