package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configuration")
public class Configuration
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "mappingFile")
    protected String mappingFile;
    @XmlElement(name = "jaxb")
    protected Jaxb jaxb;
    @XmlElement(name = "importConfiguration")
    protected ImportConfiguration importConfiguration;
    @XmlElement(name = "exportConfiguration")
    protected ExportConfiguration exportConfiguration;

    public String getMappingFile() {
        return mappingFile;
    }

    public Jaxb getJaxb() {
        return jaxb;
    }

    public ImportConfiguration getImportConfiguration() {
        return importConfiguration;
    }

    public ExportConfiguration getExportConfiguration() {
        return exportConfiguration;
    }

}
