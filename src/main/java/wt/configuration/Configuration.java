package wt.configuration;

import wt.fc.Persistable;

public interface Configuration extends Persistable {
}
