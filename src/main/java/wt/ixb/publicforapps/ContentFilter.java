package wt.ixb.publicforapps;

public interface ContentFilter extends ContentFilterIfc {
}
