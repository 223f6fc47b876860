package wt.part;

import wt.eff.EffManagedVersion;

public interface PartVersion extends EffManagedVersion {
}
