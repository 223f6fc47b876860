package wt.translate;

import java.beans.PropertyChangeEvent;

import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.util.WTPropertyVetoException;

public class ImmutableTranslationInfo extends TranslationInfo {

   static final long serialVersionUID = 1;

   public ImmutableTranslationInfo(String authoringLanguage) throws WTPropertyVetoException {
      this.authoringLanguage = authoringLanguage;
   }

   @Override
   public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException {
      throw new WTPropertyVetoException(fcResource.class.getName(), fcResource.IDENTITY_NOT_CHANGEABLE,
            new Object[] { new PropertyDisplayName(CLASSNAME, AUTHORING_LANGUAGE) },
            new PropertyChangeEvent(this, AUTHORING_LANGUAGE, this.authoringLanguage, authoringLanguage));
   }
}
