package wt.ixb.part21.formatter;

public class AttributeInfo {

	private String attribute;
	private boolean optional;
	private boolean simpleType;
	private boolean simpleXmlType;

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isSimpleType() {
		return simpleType;
	}

	public void setSimpleType(boolean simpleType) {
		this.simpleType = simpleType;
	}

	public boolean isSimpleXmlType() {
		return simpleXmlType;
	}

	public void setSimpleXmlType(boolean simpleXmlType) {
		this.simpleXmlType = simpleXmlType;
	}

	public String toString() {
		return attribute + (optional ? " (optional" : " (required") + (simpleType ? ", simple" : ", complex")
				+ (simpleXmlType ? ", simple xml)" : ", complex xml)");
	}
}
