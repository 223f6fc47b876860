package wt.viewmarkup;

import wt.fc.Persistable;

public interface GraphicallyRepresentable extends Persistable {
}
