package wt.alternaterep;

import wt.fc.Persistable;

public interface AlternateRepDefinitionRule extends Persistable {
}
