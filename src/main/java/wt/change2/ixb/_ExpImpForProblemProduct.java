package wt.change2.ixb;

public abstract class _ExpImpForProblemProduct extends ExpImpForRelatedProductData
{
}
