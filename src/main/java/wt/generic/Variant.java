package wt.generic;

import wt.fc.Persistable;

public interface Variant extends Persistable {
}
