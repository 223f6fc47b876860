package wt.epm;

public class FamilyOptions {

    public EPMDocument topLevelGeneric;
    public String asStoredName;

    public FamilyOptions(EPMDocument topLevelGeneric, String asStoredName) {
        this.topLevelGeneric = topLevelGeneric;
        this.asStoredName = asStoredName;
    }
}
