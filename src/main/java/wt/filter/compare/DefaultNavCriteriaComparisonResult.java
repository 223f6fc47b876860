package wt.filter.compare;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DefaultNavCriteriaComparisonResult implements NavCriteriaComparisonResult, Serializable {

    static final long serialVersionUID = 1;

    private final Set<NavCriteriaDifference> differences = new LinkedHashSet<NavCriteriaDifference>();

    public void recordDifference(NavCriteriaDifference difference) {
        differences.add(difference);
    }

    public boolean isEquivalent() {
        return differences.isEmpty();
    }

    public Set<NavCriteriaDifference> getDifferences() {
        return Collections.unmodifiableSet(differences);
    }

    public String toString() {
        return differences.toString();
    }
}
