package wt.epm;

import wt.fc.Persistable;

public interface EPMObject extends Persistable {

    EPMAuthoringAppType getAuthoringApplication();
}
