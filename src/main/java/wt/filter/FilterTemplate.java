package wt.filter;

import wt.fc.Persistable;

public interface FilterTemplate extends Persistable {
}
