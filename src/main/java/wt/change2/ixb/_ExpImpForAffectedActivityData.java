package wt.change2.ixb;

public abstract class _ExpImpForAffectedActivityData extends ExpImpForRelatedProductData
{
}
