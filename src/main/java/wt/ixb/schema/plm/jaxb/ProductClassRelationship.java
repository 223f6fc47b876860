package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A Informational_model entity that captures a relationship involving some Product_class and some Informational_model
 * entity.
 *  <p>Java class for Product_class_relationship complex type.
 *  <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Product_class_relationship"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:omg.org/plm20/informational/model}PLM_object"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Related" type="{http://www.w3.org/2001/XMLSchema}IDREF"/&gt;
 *         &lt;element name="Description" type="{urn:omg.org/plm20/informational/model}Translatable_string" minOccurs="0"/&gt;
 *         &lt;element name="Relation_type" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Product_class_relationship", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
        "related",
        "description",
        "relationType"
})
public class ProductClassRelationship
        extends PLMObject
        implements Serializable
{

    // Kept at 1 so serialized instances stay compatible while the field layout is unchanged.
    private final static long serialVersionUID = 1L;
    // Marshalled as an IDREF, so the referenced object must have an XmlID in the same document.
    @XmlElement(name = "Related", namespace = "urn:omg.org/plm20/informational/model", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object related;
    // Optional, so a null value is left out of the output.
    @XmlElement(name = "Description", namespace = "urn:omg.org/plm20/informational/model")
    protected TranslatableString description;
    // Required by the schema, but nothing here enforces it.
    @XmlElement(name = "Relation_type", namespace = "urn:omg.org/plm20/informational/model", required = true)
    protected String relationType;

    /**
     * Gets the value of the related property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getRelated() {
        return related;
    }

    /**
     * Sets the value of the related property.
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
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link TranslatableString }
     *     
     */
    public TranslatableString getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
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
     * Gets the value of the relationType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelationType() {
        return relationType;
    }

    /**
     * Sets the value of the relationType property.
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
