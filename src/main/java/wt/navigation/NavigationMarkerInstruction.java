package wt.navigation;

import java.io.Serializable;

public interface NavigationMarkerInstruction extends Serializable {
}
