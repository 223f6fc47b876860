package wt.change2;

public class ChangeRequest2MasterIteration extends _ChangeRequest2MasterIteration {

    static final long serialVersionUID = 1;
}
