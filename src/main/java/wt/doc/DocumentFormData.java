package wt.doc;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

import wt.util.WTPropertyVetoException;

public class DocumentFormData implements Serializable {
	static final long serialVersionUID = 1;

	private final Hashtable documentAttributes;

	public DocumentFormData(Map attributes) throws WTPropertyVetoException {
		documentAttributes = new Hashtable(attributes);
	}

	public String getDocumentAttributes(String name) {
		Object value = documentAttributes.get(name);
		return (value == null) ? null : value.toString();
	}
}
