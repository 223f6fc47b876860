package wt.iba.value;

import wt.fc.Persistable;

public interface IBAReferenceable extends Persistable {
}
