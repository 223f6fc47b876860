package wt.fedInfra.mapping;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fedInfra.mapping.federationmappingResource")
public final class federationmappingResource extends WTListResourceBundle {

	@RBEntry("The organization \"{0}\" is not in the form <CAGE code>$<organization ID>.")
	public static final String INVALID_ORG_ID_FORMAT = "invalid_org_id_format";
}
