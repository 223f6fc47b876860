package wt.configuration;

import wt.fc.Persistable;

public interface SerialNumberedInstanceIfc extends Persistable {
}
