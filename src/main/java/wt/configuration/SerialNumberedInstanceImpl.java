package wt.configuration;

import wt.fc.Persistable;

public interface SerialNumberedInstanceImpl extends Persistable {
}
