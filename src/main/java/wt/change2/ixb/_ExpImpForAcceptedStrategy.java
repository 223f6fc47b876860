package wt.change2.ixb;

public abstract class _ExpImpForAcceptedStrategy extends ExpImpForChangeLink
{
}
