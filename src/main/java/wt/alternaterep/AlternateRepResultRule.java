package wt.alternaterep;

import wt.fc.Persistable;

public interface AlternateRepResultRule extends Persistable {
}
