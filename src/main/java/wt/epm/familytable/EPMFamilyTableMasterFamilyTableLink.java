package wt.epm.familytable;

public class EPMFamilyTableMasterFamilyTableLink extends _EPMFamilyTableMasterFamilyTableLink {
    static final long serialVersionUID = 1;
}
