package wt.viewmarkup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AdditionalProperties extends Properties {

	static final long serialVersionUID = 1;

	public String toXMLString() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		storeToXML(out, null, "UTF-8");
		return out.toString("UTF-8");
	}
}
