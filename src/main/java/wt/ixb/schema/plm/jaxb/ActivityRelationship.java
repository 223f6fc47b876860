package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for an activity relationship; propOrder fixes child element order as Related,
 * Description, Relation_type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Activity_relationship", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
    "related",
    "description",
    "relationType"
})
public class ActivityRelationship
    extends PLMObject
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Serialized as an IDREF, so the referenced object must carry an XmlID that is marshalled in
    // the same document, or marshalling fails.
    @XmlElement(name = "Related", namespace = "urn:omg.org/plm20/informational/model", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object related;
    // Optional; when null the element is omitted.
    @XmlElement(name = "Description", namespace = "urn:omg.org/plm20/informational/model")
    protected TranslatableString description;
    // Required by the schema; JAXB does not enforce this on marshal, so a null value produces
    // output that fails schema validation.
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
