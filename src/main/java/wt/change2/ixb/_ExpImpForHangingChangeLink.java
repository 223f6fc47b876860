package wt.change2.ixb;

public abstract class _ExpImpForHangingChangeLink extends ExpImpForRelatedProductData
{
}
