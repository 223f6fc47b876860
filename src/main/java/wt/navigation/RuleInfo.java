package wt.navigation;

import java.io.Serializable;

public interface RuleInfo extends Serializable {
}
