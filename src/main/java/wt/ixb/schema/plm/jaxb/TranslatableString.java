package wt.ixb.schema.plm.jaxb;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Translatable_string", namespace = "urn:omg.org/plm20/informational/core", propOrder = {
    "localisedString"
})
public class TranslatableString
    implements Serializable
{

    private final static long serialVersionUID = 1L;
    @XmlElement(name = "Localised_string", namespace = "urn:omg.org/plm20/informational/core", required = true)
    protected List<LocalisedString> localisedString;

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class LocalisedString
        implements Serializable
    {

        private final static long serialVersionUID = 1L;
        @XmlValue
        protected String value;
        @XmlAttribute(name = "language_code")
        protected String languageCode;

    }

}
