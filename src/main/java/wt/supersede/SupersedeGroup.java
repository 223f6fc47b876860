package wt.supersede;

import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SupersedeGroup extends WTObject implements Federatable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = SupersedeGroup.class.getName();

	FederatableInfo federatableInfo;
	transient WTCollection superseded = new WTHashSet();
	transient WTCollection superseding = new WTHashSet();

	public static SupersedeGroup newSupersedeGroup() throws WTException {
		SupersedeGroup instance = new SupersedeGroup();
		instance.initialize();
		return instance;
	}

	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

	public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		this.federatableInfo = federatableInfo;
	}

	public WTCollection getSuperseded() {
		return superseded;
	}

	public WTCollection getSuperseding() {
		return superseding;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
