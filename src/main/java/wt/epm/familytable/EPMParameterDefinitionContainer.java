package wt.epm.familytable;

import wt.fc.Persistable;

public interface EPMParameterDefinitionContainer extends Persistable {
}
