package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Query for product_class.
 *  <p>Java class for Product_class_query complex type.
 *  <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Product_class_query"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:omg.org/plm20/computational/query/specific}SpecificQuery"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Id_scope" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Name_language" type="{http://www.w3.org/2001/XMLSchema}language" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Product_class_query", namespace = "urn:omg.org/plm20/computational/query/specific", propOrder = {
        "id",
        "idScope",
        "name",
        "nameLanguage"
})
public class ProductClassQuery
        extends SpecificQuery
        implements Serializable
{

    // Kept at 1 so serialized instances stay compatible while the field layout is unchanged.
    private final static long serialVersionUID = 1L;
    // Optional, so a null value is left out when marshalled.
    @XmlElement(name = "Id", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String id;
    // Optional. It is a separate element from Id, and the two are written in the order given by
    // propOrder.
    @XmlElement(name = "Id_scope", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String idScope;
    // Optional, and stored without any whitespace handling.
    @XmlElement(name = "Name", namespace = "urn:omg.org/plm20/computational/query/specific")
    protected String name;
    // CollapsedStringAdapter trims the ends and collapses inner runs of whitespace when reading,
    // so "  en  US " becomes "en US".
    @XmlElement(name = "Name_language", namespace = "urn:omg.org/plm20/computational/query/specific")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "language")
    protected String nameLanguage;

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
        this.id = value;
    }

    /**
     * Gets the value of the idScope property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdScope() {
        return idScope;
    }

    /**
     * Sets the value of the idScope property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdScope(String value) {
        this.idScope = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the nameLanguage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNameLanguage() {
        return nameLanguage;
    }

    /**
     * Sets the value of the nameLanguage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNameLanguage(String value) {
        // The setter stores the value as given; whitespace collapsing happens only when reading
        // through the adapter.
        this.nameLanguage = value;
    }

}
