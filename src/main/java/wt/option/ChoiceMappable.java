package wt.option;

import wt.fc.Persistable;

public interface ChoiceMappable extends Persistable {
}
