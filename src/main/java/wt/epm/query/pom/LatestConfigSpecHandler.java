package wt.epm.query.pom;

import java.util.List;

import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

public class LatestConfigSpecHandler extends WTConfigSpecHandler {
	public ConfigSpec getConfigSpec(List params) {
		return new LatestConfigSpec();
	}
}
