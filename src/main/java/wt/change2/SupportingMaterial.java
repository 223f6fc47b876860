package wt.change2;

import wt.fc.Persistable;

public interface SupportingMaterial extends Persistable {
}
