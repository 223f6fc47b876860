package wt.portal;

import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.portal.PortalRB")
public final class PortalRB_zh_CN extends WTListResourceBundle {
}
