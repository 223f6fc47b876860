package wt.ixb.publicforapps;

public interface ContentInfoHolder extends ContentFilterIfc {
}
