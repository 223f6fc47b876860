package wt.change2.ixb;

public abstract class _ExpImpForWTChangeActivity2 extends ExpImpForVersionableChangeItem
{
}
