package wt.epm.workspaces;

import java.io.Serializable;

import wt.folder.Folder;

public class CheckinOption implements Serializable {

    static final long serialVersionUID = 1;

    public Folder folder;
    public String note;

    public CheckinOption() {
    }

    public CheckinOption(Folder folder, String note) {
        this.folder = folder;
        this.note = note;
    }
}
