package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "format")
public class Format
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "formatName")
    protected String formatName;
    @XmlElement(name = "applicationExpImportHandler")
    protected ApplicationExpImportHandler applicationExpImportHandler;
    @XmlElement(name = "configuration")
    protected Configuration configuration;
    @XmlElement(name = "specification")
    protected Specification specification;
    @XmlElement(name = "protocols")
    protected Protocols protocols;

    public String getFormatName() {
        return formatName;
    }

    public ApplicationExpImportHandler getApplicationExpImportHandler() {
        return applicationExpImportHandler;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Specification getSpecification() {
        return specification;
    }

    public Protocols getProtocols() {
        return protocols;
    }

}
