package wt.util.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.util.jmx.jmxResource")
public final class jmxResource extends WTListResourceBundle
{
	@RBEntry("Unable to get the value of property {0}")
	public static final String PROPERTY_VALUE_UNAVAILABLE = "0";

	@RBEntry("<secured>")
	public static final String SECURED_VALUE = "8";

	@RBEntry("Property")
	public static final String PROPERTY_COLUMN = "27";

	@RBEntry("Cluster Property Comparison")
	public static final String CLUSTER_PROPERTY_COMPARISON = "28";

	@RBEntry("<no value>")
	public static final String NO_VALUE = "30";

	@RBEntry("No differences detected")
	public static final String NO_DIFFERENCES = "31";

	@RBEntry("Default Property Value Comparison")
	public static final String DEFAULT_VALUE_COMPARISON = "37";

	@RBEntry("Current Value")
	public static final String CURRENT_VALUE_COLUMN = "38";

	@RBEntry("Default Value")
	public static final String DEFAULT_VALUE_COLUMN = "39";
}
