package wt.option;

import wt.fc.Persistable;

public interface OptionSetAssignable extends Persistable {
}
