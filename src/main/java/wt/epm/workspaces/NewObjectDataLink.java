package wt.epm.workspaces;

public class NewObjectDataLink extends _NewObjectDataLink {
    static final long serialVersionUID = 1;
}
