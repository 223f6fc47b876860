package wt.util;

import java.util.Locale;

public interface LocalizableMessage {

   public String getLocalizedMessage(Locale locale);
}
