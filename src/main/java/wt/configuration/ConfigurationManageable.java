package wt.configuration;

import wt.fc.Persistable;

public interface ConfigurationManageable extends Persistable {
}
