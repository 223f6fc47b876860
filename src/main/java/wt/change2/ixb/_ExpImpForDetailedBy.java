package wt.change2.ixb;

public abstract class _ExpImpForDetailedBy extends ExpImpForChangeLink
{
}
