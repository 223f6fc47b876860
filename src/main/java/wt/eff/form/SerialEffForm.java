package wt.eff.form;

public interface SerialEffForm extends UnitEffForm {
}
