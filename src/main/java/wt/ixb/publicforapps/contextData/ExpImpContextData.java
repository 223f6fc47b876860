/*
 * Holds the settings for one export or import run: federation context, format type, element
 * mapping streamer, application context, custom parameters, an object reference, several flags and
 * a set of log listeners. The format is kept in two linked forms, ExportImportFormatType and
 * IXFormatType; setting either one derives the other through IXFormatTypeHelper, and
 * validateFormatType rejects a pair that disagrees. setFederationContext also publishes
 * collaboration intent into the current MethodContext, and resetContextData removes those keys and
 * restores defaults. Externalizable serialization writes a fixed subset of fields in a fixed
 * order.
 */
package wt.ixb.publicforapps.contextData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXBCommonStreamer;
import wt.ixb.clientAccess.IXFormatType;
import wt.ixb.clientAccess.IXFormatTypeHelper;
import wt.ixb.clientAccess.IXLogMessageListener;
import wt.method.MethodContext;
import wt.util.WTPropertyVetoException;

public abstract class ExpImpContextData implements Externalizable {

	/**
	 * A HashSet, so registering the same listener twice keeps one entry and delivery order is
	 * unspecified; the set is not serialized, so a deserialized instance starts with it empty.
	 */
	private final Set<IXLogMessageListener> listeners = new HashSet<>();

	/** Collaboration intent key. */
	public static final String COLLABORATION_INTENT_KEY = "COLLABORATION_INTENT";
	public static final String COLLABORATION_INTENT_WITH_INFO_KEY = "COLLABORATION_INTENT_WITH_INFO";

	public void registerMessageListener(IXLogMessageListener listener) {
		listeners.add(listener);
	}

	/**
	 * An exception from any listener propagates at once, so listeners later in iteration order do
	 * not receive that message.
	 */
	public void addMessageToListeners(final String message) throws Exception {
		for (IXLogMessageListener listener : listeners) {
			listener.addMessage(message);
		}
	}

	/**
	 * Starts at DEFAULT and goes back to DEFAULT in resetContextData; never null unless
	 * readExternal reads a null.
	 */
	private FederationContextType federationContext = FederationContextType.DEFAULT;
	private ExportImportFormatType formatType = null;
	private IXBCommonStreamer elementMappingFile = null;
	private HashMap customParams = null;
	private ObjectReference impObject = null;
	private boolean useAdditionalIterationInfo = false;
	private IXApplicationContext applicationContext = null;

	private boolean enableTuning = true;

	private boolean logMessagesToResult = true;

	private IXFormatType ixFormatType = null;

	private boolean enableVerificationDataCollection = false;

	public void setWTObjectReference(ObjectReference impObject) {
		this.impObject = impObject;
	}

	public ObjectReference getWTObjectReference() {
		return impObject;
	}

	public void setFederationContext(FederationContextType federationContext) {
		// The stored value is whatever the current context returns when combined with the
		// argument, so the result can depend on the previous setting; the MethodContext branches
		// below test only the argument.
		this.federationContext = this.federationContext.setFederationContext(federationContext);
		if (FederationContextType.COLLABORATION_INTENT.equals(federationContext)) {
			// Each key is stored with itself as the value; WITH_INFO sets both keys, and any other
			// context adds nothing and removes nothing already present.
			MethodContext.getContext().put(COLLABORATION_INTENT_KEY, COLLABORATION_INTENT_KEY);
		} else if (FederationContextType.COLLABORATION_INTENT_WITH_INFO.equals(federationContext)) {
			MethodContext.getContext().put(COLLABORATION_INTENT_KEY, COLLABORATION_INTENT_KEY);
			MethodContext.getContext().put(COLLABORATION_INTENT_WITH_INFO_KEY, COLLABORATION_INTENT_WITH_INFO_KEY);
		}
	}

	public boolean isInFederationContext(FederationContextType federationContext) {
		return this.federationContext.isInFederationContext(federationContext);
	}

	/**
	 * customParams, impObject, useAdditionalIterationInfo and the listeners are left untouched
	 * here; formatType becomes the default rather than null.
	 */
	public void resetContextData() {
		federationContext = FederationContextType.DEFAULT;
		// Both the plain intent key and the WITH_INFO key are removed from MethodContext here.
		MethodContext.getContext().remove(COLLABORATION_INTENT_KEY);
		MethodContext.getContext().remove(COLLABORATION_INTENT_WITH_INFO_KEY);
		formatType = ExportImportFormatType.getExportImportFormatTypeDefault();
		elementMappingFile = null;
		applicationContext = null;
		this.enableTuning = true;
		this.logMessagesToResult = true;
		this.ixFormatType = null;
		this.enableVerificationDataCollection = false;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads must follow writeExternal field for field and type for type; adding a field means
		// changing both methods in the same position.
		federationContext = (FederationContextType) in.readObject();
		formatType = (ExportImportFormatType) in.readObject();
		useAdditionalIterationInfo = in.readBoolean();
		elementMappingFile = (IXBCommonStreamer) in.readObject();
		applicationContext = (IXApplicationContext) in.readObject();
		enableTuning = in.readBoolean();
		logMessagesToResult = in.readBoolean();
		this.ixFormatType = (IXFormatType) in.readObject();
		this.enableVerificationDataCollection = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// customParams and impObject are not written, so after deserialization they keep their
		// initial null values.
		out.writeObject(federationContext);
		out.writeObject(formatType);
		out.writeBoolean(useAdditionalIterationInfo);
		out.writeObject(elementMappingFile);
		out.writeObject(applicationContext);
		out.writeBoolean(enableTuning);
		out.writeBoolean(logMessagesToResult);
		out.writeObject(ixFormatType);
		out.writeBoolean(enableVerificationDataCollection);
	}

