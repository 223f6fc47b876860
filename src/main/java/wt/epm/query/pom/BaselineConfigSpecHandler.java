package wt.epm.query.pom;

import java.util.List;

import wt.epm.query.AbstractQuery;
import wt.epm.query.QueryException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigSpec;

public class BaselineConfigSpecHandler extends WTConfigSpecHandler {
	public ConfigSpec getConfigSpec(List params) throws QueryException {
		Object value = params.isEmpty() ? null : params.get(0);
		if (!(value instanceof Baseline))
			AbstractQuery.invalidParameterType("baseline", value == null ? "null" : value.getClass().getName(), Baseline.class.getName());
		try {
			return BaselineConfigSpec.newBaselineConfigSpec((Baseline) value);
		} catch (WTException | WTPropertyVetoException e) {
			throw new QueryException(e);
		}
	}
}
