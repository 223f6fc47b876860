package wt.vc;

import wt.fc.ForeignKeyLink;

public abstract class VersionForeignKeyLink extends ForeignKeyLink {
    static final long serialVersionUID = 1;
}
