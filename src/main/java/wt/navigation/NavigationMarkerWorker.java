package wt.navigation;

import java.io.Serializable;

public interface NavigationMarkerWorker extends Serializable {

	public void setPathFinder(PathFinder finder);
}
