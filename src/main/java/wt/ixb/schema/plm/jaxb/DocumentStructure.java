package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for a document structure link; child order is Related, Description, Relation_type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document_structure", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
    "related",
    "description",
    "relationType"
})
public class DocumentStructure
    extends PLMObject
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // An IDREF reference, so the related object must carry an XmlID and be marshalled in the same
    // document.
    @XmlElement(name = "Related", namespace = "urn:omg.org/plm20/informational/model", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object related;
    // Optional; not written when null.
    @XmlElement(name = "Description", namespace = "urn:omg.org/plm20/informational/model")
    protected TranslatableString description;
    // Schema-required, but a null value is accepted here and yields invalid output.
    @XmlElement(name = "Relation_type", namespace = "urn:omg.org/plm20/informational/model", required = true)
    protected String relationType;

    /**
     * Recupera il valore della proprietà related.
     * 
     * @return possible object is
     *         {@link Object }
     *         
     */
    public Object getRelated() {
        return related;
    }

    /**
     * Imposta il valore della proprietà related.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setRelated(Object value) {
        this.related = value;
    }

    /**
     * Recupera il valore della proprietà description.
     * 
     * @return possible object is
     *         {@link TranslatableString }
     *         
     */
    public TranslatableString getDescription() {
        return description;
    }

    /**
     * Imposta il valore della proprietà description.
     * 
     * @param value
     *     allowed object is
     *     {@link TranslatableString }
     *     
     */
    public void setDescription(TranslatableString value) {
        this.description = value;
    }

    /**
     * Recupera il valore della proprietà relationType.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getRelationType() {
        return relationType;
    }

    /**
     * Imposta il valore della proprietà relationType.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelationType(String value) {
        this.relationType = value;
    }

}
