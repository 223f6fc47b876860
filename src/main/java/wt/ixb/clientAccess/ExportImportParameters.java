/*
 * Holds the settings for one export or import run (container, preview, validation and detailed-log
 * flags, rule and policy streamers, action name, GUI id, DTD, locale and context data) and
 * serializes them by hand. writeExternal writes a long version marker and then the fields in a
 * fixed order. readExternal reads that marker, and readVersion hands the rest of the stream to the
 * reader for that layout; an unknown marker is rejected. Format type and IX format type are not
 * stored here; they are delegated to the context data, so they have effect only once context data
 * is set.
 */
package wt.ixb.clientAccess;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.ResourceBundle;

import wt.fc.EvolvableHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.ixb.publicforapps.contextData.ExpImpContextData;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

public class ExportImportParameters implements Externalizable {
	
	/**
	 * Written first by writeExternal; a stream whose leading long equals this value is read by
	 * readCurrentVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 5329378278991912063L;
	/**
	 * Markers of earlier stream layouts accepted by readOldVersion; the old-format and X10 layouts
	 * carry no context data, while the X20 layout does.
	 */
	protected static final long X20_EXTERNALIZATION_VERSION_UID = -6223448769023539920L;
	protected static final long X10_EXTERNALIZATION_VERSION_UID = 8966783004332081151L;
	protected static final long OLD_FORMAT_VERSION_UID = -7456153724189945025L;
	private static final String RESOURCE = clientAccessResource.class.getName();
	private static final String CLASSNAME = ExportImportParameters.class.getName();
	private WTContainerRef container;
	private boolean previewOnly;
	private boolean validation;
	/**
	 * New objects start with detailed logging on; reading any stream layout overwrites this with
	 * the stored value.
	 */
	private boolean detailedLog = true;
	private IXBCommonStreamer ruleFile;
	private IXBCommonStreamer policyFile;
	private String actionName;
	private String guiId;
	private String dtd;
	private Locale locale;
	private ExpImpContextData contextData;
	private static final long serialVersionUID = 1L;
	/**
	 * Loaded once, in the JVM default locale, when the class initializes; a missing key in the
	 * static block below makes class initialization fail.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(RESOURCE, Locale.getDefault());
	private static final String EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT;

	static {
		EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT = RESOURCES.getString("EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT");
	}
        
	/**
	 * The field order here must match readCurrentVersion exactly, because the stream has no field
	 * names; changing one without the other misreads every later field.
	 */
	public void writeExternal(final ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(this.actionName);
		output.writeObject(this.container);
		output.writeBoolean(this.detailedLog);
		output.writeObject(this.dtd);
		output.writeObject(this.guiId);
		output.writeObject(this.locale);
		output.writeObject(this.policyFile);
		output.writeBoolean(this.previewOnly);
		output.writeObject(this.ruleFile);
		output.writeBoolean(this.validation);
		output.writeObject(this.contextData);
	}

