package wt.navigation.cs;

import java.util.Set;

import wt.util.WTPropertyVetoException;

public interface CSCollectionKind
{
  public void setCollectionServiceKey(String collectionServiceKey) throws WTPropertyVetoException;

  public void setFeatures(Set features) throws WTPropertyVetoException;

  public void setScope(String scope) throws WTPropertyVetoException;

  public void setIsNavigatedGraphEmpty(boolean navigatedGraphEmpty) throws WTPropertyVetoException;

  public void setRecursionLimit(int recursionLimit) throws WTPropertyVetoException;
}
