package wt.change2.ixb;

public abstract class _ExpImpForSupportingDataFor extends ExpImpForChangeLink
{
}
