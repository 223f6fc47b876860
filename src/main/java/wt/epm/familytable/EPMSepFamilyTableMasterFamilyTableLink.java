package wt.epm.familytable;

public class EPMSepFamilyTableMasterFamilyTableLink extends _EPMSepFamilyTableMasterFamilyTableLink {

    static final long serialVersionUID = 1;
}
