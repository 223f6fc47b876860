package wt.change2;

public class ChangeOrder2MasterIteration extends _ChangeOrder2MasterIteration {

    static final long serialVersionUID = 1;
}
