package wt.navigation.cs;

public interface CSCollectionService
{
}
