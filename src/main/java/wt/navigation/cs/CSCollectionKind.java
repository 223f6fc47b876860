package wt.navigation.cs;

public interface CSCollectionKind
{
}
