package wt.ixb.impl.jaxb;

import wt.util.WTException;

public class JAXBConverter {

	public static String getIDTagName(String schemaType, String elementName) throws WTException {
		return Mapping.getIdTagName(schemaType);
	}

	public static String getRefTagName(String schemaType, String elementName) throws WTException {
		return Mapping.getRefTagName(schemaType);
	}

	public static boolean needMarshallFirst(String schemaType, Object object) throws WTException {
		return object != null && Mapping.getNeedMarshallFirstTagNames(schemaType).contains(JAXBUtil.getXmlTagName(object).getLocalPart());
	}
}
