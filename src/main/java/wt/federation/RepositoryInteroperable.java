package wt.federation;

import wt.fc.Persistable;

public interface RepositoryInteroperable extends Persistable {
}
