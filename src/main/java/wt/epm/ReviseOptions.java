package wt.epm;

import java.io.Serializable;

import wt.folder.Folder;
import wt.lifecycle.LifeCycleTemplate;
import wt.team.TeamTemplate;
import wt.vc.VersionIdentifier;

public class ReviseOptions implements Serializable {

    public boolean reviseParts;
    public TeamTemplate teamTemplate;
    public ObjectOptions document = new ObjectOptions();
    public ObjectOptions part = new ObjectOptions();

    public static class ObjectOptions implements Serializable {

        public VersionIdentifier versionId;
        public LifeCycleTemplate lifeCycle;
        public Folder folder;
    }
}
