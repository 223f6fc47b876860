package wt.federation;

import wt.fc.Persistable;

public interface RemotelyLinkable extends Persistable {
}
