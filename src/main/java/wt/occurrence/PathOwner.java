package wt.occurrence;

import wt.fc.Persistable;

public interface PathOwner extends Persistable {
}
