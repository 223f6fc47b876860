package wt.ixb.publicforapps.contextData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.content.ApplicationData;
import wt.content.ContentServerHelper;
import wt.ixb.publicforapps.ExportContentProvider;

public class ExportContextData extends ExpImpContextData implements Externalizable {

	private static final ExportContentProvider STORED_CONTENT = (holder, item) -> ContentServerHelper.service.findContentStream((ApplicationData) item);

	private transient ThreadLocal<Object> currentObject = new ThreadLocal<Object>();
	private transient ExportContentProvider exportContentProvider = STORED_CONTENT;
	private IXFidelity ixFidelity = null;
	private String targetVersion = null;
	private Integer zipCompressionLevel = null;
	private boolean addDisplayIdWhileContentExport = false;
	private boolean exportIBADefinition = false;
	private boolean skipManifest = false;
	private boolean skipFinalizeAdditionalInfo = false;

	public Object getCurrentObject() {
		return currentObject.get();
	}

	public void setCurrentObject(Object curObject) {
		currentObject.set(curObject);
	}

	public ExportContentProvider getExportContentProvider() {
		return exportContentProvider;
	}

	public void setExportContentProvider(ExportContentProvider exportContentProvider) {
		this.exportContentProvider = exportContentProvider;
	}

	public IXFidelity getIXFidelity() {
		return ixFidelity;
	}

	public void setIXFidelity(IXFidelity ixFidelity) {
		this.ixFidelity = ixFidelity;
	}

	public String getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}

	public Integer getZipCompressionLevel() {
		return zipCompressionLevel;
	}

	public void setZipCompressionLevel(Integer zipCompressionLevel) {
		this.zipCompressionLevel = zipCompressionLevel;
	}

	public boolean isAddDisplayIdWhileContentExport() {
		return addDisplayIdWhileContentExport;
	}

	public void setAddDisplayIdWhileContentExport(boolean addDisplayIdWhileContentExport) {
		this.addDisplayIdWhileContentExport = addDisplayIdWhileContentExport;
	}

	public boolean isExportIBADefinition() {
		return exportIBADefinition;
	}

	public void setExportIBADefinition(boolean exportIBADefinition) {
		this.exportIBADefinition = exportIBADefinition;
	}

	public boolean skipManifest() {
		return skipManifest;
	}

	public void setSkipManifest(boolean skipManifest) {
		this.skipManifest = skipManifest;
	}

	public boolean skipFinalizeAdditionalInfo() {
		return skipFinalizeAdditionalInfo;
	}

	public void setSkipFinalizeAdditionalInfo(boolean skipFinalizeAdditionalInfo) {
		this.skipFinalizeAdditionalInfo = skipFinalizeAdditionalInfo;
	}

	public void resetContextData() {
		super.resetContextData();
		currentObject.remove();
		exportContentProvider = STORED_CONTENT;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		currentObject = new ThreadLocal<Object>();
		exportContentProvider = STORED_CONTENT;
		ixFidelity = (IXFidelity) in.readObject();
		targetVersion = (String) in.readObject();
		zipCompressionLevel = (Integer) in.readObject();
		addDisplayIdWhileContentExport = in.readBoolean();
		exportIBADefinition = in.readBoolean();
		skipManifest = in.readBoolean();
		skipFinalizeAdditionalInfo = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(ixFidelity);
		out.writeObject(targetVersion);
		out.writeObject(zipCompressionLevel);
		out.writeBoolean(addDisplayIdWhileContentExport);
		out.writeBoolean(exportIBADefinition);
		out.writeBoolean(skipManifest);
		out.writeBoolean(skipFinalizeAdditionalInfo);
	}
}
