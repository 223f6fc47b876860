package wt.epm.navigator;

public interface NavigationOption
{
}
