package wt.eff;

import wt.eff.form.EffForm;

public interface ValidEffsDelegate {

    public Class[] getValidEffs(EffContext context);

    public Class[] getValidEffs(Class cls, EffContext context);

    public Class<? extends EffForm>[] getValidEffForms(EffContext context);
}
