package wt.epm.alternaterep;

import wt.fc.Persistable;

public interface AlternateRepRule extends Persistable {
}
