package wt.translate;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface IteratedTranslatable extends Persistable, Iterated {

   public String getAuthoringLanguage();

   public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException;
}
