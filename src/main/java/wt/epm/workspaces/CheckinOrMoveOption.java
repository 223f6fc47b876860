package wt.epm.workspaces;

import java.io.Serializable;

import wt.folder.Folder;
import wt.vc.wip.Workable;

public class CheckinOrMoveOption implements Serializable {

    static final long serialVersionUID = 1;

    public Workable object;
    public Folder folder;
    public String note;

    public CheckinOrMoveOption(Workable object, Folder folder, String note) {
        this.object = object;
        this.folder = folder;
        this.note = note;
    }
}
