package wt.change2.ixb;

public abstract class _ExpImpForSubjectProduct extends ExpImpForRelatedProductData
{
}
