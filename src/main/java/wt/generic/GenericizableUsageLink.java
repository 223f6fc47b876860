package wt.generic;

public interface GenericizableUsageLink extends GenericizableLink
{
}
