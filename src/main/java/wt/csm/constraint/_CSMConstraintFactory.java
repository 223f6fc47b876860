package wt.csm.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.iba.constraint.AbstractConstraintGroupFactory;

public abstract class _CSMConstraintFactory extends AbstractConstraintGroupFactory implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = CSMConstraintFactory.class.getName();
	public static final long EXTERNALIZATION_VERSION_UID = 7535684327190336346L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	protected void super_readExternal_CSMConstraintFactory(ObjectInput input) throws IOException, ClassNotFoundException {
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		readVersion7535684327190336346L(input, version, false);
	}

	abstract boolean readVersion7535684327190336346L(ObjectInput input, long ver, boolean resolveSuper) throws IOException, ClassNotFoundException;
}
