package wt.ownership;

public interface Ownable {

    public static final String OWNERSHIP = "ownership";

    public Ownership getOwnership();

    public void setOwnership(Ownership ownership);
}
