package wt.change2.ixb;

public abstract class _ExpImpForFormalizedBy extends ExpImpForChangeLink
{
}
