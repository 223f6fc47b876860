package wt.filter;

import wt.fc.Persistable;

public interface NavigationCriteriaOwner extends Persistable {
}
