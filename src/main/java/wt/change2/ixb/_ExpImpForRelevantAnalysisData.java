package wt.change2.ixb;

public abstract class _ExpImpForRelevantAnalysisData extends ExpImpForRelatedProductData
{
}
