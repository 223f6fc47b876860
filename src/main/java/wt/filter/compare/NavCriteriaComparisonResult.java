package wt.filter.compare;

import java.util.Set;

public interface NavCriteriaComparisonResult {

    boolean isEquivalent();

    Set<NavCriteriaDifference> getDifferences();
}
