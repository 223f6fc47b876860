package wt.ownership;

import wt.fc.Persistable;

public interface Ownable extends Persistable {

    public static final String OWNERSHIP = "ownership";

    public Ownership getOwnership();

    public void setOwnership(Ownership ownership);
}
