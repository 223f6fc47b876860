package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * Constraint for boolean values with no fields of its own; its stream form is a version long
 * followed by the superclass data.
 */
abstract public class BooleanContentConstraint extends ValueContentConstraint
		implements Externalizable {
	private static final String RESOURCE = "wt.iba.constraint.constraintResource";
	private static final String CLASSNAME = BooleanContentConstraint.class.getName();
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 7499757373044663114L;
	protected static final long OLD_FORMAT_VERSION_UID = -517994734142836641L;

	public BooleanContentConstraint() {
		//	public constructor for Externalizable.
	}

	/**
	 * Method for Externalizable implementation
	 */
	public void writeExternal(ObjectOutput output)
			throws IOException {
		// The version long must come before the superclass data, because readExternal reads it
		// first to choose the format.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Method for Externalizable implementation
	 */
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException {
		long readSerialVersion = input.readLong();
		readVersion(this, input, readSerialVersion, false, false);
	}

	/**
	 * Reads the stream for the given version; older versions are handled by
	 * readOldVersion and flagged for rewrite when read from the PDS.
	 */
	protected boolean readVersion(BooleanContentConstraint persistable,
			ObjectInput input,
			long readSerialVersion, boolean superalreadypatched, boolean localonly)
			throws IOException, ClassNotFoundException {
		boolean converted = true;
		if (readSerialVersion == EXTERNALIZATION_VERSION_UID) {
			converted = readVersion7499757373044663114L(input, readSerialVersion, localonly);
		} else {
			// Any other version goes through readOldVersion; blobs read from the PDS are then
			// flagged to be rewritten in the current format.
			converted = readOldVersion(input, readSerialVersion, superalreadypatched, localonly);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return converted;

	}

	private boolean readOldVersion(ObjectInput input, long readSerialVersion, boolean superalreadypatched,
			boolean localonly)
			throws IOException, ClassNotFoundException {
		boolean converted = true;

		// This format stored nothing for this class, so there is nothing to read.
		if (readSerialVersion == OLD_FORMAT_VERSION_UID) {
			// class matches implementation of this method.
		} else {

			// The nested call below passes localonly as true; a version unknown to this class at
			// that point is an error.
			if (localonly) {
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}

			// An unknown version is handed to the superclass. Unless it is 957977401221134810L, a
			// second version long for this class follows and is read with localonly set.
			converted = super.readVersion(this, input, readSerialVersion, false, false);

			if (converted && !superalreadypatched && readSerialVersion != 957977401221134810L) {
				long serial = input.readLong();
				readVersion(this, input, serial, false, true);
			}

		}

		return converted;
	}

	/**
	 * Get the name of the class that will be used by the user interface
	 * to instantiate a graphical object that will allow the user to graphically 
	 * edit the value.
	 */
	public String getInlineValueEditorClassname() {
		return new String("wt.clients.iba.widgets.InlineBooleanValueEditorWidget");
	}

	/**
	 * Get the name of the function that will be used to filter key 
	 * events when editing values on the client.  
	 */
	public String getKeyEventFiltername() {
		return "kef00";
	}

	private boolean readVersion7499757373044663114L(
			ObjectInput input, long readSerialVersion,
			boolean localonly)
			throws IOException, ClassNotFoundException {
		// With localonly set, the superclass data was already read by super.readVersion and must
		// not be read again.
		if (!localonly) {
			super.readExternal(input);
		}
		return true;
	}

}
