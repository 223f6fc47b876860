package wt.change2.ixb;

public abstract class _ExpImpForRelevantRequestData2 extends ExpImpForRelatedProductData
{
}
