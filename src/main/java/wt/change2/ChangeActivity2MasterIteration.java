package wt.change2;

public class ChangeActivity2MasterIteration extends _ChangeActivity2MasterIteration {

    static final long serialVersionUID = 1;
}
