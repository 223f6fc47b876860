package wt.clients.widgets;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageManager
{
    private static final int LINE_LENGTH = 80;

    public static String getLocalizedMessage(ResourceBundle resource, String key, Object[] params)
    {
        String pattern;
        try
        {
            pattern = resource.getString(key);
        }
        catch (MissingResourceException mre)
        {
            return key;
        }
        return (params == null) ? pattern : MessageFormat.format(pattern, params);
    }

    public static String chop(String message)
    {
        if (message == null)
            return null;
        StringBuilder result = new StringBuilder();
        int lineStart = 0;
        for (String word : message.split(" "))
        {
            if (result.length() - lineStart + word.length() > LINE_LENGTH && result.length() > lineStart)
            {
                result.setLength(result.length() - 1);
                result.append('\n');
                lineStart = result.length();
            }
            result.append(word).append(' ');
        }
        return result.toString().trim();
    }
}