	public ExportImportFormatType getFormatType() {
		// Lazily fills in the default, which later getIXFormatType calls then derive from.
		if (formatType == null) {
			formatType = ExportImportFormatType.getExportImportFormatTypeDefault();
		}
		return formatType;
	}

	/**
	 * @param format
	 * @throws WTPropertyVetoException
	 *             , in case of mismatch between the existing formatType and the given formatType.
	 * @deprecated see {@link #setIXFormatType(IXFormatType)}. Avoid using this method.
	 */
	@Deprecated
	public void setFormatType(ExportImportFormatType format) throws WTPropertyVetoException {
		// Validation is skipped when no IXFormatType is set or when its format is WNC_FORMAT, so a
		// WNC setting can be replaced by any format without a veto.
		if (ixFormatType != null && !ExportImportFormatType.WNC_FORMAT.equals(ixFormatType.getFormatType()))
			validateFormatType(ixFormatType, format);
		this.formatType = format;
		this.ixFormatType = IXFormatTypeHelper.getIXFormatType(ixFormatType, format);
	}

	public IXBCommonStreamer getElementMappingFile() {
		return elementMappingFile;
	}

	public void setElementMappingFile(IXBCommonStreamer elementMappingFile) {
		this.elementMappingFile = elementMappingFile;
	}

	public HashMap getCustomParams() {
		return customParams;
	}

	public void setCustomParams(HashMap customParams) {
		this.customParams = customParams;
	}

	public boolean isUseAdditionalIterationInfo() {
		return useAdditionalIterationInfo;
	}

	public void setUseAdditionalIterationInfo(boolean useAdditionalIterationInfo)
			throws WTPropertyVetoException {
		this.useAdditionalIterationInfo = useAdditionalIterationInfo;
	}

	public void setIXApplicationContext(IXApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public IXApplicationContext getIXApplicationContext() {
		return applicationContext;
	}

	/**
	 * @return Tuning implementation will be enabled if set to true. Default value is true.
	 */
	public boolean isEnableTuning() {
		return this.enableTuning;
	}

	/**
	 * @param enableTuning
	 *            If set to true, the tuning implementation will be enabled.
	 */
	public void setEnableTuning(boolean enableTuning) {
		this.enableTuning = enableTuning;
	}

	/**
	 * @return If true, the log messages will be added to the result xml. Default value is true.
	 */
	public boolean isLogMessagesToResult() {
		return this.logMessagesToResult;
	}

	/**
	 * @param logMessagesToResult
	 *            If true, the log messages will be added to the result xml.
	 */
	public void setLogMessagesToResult(boolean logMessagesToResult) {
		this.logMessagesToResult = logMessagesToResult;
	}

	/**
	 * @return IXFormatType, derived from the format type when not set.
	 */
	public IXFormatType getIXFormatType() {
		// Derives from the raw formatType field, which is still null here if neither a setter nor
		// getFormatType has run.
		if (this.ixFormatType == null) {
			this.ixFormatType = IXFormatTypeHelper.getIXFormatType(null, formatType);
		}
		return this.ixFormatType;
	}

	public void setIXFormatType(IXFormatType ixFormatType) throws WTPropertyVetoException {
		// Validation runs before any assignment, so a veto leaves both format fields unchanged.
		validateFormatType(ixFormatType, formatType);
		this.ixFormatType = ixFormatType;
		this.formatType = IXFormatTypeHelper.getExportImportFormatType(ixFormatType);
	}
	
	private void validateFormatType(IXFormatType ixFormatType, ExportImportFormatType format) throws WTPropertyVetoException {
		// Vetoes only when all three values are non-null and differ; for example, a null current
		// format or an IXFormatType with no format type always passes.
		if (format != null
				&& ixFormatType != null
				&& ixFormatType.getFormatType() != null
				&& !format.equals(ixFormatType.getFormatType())) {
			throw new WTPropertyVetoException("", null);
		}
	}

	/**
	 * @return If true, the verification data will be collected and generated.
	 */
	public boolean isEnableVerificationDataCollection() {
		return this.enableVerificationDataCollection;
	}

	/**
	 * @param enableVerificationDataCollection
	 *            If true, the verification data will be collected and generated.
	 */
	public void setEnableVerificationDataCollection(boolean enableVerificationDataCollection) {
		this.enableVerificationDataCollection = enableVerificationDataCollection;
	}

	/**
	 * Returns the live set, so additions or removals by the caller change who
	 * addMessageToListeners reaches.
	 */
	public Set<IXLogMessageListener> getLogListeners() {
		return listeners;
	}
}
