package wt.ixb.publicforapps;

import wt.ixb.publicforapps.filter.GlobalContentFilterIfc;

public interface ContentFilter extends ContentFilterIfc, GlobalContentFilterIfc {
}
