package wt.epm.query.pom;

import java.util.List;

import wt.epm.query.AbstractQuery;
import wt.epm.query.QueryException;
import wt.vc.config.ConfigSpec;

public class GeneralConfigSpecHandler extends WTConfigSpecHandler {
	public ConfigSpec getConfigSpec(List params) throws QueryException {
		Object value = params.isEmpty() ? null : params.get(0);
		if (!(value instanceof ConfigSpec))
			AbstractQuery.invalidParameterType("configSpec", value == null ? "null" : value.getClass().getName(), ConfigSpec.class.getName());
		return (ConfigSpec) value;
	}
}
