package wt.meta;

import java.util.Locale;

import wt.util.LocalizableMessage;

public interface EnumeratedType extends LocalizableMessage {

   public int getOrder();

   public boolean isDefaultValue();

   public boolean isDefaultValue(Locale locale);

   public boolean isSelectable();

   public String getDisplay();

   public String getDisplay(Locale locale);

   public String getAbbreviatedDisplay();

   public String getFullDisplay();

   public String getShortDescription();

   public String getShortDescription(Locale locale);

   public String getLongDescription();

   public String getStringValue();
}
