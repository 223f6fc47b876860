package wt.epm.annotation;

import wt.fc.Persistable;

public interface EPMStructureAnnotatable extends Persistable {
}
