package wt.navigation.cs;

import java.util.List;

import wt.filter.NavigationCriteria;
import wt.util.WTException;

public interface CSCollectionService
{
  public CSCollectionResult collect(CSCollectionContext context, NavigationCriteria navigationCriteria, List collectionKinds,
      List excludedKinds, List displayedKinds, Object previousResult, String collectionReference, boolean refreshReference,
      boolean useReference) throws WTException;
}
