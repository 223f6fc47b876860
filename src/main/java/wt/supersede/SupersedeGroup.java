package wt.supersede;

import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SupersedeGroup extends WTObject implements Federatable, IBAHolder {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = SupersedeGroup.class.getName();

	FederatableInfo federatableInfo;
	transient WTCollection superseded = new WTHashSet();
	transient WTCollection superseding = new WTHashSet();
	transient AttributeContainer theAttributeContainer;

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

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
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
