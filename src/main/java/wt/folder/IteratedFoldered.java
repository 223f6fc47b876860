package wt.folder;

import wt.vc.Iterated;

public interface IteratedFoldered extends Foldered, Iterated {
}
