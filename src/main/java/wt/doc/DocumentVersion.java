package wt.doc;

import wt.vc.Versioned;

public interface DocumentVersion extends Versioned {
}
