package wt.eff.form;

public interface DateEffForm extends EffForm {
}
