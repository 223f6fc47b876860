package wt.doc;

import wt.vc.Mastered;

public interface DocumentMaster extends Mastered {
}