	public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
		final long inputExternalizationVersionUID = input.readLong();
		// Both trailing flags are passed as false and the target object is this instance.
		this.readVersion(this, input, inputExternalizationVersionUID, false, false);
	}

	/**
	 * Returns whatever the chosen reader returns; all shown readers return true or throw. A stream
	 * in an older layout read from a PDSObjectInput also flags the stored blob for rewriting
	 * through EvolvableHelper.
	 */
	protected boolean readVersion(final ExportImportParameters object, final ObjectInput input, final long inputExternalizableVersionUID, final boolean b, final boolean b2) throws IOException, ClassNotFoundException {
		boolean b3 = true;
		if (inputExternalizableVersionUID == EXTERNALIZATION_VERSION_UID) {
			b3 = this.readCurrentVersion(input);
		} else {
			b3 = this.readOldVersion(input, inputExternalizableVersionUID);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return b3;
	}

	/**
	 * The old-format and X10 layouts read the same ten fields with no context data, so contextData
	 * stays as it was. After such a read from a fresh object, getFormatType gives the default and
	 * getIXFormatType gives null.
	 */
	private boolean readOldVersion(final ObjectInput input, final long inputExternalizationVersionUID) throws IOException, ClassNotFoundException {
		boolean b = true;
		if (inputExternalizationVersionUID == OLD_FORMAT_VERSION_UID) {
			this.actionName = (String) input.readObject();
			this.container = (WTContainerRef) input.readObject();
			this.detailedLog = input.readBoolean();
			this.dtd = (String) input.readObject();
			this.guiId = (String) input.readObject();
			this.locale = (Locale) input.readObject();
			this.policyFile = (IXBCommonStreamer) input.readObject();
			this.previewOnly = input.readBoolean();
			this.ruleFile = (IXBCommonStreamer) input.readObject();
			this.validation = input.readBoolean();
		} else if (inputExternalizationVersionUID == X10_EXTERNALIZATION_VERSION_UID) {
			b = this.readX10Version(input);
		} else {
			if (inputExternalizationVersionUID != X20_EXTERNALIZATION_VERSION_UID) {
				// Any marker that matches none of the four known values ends the read here, and
				// the message reports both the stream's marker and the current one.
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + inputExternalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			b = this.readX20Version(input);
		}
		return b;
	}

	public WTContainerRef getContainer() {
		return this.container;
	}

	public void setContainer(final WTContainerRef container) throws WTPropertyVetoException {
		this.container = container;
	}

	public boolean isPreviewOnly() {
		return this.previewOnly;
	}

	public void setPreviewOnly(final boolean previewOnly) throws WTPropertyVetoException {
		this.previewOnly = previewOnly;
	}

	public boolean isValidation() {
		return this.validation;
	}

	public void setValidation(final boolean validation) throws WTPropertyVetoException {
		this.validation = validation;
	}

	public boolean isDetailedLog() {
		return this.detailedLog;
	}

	public void setDetailedLog(final boolean detailedLog) throws WTPropertyVetoException {
		this.detailedLog = detailedLog;
	}

	public IXBCommonStreamer getRuleFile() {
		return this.ruleFile;
	}

	public void setRuleFile(final IXBCommonStreamer ruleFile) throws WTPropertyVetoException {
		this.ruleFile = ruleFile;
	}

	public IXBCommonStreamer getPolicyFile() {
		return this.policyFile;
	}

	public void setPolicyFile(final IXBCommonStreamer policyFile) throws WTPropertyVetoException {
		this.policyFile = policyFile;
	}

	public String getActionName() {
		return this.actionName;
	}

	public void setActionName(final String actionName) throws WTPropertyVetoException {
		// Validation runs before assignment, so a rejected value leaves the old action name in
		// place.
		actionNameValidate(actionName);
		this.actionName = actionName;
	}

	/**
	 * Null passes; a 101-character name throws and a 100-character name is accepted. The veto
	 * event carries the current and proposed values under the property name "actionName".
	 */
	private void actionNameValidate(final String s) throws WTPropertyVetoException {
		if (s != null && s.length() > 100) {
			final Object[] array = { new PropertyDisplayName(CLASSNAME, "actionName"), "100" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, array, new PropertyChangeEvent(this, "actionName", this.actionName, s));
		}
	}

	public String getGuiId() {
		return this.guiId;
	}

	public void setGuiId(final String guiId) throws WTPropertyVetoException {
		guiIdValidate(guiId);
		this.guiId = guiId;
	}

	/**
	 * Same pattern as the action name check, but with a limit of 500 characters.
	 */
	private void guiIdValidate(final String s) throws WTPropertyVetoException {
		if (s != null && s.length() > 500) {
			final Object[] array = { new PropertyDisplayName(CLASSNAME, "guiId"), "500" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, array, new PropertyChangeEvent(this, "guiId", this.guiId, s));
		}
	}

	public String getDtd() {
		return this.dtd;
	}

	public void setDtd(final String dtd) throws WTPropertyVetoException {
		dtdValidate(dtd);
		this.dtd = dtd;
	}

	/**
	 * Same pattern with a limit of 500 characters; null is accepted.
	 */
	private void dtdValidate(final String s) throws WTPropertyVetoException {
		if (s != null && s.length() > 500) {
			final Object[] array = { new PropertyDisplayName(CLASSNAME, "dtd"), "500" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, array, new PropertyChangeEvent(this, "dtd", this.dtd, s));
		}
	}

	public Locale getLocale() {
		return this.locale;
	}

	public void setLocale(final Locale locale) throws WTPropertyVetoException {
		this.locale = locale;
	}

	/**
	 * Reads the same eleven fields in the same order as the current layout.
	 */
	private boolean readX20Version(final ObjectInput input) throws IOException, ClassNotFoundException {
		this.actionName = (String) input.readObject();
		this.container = (WTContainerRef) input.readObject();
		this.detailedLog = input.readBoolean();
		this.dtd = (String) input.readObject();
		this.guiId = (String) input.readObject();
		this.locale = (Locale) input.readObject();
		this.policyFile = (IXBCommonStreamer) input.readObject();
		this.previewOnly = input.readBoolean();
		this.ruleFile = (IXBCommonStreamer) input.readObject();
		this.validation = input.readBoolean();
		this.contextData = (ExpImpContextData) input.readObject();
		return true;
	}

	/**
	 * Mirror of writeExternal: ten fields, then context data last.
	 */
	private boolean readCurrentVersion(final ObjectInput input) throws IOException, ClassNotFoundException {
		this.actionName = (String) input.readObject();
		this.container = (WTContainerRef) input.readObject();
		this.detailedLog = input.readBoolean();
		this.dtd = (String) input.readObject();
		this.guiId = (String) input.readObject();
		this.locale = (Locale) input.readObject();
		this.policyFile = (IXBCommonStreamer) input.readObject();
		this.previewOnly = input.readBoolean();
		this.ruleFile = (IXBCommonStreamer) input.readObject();
		this.validation = input.readBoolean();
		this.contextData = (ExpImpContextData) input.readObject();
                return true;
	}

	/**
	 * Same ten fields as the old format, without the trailing context data.
	 */
	private boolean readX10Version(final ObjectInput input) throws IOException, ClassNotFoundException {
		this.actionName = (String) input.readObject();
		this.container = (WTContainerRef) input.readObject();
		this.detailedLog = input.readBoolean();
		this.dtd = (String) input.readObject();
		this.guiId = (String) input.readObject();
		this.locale = (Locale) input.readObject();
		this.policyFile = (IXBCommonStreamer) input.readObject();
		this.previewOnly = input.readBoolean();
		this.ruleFile = (IXBCommonStreamer) input.readObject();
		this.validation = input.readBoolean();
                return true;
	}

	/**
	 * With no context data this falls back to ExportImportFormatType's default instead of
	 * returning null.
	 */
	public ExportImportFormatType getFormatType() {
		ExportImportFormatType exportImportFormatTypeDefault;
		if (this.contextData == null) {
			exportImportFormatTypeDefault = ExportImportFormatType.getExportImportFormatTypeDefault();
		} else {
			exportImportFormatTypeDefault = this.contextData.getFormatType();
		}
		return exportImportFormatTypeDefault;
	}

	/**
	 * Without context data the call is ignored. A veto from the context data is replaced by a new
	 * veto with the localized message, property "formatType" and old value null; the original
	 * exception is not attached.
	 */
	public void setFormatType(final ExportImportFormatType exportImportFormatType) throws WTPropertyVetoException {
		if (this.contextData != null) {
			try {
				this.contextData.setFormatType(exportImportFormatType);
			} catch (WTPropertyVetoException ex) {
				this.throwObjectParameterValidateException(EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT, "formatType", null, exportImportFormatType);
			}
		}
	}

	public ExpImpContextData getContextData() {
		return this.contextData;
	}

	public void setContextData(final ExpImpContextData contextData) throws WTPropertyVetoException {
		this.contextData = contextData;
	}

	/**
	 * Unlike getFormatType, there is no default here: no context data means null.
	 */
	public IXFormatType getIXFormatType() {
		IXFormatType ixFormatType;
		if (this.contextData == null) {
			ixFormatType = null;
		} else {
			ixFormatType = this.contextData.getIXFormatType();
		}
		return ixFormatType;
	}

	/**
	 * Same delegation and veto translation as setFormatType, under the property name
	 * "IXFormatType"; it does nothing when context data is null.
	 */
	public void setIXFormatType(final IXFormatType ixFormatType) throws WTPropertyVetoException {
		if (this.contextData != null) {
			try {
				this.contextData.setIXFormatType(ixFormatType);
			} catch (WTPropertyVetoException ex) {
				this.throwObjectParameterValidateException(EITHER_FORMAT_TYPE_OR_FORMAT_TYPE_OBJECT, "IXFormatType", null, ixFormatType);
			}
		}
	}

	/**
	 * Always throws. The callers therefore never return normally from their catch blocks.
	 */
	private void throwObjectParameterValidateException(final String s, final String s2, final Object o, final Object o2) throws WTPropertyVetoException {
		throw new WTPropertyVetoException(s, new PropertyChangeEvent(this, s2, o, o2));
	}
}
