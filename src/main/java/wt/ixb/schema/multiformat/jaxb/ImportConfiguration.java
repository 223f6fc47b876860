package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importConfiguration")
public class ImportConfiguration
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "mappingFile")
    protected String mappingFile;
    @XmlAttribute(name = "schemaName")
    protected String schemaName;

    public String getMappingFile() {
        return mappingFile;
    }

    public String getSchemaName() {
        return schemaName;
    }

}
