package wt.effectivity;

public class EffectivityConfigurationItem extends _EffectivityConfigurationItem {
    static final long serialVersionUID = 1;
}
