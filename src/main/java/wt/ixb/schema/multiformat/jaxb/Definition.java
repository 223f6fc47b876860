package wt.ixb.schema.multiformat.jaxb;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "definition")
public class Definition
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlAttribute(name = "declaration")
    protected String declaration;
    @XmlAttribute(name = "file")
    protected String file;
    @XmlAttribute(name = "schemaName")
    protected String schemaName;

    public String getDeclaration() {
        return declaration;
    }

    public String getFile() {
        return file;
    }

    public String getSchemaName() {
        return schemaName;
    }

}
