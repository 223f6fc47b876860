package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A PLM_object representing the assignment of a role for each of some set of Informational_model entities to each of some set of person
 * in organization relationships
 *  <p>Java class for Person_organization_assignment complex type.
 *  <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Person_organization_assignment"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:omg.org/plm20/informational/model}PLM_object"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Is_applied_to" type="{http://www.w3.org/2001/XMLSchema}IDREFS"/&gt;
 *         &lt;element name="Role" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Description" type="{urn:omg.org/plm20/informational/model}Translatable_string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person_organization_assignment", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
        "isAppliedTo",
        "role",
        "description"
})
public class PersonOrganizationAssignment
        extends PLMObject
        implements Serializable
{

    // Kept at 1 so serialized instances stay compatible while the field layout is unchanged.
    private final static long serialVersionUID = 1L;
    // XmlList writes every referenced ID space-separated in one element. Each entry must carry an
    // XmlID, or it cannot be written as an IDREF.
    @XmlList
    @XmlElement(name = "Is_applied_to", namespace = "urn:omg.org/plm20/informational/model", required = true, nillable = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREFS")
    protected List<Object> isAppliedTo;
    // Required by the schema, but a null role is not rejected here.
    @XmlElement(name = "Role", namespace = "urn:omg.org/plm20/informational/model", required = true)
    protected String role;
    // Optional, so a null value leaves the element out.
    @XmlElement(name = "Description", namespace = "urn:omg.org/plm20/informational/model")
    protected TranslatableString description;

    /**
     * Gets the value of the isAppliedTo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the isAppliedTo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIsAppliedTo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getIsAppliedTo() {
        // Created lazily, so callers always receive a list and never null.
        if (isAppliedTo == null) {
            isAppliedTo = new ArrayList<Object>();
        }
        // Returns the live list, so there is no setter; callers change the contents through this
        // reference.
        return isAppliedTo;
    }

    /**
     * Gets the value of the role property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRole(String value) {
        this.role = value;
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

}
