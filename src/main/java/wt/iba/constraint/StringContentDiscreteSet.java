package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Restricts string values to a fixed set of allowed strings. Its stream form is a version long,
 * then the parent data, then the Vector of allowed strings.
 */
public class StringContentDiscreteSet extends StringContentConstraint
		implements DiscreteSetConstraint, Externalizable {
	private static final String RESOURCE = "wt.iba.constraint.constraintResource";
	private static final String CLASSNAME = StringContentDiscreteSet.class.getName();
	/**
	 * initialize stores the caller's Vector itself rather than a copy, and getDiscreteSet returns
	 * that same Vector, so changes made through either reference alter the set.
	 */
	private Vector stringSet = new Vector();
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = -7791362042863237887L;
	protected static final long OLD_FORMAT_VERSION_UID = -520542237773374239L;
	/**
	 * params[0] is rebuilt from stringSet each time a description or message is built.
	 */
	private String[] params = new String[1];

	public StringContentDiscreteSet() {
		//	public constructor for Externalizable.
	}

	/**
	 * Method for Externalizable implementation
	 */
	public void writeExternal(ObjectOutput output)
			throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// The Vector must come last, because readVersion_7791362042863237887L reads the parent
		// data first and then the Vector.
		output.writeObject(stringSet);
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
	protected boolean readVersion(StringContentDiscreteSet persistable,
			ObjectInput input,
			long readSerialVersion, boolean superalreadypatched, boolean localonly)
			throws IOException, ClassNotFoundException {
		boolean converted = true;
		if (readSerialVersion == EXTERNALIZATION_VERSION_UID) {
			converted = readVersion_7791362042863237887L(input, readSerialVersion, localonly);
		} else {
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

		if (readSerialVersion == OLD_FORMAT_VERSION_UID) {
			// This old format held only the Vector, with no parent data before it.
			stringSet = (Vector) input.readObject();
		} else {

			if (localonly) {
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}

			converted = super.readVersion(this, input, readSerialVersion, false, false);

			// When the parent version is 7499757373044663114L, the parent's current format, no
			// second version long follows.
			if (converted && !superalreadypatched && readSerialVersion != 7499757373044663114L) {
				long serial = input.readLong();
				// This resolves to this class's readVersion; with localonly set it reads only the
				// Vector.
				readVersion(this, input, serial, false, true);
			}

		}

		return converted;
	}

	/**
	 * Get the conceptual class name of this constraint.
	 */
	public String getConceptualClassname() {
		// Always returns this class's name, even when called on a subclass.
		return CLASSNAME;
	}

	/**
	 * Creates a <code>StringContentDiscreteSet</code> given a list of 
	 * <code>String</code>.
	 *
	 * @param StringSet a set of valid values, represented as strings.
	 */
	public static StringContentDiscreteSet newStringContentDiscreteSet(Vector StringSet)
			throws WTException {
		StringContentDiscreteSet contentDiscreteSet = new StringContentDiscreteSet();
		contentDiscreteSet.initialize(StringSet);
		return contentDiscreteSet;
	}

	/**
	 * Initialize this <code>StringContentDiscreteSet</code> with the values 
	 * specified.
	 * @param StringSet a set of valid values, represented as strings.
	 */
	protected void initialize(Vector StringSet) throws WTException {
		stringSet = StringSet;
	}

	/**
	 * Creates a <code>StringContentDiscreteSet</code> that is empty.<br>
	 */
	public static StringContentDiscreteSet newStringContentDiscreteSet()
			throws WTException {
		StringContentDiscreteSet contentDiscreteSet = new StringContentDiscreteSet();
		contentDiscreteSet.initialize();
		return contentDiscreteSet;
	}

	/**
	 * Get a short description associated with the constraint that can be 
	 * presented to the client.  The description must be localized to the 
	 * appropriate language.
	 *
	 * @param locale the locale of the description.
	 */
	public java.lang.String getShortDescription(java.util.Locale locale) {
		// params[0] holds the allowed values joined with ", ", for example "A, B, C" for the set
		// A, B, C.
		populateParams();
		return WTMessage.getLocalizedMessage(RESOURCE, "sdsmsg0", params, locale);
	}

	/**
	 * Get a description associated with the constraint that can be presented 
	 * to the client.  The description must be localized to the appropriate 
	 * language.
	 *
	 * @param locale the locale of the description.
	 */
	public java.lang.String getLongDescription(java.util.Locale locale) {
		populateParams();
		return WTMessage.getLocalizedMessage(RESOURCE, "sdsmsg1", params, locale);
	}

	/**
	 * Get the name to be presented to the client representing the type of 
	 * <code>ContentConstraint</code> object instantiated.  The name must be 
	 * localized to the appropriate language.
	 *
	 * @param locale the locale of the name.
	 */
	public java.lang.String getDisplayName(java.util.Locale locale) {
		populateParams();
		return WTMessage.getLocalizedMessage(RESOURCE, "sdsmsg2", params, locale);
	}

	/**
	 * Check if the specified value added to the container satisfies the 
	 * constraint.
	 *
	 * @param cntr the container to which the new value will be applied
	 * @param val the new value to test for validity
	 * @throws IBAConstraintException if the specified new value is invalid
	 */
	public boolean isAddValueValid(AttributeContainer cntr, AbstractValueView val)
			throws IBAConstraintException {
		dumpState("isAddValueValid()", val);
		// Values that are not StringValueDefaultView are not checked against the set.
		if (!(val instanceof StringValueDefaultView)) {
			return true;
		}
		// A value in state 4 is accepted on add without a check; the update and plain validity
		// checks have no such exemption.
		if (val.getState() == 4) {
			return true;
		}

		return checkValue(cntr, val);
	}

	/**
	 * Check if the specified value updated in the container satisfies the 
	 * constraint.
	 *
	 * @param cntr the container to which the new value will be applied
	 * @param val the new value to test for validity
	 * @throws IBAConstraintException if the specified new value is invalid
	 */
	public boolean isUpdateValueValid(AttributeContainer cntr, AbstractValueView val)
			throws IBAConstraintException {
		dumpState("isUpdateValueValid()", val);
		if (!(val instanceof StringValueDefaultView)) {
			return true;
		}

		return checkValue(cntr, val);
	}

	/**
	 * Check if deleting the specified value from the container satisfies the 
	 * constraint; always true for this constraint.
	 *
	 * @param cntr the container from which the value will be deleted
	 * @param val the value to delete
	 */
	public boolean isDeleteValueValid(AttributeContainer cntr, AbstractValueView val)
			throws IBAConstraintException {
		dumpState("isDeleteValueValid()", val);
		return true;
	}

	/**
	 * Check if the specified value in the container satisfies the 
	 * constraint.
	 *
	 * @param cntr the container to which the value is applied
	 * @param val the value to test for validity
	 * @throws IBAConstraintException if the specified value is invalid
	 */
	public boolean isValueValid(AttributeContainer cntr, AbstractValueView val)
			throws IBAConstraintException {
		dumpState("isValueValid()", val);
		if (!(val instanceof StringValueDefaultView)) {
			return true;
		}
		return checkValue(cntr, val);
	}

	/**
	 * Get the name of the class that will be used by the user interface 
	 * to instantiate a graphical object that will allow the user to graphically 
	 * edit the value.
	 */
	public String getEditorPanelClassname() {
		return new String("wt.clients.csm.widgets.StringContentDiscreteSetWidget");
	}

	/**
	 * Get the discrete set that was specified as part of this discrete set 
	 * constraint.
	 *
	 * @return the discrete set specified as part of this discrete set 
	 * constraint, as a <code>Vector</code> of <code>String</code> objects.
	 */
	public Vector getDiscreteSet() {
		return stringSet;
	}

	private boolean readVersion_7791362042863237887L(
			ObjectInput input, long readSerialVersion,
			boolean localonly)
			throws IOException, ClassNotFoundException {
		// With localonly set, the parent data was already read by super.readVersion, but the
		// Vector is still read below.
		if (!localonly) {
			super.readExternal(input);
		}

		stringSet = (Vector) input.readObject();
		return true;
	}

	private boolean checkValue(AttributeContainer cntr, AbstractValueView val)
			throws IBAConstraintException {
		String value = ((StringValueDefaultView) val).getValue();
		Enumeration e = stringSet.elements();
		boolean isInSet = false;
		while (e.hasMoreElements()) {
			// Matching uses String.equals, so it is exact and case-sensitive; an empty set rejects
			// every value.
			if (value.equals((String) e.nextElement())) {
				isInSet = true;
				break;
			}
		}

		// A value outside the set throws, so callers only ever see true or an exception; the
		// message reuses key "sdsmsg1" with the joined list.
		if (!isInSet) {
			populateParams();
			throw new IBAConstraintException(RESOURCE, "sdsmsg1", params);
		}

		return isInSet;
	}

	private void populateParams() {
		if (params != null) {
			int listCount = 0;
			StringBuffer sbuff = new StringBuffer();
			if (stringSet != null) {
				Enumeration e = stringSet.elements();
				while (e.hasMoreElements()) {
					String aListObject = (String) e.nextElement();
					// Only the first element is appended without a separator, so the joined list
					// has no leading ", ".
					if (listCount <= 0)
						sbuff.append(aListObject);
					else
						sbuff.append(", " + aListObject);
					listCount++;
				}
			}
			params[0] = sbuff.toString();
		}
	}

	public String getInlineValueEditorClassname() {
		return new String("wt.clients.iba.widgets.InlineStringDiscreteSetEditorWidget");
	}

}
