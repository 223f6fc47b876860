package wt.rule;

import wt.fc.Persistable;
import wt.inf.container.WTContained;

public interface PersistentRule extends Rule, Persistable, WTContained {

	boolean getEnabledFlag();
}
