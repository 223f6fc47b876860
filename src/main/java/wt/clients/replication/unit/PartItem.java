package wt.clients.replication.unit;

import wt.part.PartType;
import wt.part.Source;
import wt.part.WTPart;
import wt.util.WTPropertyVetoException;

public class PartItem {

	private WTPart part;

	public PartItem(WTPart part) {
		this.part = part;
	}

	public WTPart getPart() {
		return part;
	}

	public String getNumber() {
		return part.getNumber();
	}

	public void setNumber(String number) throws WTPropertyVetoException {
		part.setNumber(number);
	}

	public String getName() {
		return part.getName();
	}

	public void setName(String name) throws WTPropertyVetoException {
		part.setName(name);
	}

	public Source getSource() {
		return part.getSource();
	}

	public void setSource(Source source) {
		part.setSource(source);
	}

	public PartType getType() {
		return part.getPartType();
	}

	public void setType(PartType type) {
		part.setPartType(type);
	}
}
