package wt.build;

import wt.fc.Persistable;

public interface BuildSource extends Persistable {
}
