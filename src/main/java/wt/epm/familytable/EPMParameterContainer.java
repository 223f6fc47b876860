package wt.epm.familytable;

import wt.fc.Persistable;

public interface EPMParameterContainer extends Persistable {
}
