package wt.translate;

import wt.vc.Mastered;

public interface MasterTranslatable extends Translatable, Mastered {
}
