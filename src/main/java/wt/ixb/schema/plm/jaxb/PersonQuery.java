package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Query for person information.
 *  <p>Java class for Person_query complex type.
 *  <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Person_query"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:omg.org/plm20/computational/query/specific}SpecificQuery"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Role" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Person_name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Organization_id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person_query", namespace = "urn:omg.org/plm20/computational/query/specific", propOrder = {
        "id",
        "role",
        "personName",
        "organizationId"
})
public class PersonQuery
        extends SpecificQuery
        implements Serializable
{

    // Kept at 1 so serialized instances stay compatible while the field layout is unchanged.
    private final static long serialVersionUID = 1L;
    // Every criterion in this query is optional. A null field is simply left out of the XML.
    @XmlElement(name = "Id", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String id;
    // Optional. The order of the written elements follows propOrder, not the order the setters are
    // called.
    @XmlElement(name = "Role", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String role;
    // Optional, and stored as written, without any whitespace adapter.
    @XmlElement(name = "Person_name", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String personName;
    // Optional. A null value omits Organization_id from the output.
    @XmlElement(name = "Organization_id", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String organizationId;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        // Accepts null, which later removes the Id element from the marshalled query.
        this.id = value;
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
     * Gets the value of the personName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPersonName() {
        return personName;
    }

    /**
     * Sets the value of the personName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPersonName(String value) {
        this.personName = value;
    }

    /**
     * Gets the value of the organizationId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Sets the value of the organizationId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrganizationId(String value) {
        this.organizationId = value;
    }

}
