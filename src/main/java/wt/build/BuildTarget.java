package wt.build;

import wt.fc.Persistable;

public interface BuildTarget extends Persistable {
}
