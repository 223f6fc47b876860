package wt.clients.replication.unit;

import wt.clients.beans.explorer.WTBusinessObject;
import wt.part.PartType;
import wt.part.Source;
import wt.part.WTPart;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PartItem extends WTBusinessObject {

	private ConfigSpecItem configSpecItem;

	public PartItem(WTPart part) {
		super(part.getNumber(), part);
	}

	public ConfigSpecItem getConfigSpecItem() {
		return configSpecItem;
	}

	public void setConfigSpecItem(ConfigSpecItem configSpecItem) {
		this.configSpecItem = configSpecItem;
	}

	public UsesInterfaceList getUsesInterfaceList() throws WTException {
		return new UsesInterfaceList(this);
	}

	public WTPart getPart() {
		return (WTPart) getObject();
	}

	public String getNumber() {
		return getPart().getNumber();
	}

	public void setNumber(String number) throws WTPropertyVetoException {
		getPart().setNumber(number);
	}

	public String getName() {
		return getPart().getName();
	}

	public void setName(String name) throws WTPropertyVetoException {
		getPart().setName(name);
	}

	public Source getSource() {
		return getPart().getSource();
	}

	public void setSource(Source source) {
		getPart().setSource(source);
	}

	public PartType getType() {
		return getPart().getPartType();
	}

	public void setType(PartType type) {
		getPart().setPartType(type);
	}
}
