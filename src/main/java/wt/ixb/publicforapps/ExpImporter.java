package wt.ixb.publicforapps;

import java.util.Hashtable;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.contextData.ExpImpContextData;
import wt.ixb.publicforhandlers.AttributeExporterImporterManager;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.ixb.publicforhandlers.ObjectReferenceHandlersManager;
import wt.ixb.tuner.Tuner;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class ExpImporter<C extends ExpImpContextData> {

	public final Hashtable generalContext = new Hashtable();
	public IxbHandlersManager ixbHandlersManager;
	public AttributeExporterImporterManager attributeExporterImporterManager;
	protected ObjectReferenceHandlersManager ixbRefHandlersManager;
	protected Tuner tuner;
	protected String dtd;
	protected C expImpContextData;

	protected ExpImporter(String tunerType, IxbElement mappingRulesElement) throws WTException {
		tuner = new Tuner(tunerType, mappingRulesElement);
		initManagers();
	}

	protected ExpImporter(String tunerType, String ruleFileName) throws WTException {
		tuner = new Tuner(tunerType, ruleFileName);
		initManagers();
	}

	private void initManagers() {
		ixbHandlersManager = new IxbHandlersManager(this);
		attributeExporterImporterManager = new AttributeExporterImporterManager(this);
		ixbRefHandlersManager = new ObjectReferenceHandlersManager();
	}

	public String getDTD() {
		return dtd;
	}

	public C getContextData() throws WTException {
		return expImpContextData;
	}

	public void setContextData(C contextData) {
		expImpContextData = contextData;
	}

	public abstract void logMessage(String type, String key, Object[] args) throws WTException;

	public abstract void logMessage(String type, String key, Object[] args, int limit) throws WTException;

	public void setUseAdditionalIterationInfo(boolean useAdditionalIterationInfo) throws WTPropertyVetoException {
		expImpContextData.setUseAdditionalIterationInfo(useAdditionalIterationInfo);
	}
}
