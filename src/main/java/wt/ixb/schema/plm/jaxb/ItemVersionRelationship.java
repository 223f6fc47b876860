package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A Informational_model entity that captures a relationship involving some Item_version
 *  <p>Java class for Item_version_relationship complex type.
 *  <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Item_version_relationship"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:omg.org/plm20/informational/model}PLM_object"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Related" type="{http://www.w3.org/2001/XMLSchema}IDREF"/&gt;
 *         &lt;element name="Description" type="{urn:omg.org/plm20/informational/model}Translatable_string" minOccurs="0"/&gt;
 *         &lt;element name="Relation_type" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Change" type="{urn:omg.org/plm20/informational/model}Change" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Item_version_relationship", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
        "related",
        "description",
        "relationType",
        "change"
})
public class ItemVersionRelationship
        extends PLMObject
        implements Serializable
{

    // Kept at 1 so serialized instances stay compatible while the field layout is unchanged; alter
    // it only when a field change would break that.
    private final static long serialVersionUID = 1L;
    // Marshalled as an IDREF, so the referent must carry an XmlID in the same document, or
    // marshalling has no identifier to write.
    @XmlElement(name = "Related", namespace = "urn:omg.org/plm20/informational/model", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object related;
    // Optional, so a null description means the element is omitted when marshalled.
    @XmlElement(name = "Description", namespace = "urn:omg.org/plm20/informational/model")
    protected TranslatableString description;
    // Required by the schema, but nothing here checks it, so a null value is passed through
    // unchecked.
    @XmlElement(name = "Relation_type", namespace = "urn:omg.org/plm20/informational/model", required = true)
    protected String relationType;
    // Repeating element. Each Change becomes one Change element, and an absent list and an empty
    // list give the same output.
    @XmlElement(name = "Change", namespace = "urn:omg.org/plm20/informational/model")
    protected List<Change> change;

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

    /**
     * Gets the value of the change property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the change property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChange().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Change }
     * 
     * 
     */
    public List<Change> getChange() {
        // Created lazily, so the getter never returns null and callers can add to it directly.
        if (change == null) {
            change = new ArrayList<Change>();
        }
        // Hands back the live list, so later edits by a caller change what is marshalled.
        return change;
    }

}
