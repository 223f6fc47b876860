package wt.ixb.schema.multiformat.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "exchangeFormat")
@XmlEnum
public enum ExchangeFormat {

    PART_21,
    PART_28;

}
