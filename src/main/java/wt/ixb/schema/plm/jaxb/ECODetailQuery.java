package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Detail query binding in the pdtnet query namespace; child order is Add_documents, then
 * Document_role.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECO_detail_query", namespace = "urn:omg.org/plm20/computational/query/pdtnet", propOrder = {
    "addDocuments",
    "documentRole"
})
public class ECODetailQuery
    extends GeneralDetailQuery
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // A boxed Boolean, so null means the element is absent, which is distinct from false.
    @XmlElement(name = "Add_documents", namespace = "urn:omg.org/plm20/computational/query/pdtnet")
    protected Boolean addDocuments;
    // Optional; omitted when null.
    @XmlElement(name = "Document_role", namespace = "urn:omg.org/plm20/computational/query/pdtnet")
    protected String documentRole;

    /**
     * Recupera il valore della proprietà addDocuments.
     * 
     * @return possible object is
     *         {@link Boolean }
     *         
     */
    public Boolean isAddDocuments() {
        return addDocuments;
    }

    /**
     * Imposta il valore della proprietà addDocuments.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAddDocuments(Boolean value) {
        this.addDocuments = value;
    }

    /**
     * Recupera il valore della proprietà documentRole.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getDocumentRole() {
        return documentRole;
    }

    /**
     * Imposta il valore della proprietà documentRole.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocumentRole(String value) {
        this.documentRole = value;
    }

}
