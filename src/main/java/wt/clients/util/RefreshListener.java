package wt.clients.util;

import java.util.EventListener;

public interface RefreshListener extends EventListener {

	public void refreshObject(RefreshEvent event);
}
