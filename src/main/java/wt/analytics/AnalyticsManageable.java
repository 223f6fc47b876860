package wt.analytics;

import wt.fc.Persistable;

public interface AnalyticsManageable extends Persistable {
}
