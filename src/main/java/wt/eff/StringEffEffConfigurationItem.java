package wt.eff;

public class StringEffEffConfigurationItem extends _StringEffEffConfigurationItem {
    static final long serialVersionUID = 1;
}
