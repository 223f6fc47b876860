package wt.build;

import wt.events.KeyedEvent;
import wt.util.WTException;

public interface BuildRuleEventDelegate {

	void processEvent(BuildRule[] rules, KeyedEvent event) throws WTException;
}
