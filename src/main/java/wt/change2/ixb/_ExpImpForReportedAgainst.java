package wt.change2.ixb;

public abstract class _ExpImpForReportedAgainst extends ExpImpForRelatedProductData
{
}
