package wt.vc.config;

import wt.fc.Persistable;

public interface PersistableConfigSpec extends ConfigSpec, Persistable {

	public wt.fc.WTObject duplicate() throws wt.util.WTException;
}
