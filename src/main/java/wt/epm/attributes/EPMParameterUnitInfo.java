package wt.epm.attributes;

import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.value.IBAHolderReference;

public class EPMParameterUnitInfo extends _EPMParameterUnitInfo {

	static final long serialVersionUID = 1;

	public static EPMParameterUnitInfo newEPMParameterUnitInfo(IBAHolderReference holder, AttributeDefinitionReference definition, String baseUnitSymbol, double scaleFactor, double offset, String unitSystem, String notation) {
		EPMParameterUnitInfo info = new EPMParameterUnitInfo();
		info.theIBAHolderReference = holder;
		info.definitionReference = definition;
		info.baseUnitSymbol = baseUnitSymbol;
		info.scaleFactor = scaleFactor;
		info.offset = offset;
		info.unitSystem = unitSystem;
		info.notation = notation;
		return info;
	}
}
