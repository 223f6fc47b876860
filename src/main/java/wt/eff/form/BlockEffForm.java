package wt.eff.form;

public interface BlockEffForm extends UnitEffForm {
}
