package wt.navigation;

import java.io.Serializable;

public interface NavigationMarkerCache extends Serializable {
}
