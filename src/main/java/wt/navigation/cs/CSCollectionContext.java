package wt.navigation.cs;

public interface CSCollectionContext
{
}
