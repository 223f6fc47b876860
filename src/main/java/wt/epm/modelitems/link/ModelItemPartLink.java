package wt.epm.modelitems.link;

public class ModelItemPartLink extends _ModelItemPartLink {

    static final long serialVersionUID = 1;
}
