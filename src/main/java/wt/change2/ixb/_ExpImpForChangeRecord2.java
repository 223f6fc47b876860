package wt.change2.ixb;

public abstract class _ExpImpForChangeRecord2 extends ExpImpForRelatedProductData
{
}
