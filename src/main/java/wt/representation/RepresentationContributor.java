package wt.representation;

import wt.fc.Persistable;

public interface RepresentationContributor extends Persistable {
}
