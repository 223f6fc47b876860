package wt.change2.ixb;

public abstract class _ExpImpForIncludedIn2 extends ExpImpForChangeLink
{
}
