package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="changeDirective", type=WTChangeDirective.class),
		roleB=@GeneratedRole(name="changeAction", type=ChangeAction.class)
		)
public class Action extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = Action.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public static Action newAction(WTChangeDirective changeDirective, ChangeAction changeAction) throws WTException {
		Action instance = new Action();
		instance.initialize(changeDirective, changeAction);
		return instance;
	}

	public WTChangeDirective getChangeDirective() {
		return (WTChangeDirective) getRoleAObject();
	}

	public ChangeAction getChangeAction() {
		return (ChangeAction) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
	}
}
