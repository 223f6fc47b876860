package wt.representation;

import wt.fc.Persistable;

public interface Representable extends Persistable {
}
