package wt.epm.util;

import wt.epm.EPMDocument;
import wt.epm.workspaces.EPMWorkspace;
import wt.folder.Folder;
import wt.inf.container.WTContainer;

public class EPMCadnameUniquenessObject {

    private final EPMDocument document;
    private EPMWorkspace workspace;
    private Folder folder;
    private WTContainer container;
    private boolean restricted;

    public EPMCadnameUniquenessObject(EPMDocument document) {
        this.document = document;
    }

    public EPMDocument getDocument() {
        return document;
    }

    public void setWorkspace(EPMWorkspace workspace) {
        this.workspace = workspace;
    }

    public boolean isWorkspace() {
        return workspace != null;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public WTContainer getContainer() {
        return container;
    }

    public void setContainer(WTContainer container) {
        this.container = container;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }
}
