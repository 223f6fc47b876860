package wt.change2;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTChangeInvestigationMasterIdentity extends ChangeIdentificationObject {

	static final long serialVersionUID = 1;

	private static final String CHANGE_CLASSNAME = "wt.change2.WTChangeInvestigation";

	private String number;

	private String name;

	public static WTChangeInvestigationMasterIdentity newWTChangeInvestigationMasterIdentity(WTChangeInvestigationMaster theObject) throws WTException {
		WTChangeInvestigationMasterIdentity identity = new WTChangeInvestigationMasterIdentity();
		identity.initialize(theObject);
		return identity;
	}

	protected void initialize(WTChangeInvestigationMaster theObject) throws WTException {
		super.initialize(theObject);
		number = theObject.getNumber();
		name = theObject.getName();
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getIdentity() {
		return super.getIdentity() + getNumber();
	}

	@Override
	protected void setToObject(Identified thePersist) throws WTException {
		try {
			((WTChangeInvestigationMaster) thePersist).setNumber(number);
			((WTChangeInvestigationMaster) thePersist).setName(name);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	@Override
	protected String getChangeClassname() {
		return CHANGE_CLASSNAME;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(number);
		output.writeObject(name);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		number = (String) input.readObject();
		name = (String) input.readObject();
	}
}
