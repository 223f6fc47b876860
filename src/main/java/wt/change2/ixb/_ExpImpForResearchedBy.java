package wt.change2.ixb;

public abstract class _ExpImpForResearchedBy extends ExpImpForChangeLink
{
}
