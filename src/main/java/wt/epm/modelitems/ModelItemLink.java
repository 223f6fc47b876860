package wt.epm.modelitems;

public class ModelItemLink extends _ModelItemLink {

    static final long serialVersionUID = 1;
}
