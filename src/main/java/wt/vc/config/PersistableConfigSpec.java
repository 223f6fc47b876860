package wt.vc.config;

import wt.fc.Persistable;

public interface PersistableConfigSpec extends ConfigSpec, Persistable {
}
