package wt.translate;

public interface MasterTranslatable extends Translatable {
}
