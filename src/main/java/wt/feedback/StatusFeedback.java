package wt.feedback;

import java.util.Locale;

import wt.method.MethodFeedback;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;

public class StatusFeedback implements MethodFeedback, LocalizableMessage {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final WTMessage localizableMessage;

    public StatusFeedback(String message) {
        this.message = message;
        this.localizableMessage = null;
    }

    public StatusFeedback(String resourceBundle, String messageKey, Object[] textInserts) {
        this.message = null;
        this.localizableMessage = new WTMessage(resourceBundle, messageKey, textInserts);
    }

    public String getLocalizedMessage(Locale locale) {
        return (localizableMessage == null) ? message : localizableMessage.getLocalizedMessage(locale);
    }

    public String toString() {
        return getLocalizedMessage(Locale.getDefault());
    }
}
