package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Has no Related element of its own; the parent class supplies any link fields, and these two
 * follow them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "General_item_instance_relationship", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
    "relationType",
    "description"
})
public class GeneralItemInstanceRelationship
    extends ItemInstanceRelationship
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // Required by the schema, but nothing here rejects null.
    @XmlElement(name = "Relation_type", namespace = "urn:omg.org/plm20/informational/model", required = true)
    protected String relationType;
    // Optional; omitted when null.
    @XmlElement(name = "Description", namespace = "urn:omg.org/plm20/informational/model")
    protected TranslatableString description;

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

}
