package wt.generic;

import wt.fc.Persistable;

public interface OVTemplate extends Persistable {
}
