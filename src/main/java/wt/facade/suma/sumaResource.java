package wt.facade.suma;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.facade.suma.sumaResource")
public final class sumaResource extends WTListResourceBundle
{
	@RBEntry("View Vendor Part")
	public static final String VIEW_VENDOR_PART = "210";
}
