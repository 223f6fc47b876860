package wt.build;

import wt.fc.Persistable;

public interface BuildableObject extends Persistable {
}
