package wt.viewmarkup;

import wt.fc.Persistable;

public interface Viewable extends Persistable {
}
