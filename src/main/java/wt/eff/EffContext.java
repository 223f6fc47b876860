package wt.eff;

import wt.fc.Persistable;

public interface EffContext extends Persistable {
}
