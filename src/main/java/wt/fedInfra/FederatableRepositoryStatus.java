package wt.fedInfra;

public class FederatableRepositoryStatus extends _FederatableRepositoryStatus {

    static final long serialVersionUID = 1;
}
