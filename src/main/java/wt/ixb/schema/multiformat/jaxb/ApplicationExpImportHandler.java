package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "applicationExpImportHandler")
public class ApplicationExpImportHandler
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "applicationExportHandler")
    protected String applicationExportHandler;
    @XmlAttribute(name = "applicationImportHandler")
    protected String applicationImportHandler;
    @XmlAttribute(name = "exportFileName")
    protected String exportFileName;
    @XmlAttribute(name = "multiple")
    protected Boolean multiple;

    public String getApplicationExportHandler() {
        return applicationExportHandler;
    }

    public String getApplicationImportHandler() {
        return applicationImportHandler;
    }

    public String getExportFileName() {
        return exportFileName;
    }

    public Boolean isMultiple() {
        return multiple;
    }

}
