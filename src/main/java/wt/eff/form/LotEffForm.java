package wt.eff.form;

public interface LotEffForm extends UnitEffForm {
}
