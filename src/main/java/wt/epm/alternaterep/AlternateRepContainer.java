package wt.epm.alternaterep;

import wt.fc.Persistable;

public interface AlternateRepContainer extends Persistable {
}
