package wt.clients.beans.query;

import java.util.EventListener;

public interface WTQueryListener extends EventListener {

	void queryEvent(WTQueryEvent event);
}
