package wt.ixb.handlers.forattributes;

import com.ptc.core.meta.type.mgmt.server.TypeDefinition;

import wt.facade.ixb.IxbElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.util.WTException;

public class ExpImpForLogicalIdAttr extends AttributeExporterImporterTemplate {

	static final String LOGICAL_IDENTIFIER = "logicalIdentifier";
	private static final String NULL_VALUE = " ((null))";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (ob instanceof TypeDefinition) {
			String logicalId = ((TypeDefinition) ob).getLogicalIdentifier();
			element.addValue(LOGICAL_IDENTIFIER, logicalId == null || logicalId.trim().length() == 0 ? NULL_VALUE : logicalId);
		}
	}

	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer, String action) throws WTException {
		if (!(ob instanceof TypeDefinition)) {
			return;
		}
		String required = element.getValue(LOGICAL_IDENTIFIER);
		if (required == null || NULL_VALUE.equals(required)) {
			return;
		}
		String existing = ((TypeDefinition) ob).getLogicalIdentifier();
		if (existing != null && !existing.equals(required)) {
			String objectId = importer.generalConflictSet.getCurrentObjectID();
			IXBImpConflict conflict = new IXBImpConflict(IXBImpConflictRB.class.getName(), IXBImpConflictRB.INCONSISTENT_LOGICAL_ID,
					new Object[] { existing, required }, LOGICAL_IDENTIFIER, existing, objectId, true);
			importer.generalConflictSet.addConflict(IXBConflictType.INCONSISTENT_LOGICAL_ID, conflict, element, importer, null);
		}
	}
}
