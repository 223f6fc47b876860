package wt.navigation.cs;

import java.util.List;

import wt.filter.FilteredStatus;
import wt.util.WTPropertyVetoException;

public interface CSCollectionContext
{
  public void setVisibleFilteredStatus(FilteredStatus visibleFilteredStatus) throws WTPropertyVetoException;

  public void setCollectLinks(boolean collectLinks) throws WTPropertyVetoException;

  public void setSeeds(List seeds) throws WTPropertyVetoException;

  public void setContainerOID(String containerOID) throws WTPropertyVetoException;
}
