/*
 * Holds one URL-typed attribute value: the URL string, a description and the URL attribute
 * definition it belongs to. The value and description setters first check the text against the
 * limits of a fresh URLValue, and only fall back to a stored-length check for some vetoes. Both
 * setters share one cached upper limit held in a static field. Serialization writes a version
 * long, the superclass state and then the three fields. Reading picks the current or the old
 * layout from that long, or hands unknown longs to the superclass and then reads a second long.
 */
package wt.iba.value.litevalue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.Collator;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.value.IBAValueException;
import wt.iba.value.URLValue;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Value class for URL attribute.
 */
public class URLValueDefaultView extends AbstractContextualValueDefaultView
        implements Externalizable {
	private static final String RESOURCE = "wt.iba.value.litevalue.litevalueResource";

	private static final String CLASSNAME = URLValueDefaultView.class.getName();

	/**
	 * Class name used to ask WTIntrospector for the "value" and "description" property descriptors
	 * of URLValue when the length limit is first needed.
	 */
	private static final String URLVALUECLASSNAME = URLValue.class.getName();

	/** @serial */
	private URLDefView urlDefinition;
	/** @serial */
	private String value;
	/** @serial */
	private String description;
	static final long serialVersionUID = 1;
	/**
	 * Written first by writeExternal; readVersion compares the leading long against it to choose
	 * the current layout.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 3196217874480715308L;
	/**
	 * Marks the older layout, which carries description, definition and value but no superclass
	 * state.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = -4971178647306495905L;
	/**
	 * Cached length limit shared by setValue and setDescription; any value below 1 means not
	 * looked up yet, so whichever setter first reaches the lookup fixes the limit for both.
	 */
	static int VALUE_UPPER_LIMIT = -1;

	private static transient final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Field order here must match readVersion3196217874480715308L exactly: version long,
	 * superclass state, description, definition, value; reordering either side misassigns the
	 * objects on read.
	 */
	public void writeExternal(ObjectOutput stream) throws IOException {
		stream.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(stream);
		stream.writeObject(description);
		stream.writeObject(urlDefinition);
		stream.writeObject(value);
	}

	/**
	 * The leading long chosen by writeExternal decides the layout; readVersion is entered with
	 * passThrough and superDone both false.
	 */
	public void readExternal(ObjectInput stream) throws IOException,
			ClassNotFoundException {
		long version = stream.readLong();
		readVersion(this, stream, version, false, false);
	}

	/**
	 * Returns true when the stream was read in the current layout; for any other long the result
	 * comes from readOldVersion, which may recurse back here with superDone true.
	 */
	protected boolean readVersion(URLValueDefaultView instance,
			ObjectInput stream, long version, boolean passThrough,
			boolean superDone) throws IOException, ClassNotFoundException {
		int i = 1;
		if (version == EXTERNALIZATION_VERSION_UID) {
			// superDone is passed on, so a nested call skips re-reading the superclass state.
			return readVersion3196217874480715308L(stream, version, superDone);
		}

		boolean result = readOldVersion(stream, version, passThrough, superDone);
		// After an old-format read from a PDS stream, the helper is asked to rewrite the stored
		// blob, presumably in the current layout.
		if ((stream instanceof PDSObjectInput)) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return result;
	}

	/**
	 * The old format holds only the three fields and no superclass state. Any other UID is offered
	 * to the superclass first. Then, unless passThrough is set, a second version long is read
	 * and resolved with superDone true, so an unknown UID at that level throws.
	 */
	private boolean readOldVersion(ObjectInput stream, long version,
			boolean passThrough, boolean superDone) throws IOException,
			ClassNotFoundException {
		boolean result = true;

		if (version == OLD_FORMAT_VERSION_UID) {
			this.description = ((String) stream.readObject());
			this.urlDefinition = ((URLDefView) stream.readObject());
			this.value = ((String) stream.readObject());
		} else {
			if (superDone) {
				throw new InvalidClassException(CLASSNAME, new StringBuilder()
						.append("Local class not compatible: stream classdesc externalizationVersionUID=")
						.append(version).append(" local class externalizationVersionUID=")
						.append(EXTERNALIZATION_VERSION_UID).toString());
			}

			// Skipped entirely when superDone is true, because the exception above is thrown
			// first.
			result = super.readVersion(this, stream, version, false, false);
			if ((result) && (!passThrough)) {
				// For this one version long no second version long is read after the superclass
				// data; for others the next long selects this class's layout, with superDone true
				// so the superclass state is not read twice.
				if (version != -4310650815928064781L) {
					version = stream.readLong();
					readVersion(this, stream, version, false, true);
				}
			}
		}
		return result;
	}

	public URLDefView getUrlDefinition() {
		return this.urlDefinition;
	}

	public void setUrlDefinition(URLDefView url) throws WTPropertyVetoException {
		this.urlDefinition = url;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Validation runs against a throwaway URLValue; a veto whose message lacks "20" is rethrown,
	 * otherwise the value is rechecked by stored length and accepted if it fits, so a null value
	 * under such a veto is always accepted.
	 */
	public void setValue(String value) throws WTPropertyVetoException {
		try {
			new URLValue().setValue(value);
		} catch (WTPropertyVetoException wtpre) {
			if (!wtpre.getLocalizedMessage().contains("20")) {
				throw wtpre;
			}

			// The limit comes from the "UpperLimit" entry of the URLValue "value" descriptor,
			// looked up once and then kept in the static field.
			if (VALUE_UPPER_LIMIT < 1) {
				try {
					PropertyDescriptor pd = WTIntrospector.getClassInfo(
							URLVALUECLASSNAME).getPropertyDescriptor("value");
					VALUE_UPPER_LIMIT = ((Integer) (pd
							.getValue("UpperLimit"))).intValue();
				} catch (WTIntrospectionException wte) {
					// Introspection failure leaves a limit of 200, which also stops later lookups
					// because 200 is not below 1.
					VALUE_UPPER_LIMIT = 200;
				}
			}

			if ((value != null)
					&& (!(PersistenceHelper.checkStoredLength(value.toString(),
							VALUE_UPPER_LIMIT, true)))) {
				WTMessage wtm = new WTMessage(
						"com.ptc.core.htmlcomp.attribute.attributeResource",
						"urlLinkLabel", null);

				// The reported maximum is the smaller of the cached limit and the database string
				// size divided by bytes per character; with a limit of 200 and a quotient above
				// 200 the message shows 200, plus the actual length.
				Object[] obj = {
						wtm.getLocalizedMessage(),
						String.valueOf(Math.min(VALUE_UPPER_LIMIT,
								PersistenceHelper.DB_MAX_SQL_STRING_SIZE
										/ PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
						Integer.valueOf(value.length()) };

				throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						"LENGTH_EXCEED_MAX_LIMIT_CHARACTER", obj,
						new PropertyChangeEvent(this, "value", this.value,
								value));
			}

		}

		// Reached when no veto was thrown or when a veto was absorbed by the stored-length check;
		// setStateDirty follows so the change is tracked.
		this.value = value;
		setStateDirty();
	}

	private void valueValidate(String value) throws WTPropertyVetoException {
		if ((value != null) && (value.length() > 200)) {
			Object[] obs = { new PropertyDisplayName(CLASSNAME, "value"), "200" };
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.UPPER_LIMIT,
					obs,
					new PropertyChangeEvent(this, "value", this.value, value));
		}
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		try {
			new URLValue().setDescription(description);
		} catch (WTPropertyVetoException wtpre) {
			if (!wtpre.getLocalizedMessage().contains("20")) {
				throw wtpre;
			}

			// Same lazy lookup as in setValue but from the "description" descriptor; if setValue
			// filled the static limit first, this lookup is skipped.
			if (VALUE_UPPER_LIMIT < 1) {
				try {
					PropertyDescriptor pd = WTIntrospector.getClassInfo(
							URLVALUECLASSNAME).getPropertyDescriptor(
							"description");
					VALUE_UPPER_LIMIT = ((Integer) (pd
							.getValue("UpperLimit"))).intValue();
				} catch (WTIntrospectionException wte) {
					VALUE_UPPER_LIMIT = 200;
				}
			}

			if ((description != null)
					&& (!(PersistenceHelper.checkStoredLength(description.toString(),
							VALUE_UPPER_LIMIT, true)))) {
				WTMessage wtm = new WTMessage(
						"com.ptc.core.htmlcomp.attribute.attributeResource",
						"urlLinkValue", null);

				Object[] obj = {
						wtm.getLocalizedMessage(),
						String.valueOf(Math.min(VALUE_UPPER_LIMIT,
								PersistenceHelper.DB_MAX_SQL_STRING_SIZE
										/ PersistenceHelper.DB_MAX_BYTES_PER_CHAR)),
						Integer.valueOf(description.length()) };

				throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						"LENGTH_EXCEED_MAX_LIMIT_CHARACTER", obj,
						new PropertyChangeEvent(this, "description",
								this.description, description));
			}

		}

		// Like setValue, this setter marks the state dirty.
		this.description = description;
		setStateDirty();
	}

	private void descriptionValidate(String description)
			throws WTPropertyVetoException {
		if ((description != null) && (description.length() > 200)) {
			Object[] obs = { new PropertyDisplayName(CLASSNAME, "description"),
					"200" };
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.UPPER_LIMIT,
					obs,
					new PropertyChangeEvent(this, "description",
							this.description, description));
		}
	}

	public URLValueDefaultView() {
	}

	/**
	 * Only the definition is set, so value and description stay null and the state is left as the
	 * superclass default.
	 */
	public URLValueDefaultView(URLDefView url) throws IBAValueException {
		try {
			setUrlDefinition(url);
		} catch (WTPropertyVetoException wpve) {
			if (logger.isTraceEnabled()) {
				logger.trace(wpve.getLocalizedMessage(), wpve);
			}
			throw new IBAValueException(wpve.getMessage());
		}
	}

	/**
	 * setState(3) comes after the setters because each value setter calls setStateDirty, which
	 * would otherwise decide the final state.
	 */
	public URLValueDefaultView(URLDefView url, String value, String description)
			throws IBAValueException
	{
		try {
			setUrlDefinition(url);
			setValue(value);
			setDescription(description);
			setState(3);
		} catch (WTPropertyVetoException wpve) {
			if (logger.isTraceEnabled()) {
				logger.trace(wpve.getLocalizedMessage(), wpve);
			}
			throw new IBAValueException(wpve.getLocalizedMessage());
		}
	}

	/**
	 * Rebuilds a view from stored data: identity, update count, definition, both strings and the
	 * holder reference, then setState(0) last so the setters' dirty marking is overwritten.
	 */
	public URLValueDefaultView(URLDefView url, ReferenceValueDefaultView holder,
			String value, String description, ObjectIdentifier oid, int updateCount)
			throws IBAValueException {
		try {
			setObjectID(oid);
			setUpdateCount(updateCount);
			setUrlDefinition(url);
			setValue(value);
			setDescription(description);
			setReferenceValueDefaultView(holder);

			setState(0);
		} catch (WTPropertyVetoException wpve) {
			if (logger.isTraceEnabled()) {
				logger.trace(wpve.getLocalizedMessage(), wpve);
			}
			throw new IBAValueException(wpve.getMessage());
		}
	}

	/**
	 * Rejects non-URL views with "lv8" and a null value on either side with "lv10" before
	 * comparing.
	 */
	public int compareTo(AbstractValueView o)
			throws IBAValueException {
		if (!(o instanceof URLValueDefaultView)) {
			Object[] objs = { o.toString() };
			throw new IBAValueException(
					"wt.iba.value.litevalue.litevalueResource", "lv8", objs);
		}

		if ((getValue() == null) || (((URLValueDefaultView) o).getValue() == null)) {
			throw new IBAValueException(
					"wt.iba.value.litevalue.litevalueResource", "lv10", null);
		}

		Collator collator = Collator.getInstance(WTContext.getContext()
				.getLocale());
		// PRIMARY strength compares only base letters under the context locale, so two URLs
		// differing only in letter case compare as 0.
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(getValue(), ((URLValueDefaultView) o).getValue());
	}

	/**
	 * The definition is shared by reference through its setter while both strings are copied; the
	 * state is copied last, and a veto is logged rather than thrown, returning a partly filled
	 * clone.
	 */
	public Object clone() {
		URLValueDefaultView clone = (URLValueDefaultView) super.clone();
		try {
			if (getUrlDefinition() != null) {
				clone.setUrlDefinition(getUrlDefinition());
			}
			if (getValue() != null) {
				clone.value = new String(getValue());
			}
			if (getDescription() != null) {
				clone.description = new String(getDescription());
			}
			clone.setState(getState());
		} catch (WTPropertyVetoException wpve) {
			logger.error(wpve.getLocalizedMessage(), wpve);
		}
		return clone;
	}

	public AttributeDefDefaultView getDefinition() {
		return getUrlDefinition();
	}

	/**
	 * Both display methods return the raw URL string, which is null when no value was set.
	 */
	public String getLocalizedDisplayString() {
		return getValue();
	}

	public String getValueAsString() {
		return getValue();
	}

	/**
	 * superDone is true when the superclass state has already been read by the old-format path.
	 */
	private boolean readVersion3196217874480715308L(ObjectInput input,
			long version, boolean superDone)
			throws IOException, ClassNotFoundException {
		// When superDone is false the superclass state precedes the three fields, matching
		// writeExternal.
		if (!(superDone)) {
			super.readExternal(input);
		}

		this.description = ((String) input.readObject());
		this.urlDefinition = ((URLDefView) input.readObject());
		this.value = ((String) input.readObject());
		return true;
	}
}
