package wt.eff.form;

public interface MSNEffForm extends UnitEffForm {
}
