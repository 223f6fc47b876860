package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Query binding in the specific query namespace, distinct from the informational model namespace
 * used by the relationship types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document_version_query", namespace = "urn:omg.org/plm20/computational/query/specific", propOrder = {
    "id",
    "idScope"
})
public class DocumentVersionQuery
    extends SpecificQuery
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Optional; a null id is omitted from the output rather than written empty.
    @XmlElement(name = "Id", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String id;
    // Optional scope qualifying the id; omitted when null.
    @XmlElement(name = "Id_scope", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String idScope;

    /**
     * Recupera il valore della proprietà id.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getId() {
        return id;
    }

    /**
     * Imposta il valore della proprietà id.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Recupera il valore della proprietà idScope.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getIdScope() {
        return idScope;
    }

    /**
     * Imposta il valore della proprietà idScope.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdScope(String value) {
        this.idScope = value;
    }

}
