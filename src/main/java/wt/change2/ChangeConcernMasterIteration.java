package wt.change2;

public class ChangeConcernMasterIteration extends _ChangeConcernMasterIteration {

    static final long serialVersionUID = 1;
}
