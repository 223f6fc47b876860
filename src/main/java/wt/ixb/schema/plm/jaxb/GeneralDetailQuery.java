package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "General_detail_query", namespace = "urn:omg.org/plm20/computational/query/pdtnet")
public abstract class GeneralDetailQuery
    implements Serializable
{

    private final static long serialVersionUID = 1L;

}
