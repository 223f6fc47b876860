package wt.navigation;

import java.io.Serializable;

public interface NavigationTag extends Serializable {
}
