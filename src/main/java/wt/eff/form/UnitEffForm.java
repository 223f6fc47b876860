package wt.eff.form;

import wt.fc.Persistable;

public interface UnitEffForm extends EffForm, Persistable {
}
