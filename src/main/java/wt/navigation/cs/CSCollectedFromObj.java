package wt.navigation.cs;

import java.util.Collection;

import wt.navigation.NavigatedGraph;

public interface CSCollectedFromObj
{
  public Object getCollectedObject();

  public Collection getLinks();

  public NavigatedGraph getNavigatedGraph();
}
