package wt.epm.familytable;

public class EPMColumnFamilyTableLink extends _EPMColumnFamilyTableLink {
    static final long serialVersionUID = 1;
}
