package wt.translate;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface IteratedTranslatable extends Persistable {

   public String getAuthoringLanguage();

   public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException;
}
