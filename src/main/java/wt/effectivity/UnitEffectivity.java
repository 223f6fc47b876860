package wt.effectivity;

public abstract class UnitEffectivity extends _UnitEffectivity {
    static final long serialVersionUID = 1;
}
