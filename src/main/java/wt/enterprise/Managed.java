package wt.enterprise;

public abstract class Managed extends FolderResident {

    static final long serialVersionUID = 1;
}
