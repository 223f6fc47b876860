package wt.epm.attributes;

import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.value.IBAHolderReference;

public class EPMParameterMap extends _EPMParameterMap {

	static final long serialVersionUID = 1;

	public static EPMParameterMap newEPMParameterMap(IBAHolderReference holder, AttributeDefinitionReference definition, String parameterName) {
		EPMParameterMap map = new EPMParameterMap();
		map.theIBAHolderReference = holder;
		map.definitionReference = definition;
		map.parameterName = parameterName;
		return map;
	}
}
