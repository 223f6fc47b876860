package wt.eff.form;

public class EffContextUnitEffForm extends _EffContextUnitEffForm {
    static final long serialVersionUID = 1;
}
