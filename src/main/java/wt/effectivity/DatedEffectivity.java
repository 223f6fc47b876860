package wt.effectivity;

public abstract class DatedEffectivity extends _DatedEffectivity {
    static final long serialVersionUID = 1;
}
