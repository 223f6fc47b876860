package wt.navigation.cs;

import java.util.Collection;

public interface CSCollectionResult
{
  public Collection getChildren(Object parent);
}
