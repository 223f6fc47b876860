package wt.translate;

import wt.fc.Persistable;

public interface Translatable extends Persistable {

   public static final String TRANSLATION_INFO = "translationInfo";

   public TranslationInfo getTranslationInfo();
}
