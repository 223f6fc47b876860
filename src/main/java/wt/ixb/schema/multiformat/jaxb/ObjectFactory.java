package wt.ixb.schema.multiformat.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public DataExchangeFormats createDataExchangeFormats() {
        return new DataExchangeFormats();
    }
}
