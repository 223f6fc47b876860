package wt.intersvrcom;

import wt.fc.Persistable;

public interface AbstractSite extends Persistable {
}
