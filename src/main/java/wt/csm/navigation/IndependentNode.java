package wt.csm.navigation;

import wt.fc.Persistable;

public interface IndependentNode extends Persistable {
}
