package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A transformation given implicitly by two referenced objects, origin then target, rather than by
 * explicit values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Implicit_transformation_3d", namespace = "urn:omg.org/plm20/informational/model", propOrder = {
    "transformationOrigin",
    "transformationTarget"
})
public class ImplicitTransformation3D
    extends Transformation3D
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    // An IDREF; the origin must have an XmlID and be marshalled in the same document.
    @XmlElement(name = "Transformation_origin", namespace = "urn:omg.org/plm20/informational/model", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object transformationOrigin;
    // Also required and written as an IDREF, so the target must be present in the same document
    // too.
    @XmlElement(name = "Transformation_target", namespace = "urn:omg.org/plm20/informational/model", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object transformationTarget;

    /**
     * Recupera il valore della proprietà transformationOrigin.
     * 
     * @return possible object is
     *         {@link Object }
     *         
     */
    public Object getTransformationOrigin() {
        return transformationOrigin;
    }

    /**
     * Imposta il valore della proprietà transformationOrigin.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setTransformationOrigin(Object value) {
        this.transformationOrigin = value;
    }

    /**
     * Recupera il valore della proprietà transformationTarget.
     * 
     * @return possible object is
     *         {@link Object }
     *         
     */
    public Object getTransformationTarget() {
        return transformationTarget;
    }

    /**
     * Imposta il valore della proprietà transformationTarget.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setTransformationTarget(Object value) {
        this.transformationTarget = value;
    }

}
