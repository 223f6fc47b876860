package wt.clients.widgets;

import java.net.MalformedURLException;
import java.net.URL;

import wt.util.WTContext;

public class HelpFactory
{
    public static void showDocument(String helpPagePath)
    {
        WTContext context = WTContext.getContext();
        try
        {
            context.showDocument(new URL(context.getCodeBase(), helpPagePath == null ? "" : helpPagePath.trim()));
        }
        catch (MalformedURLException mue)
        {
            DialogFactory.showErrorDialog(context.getParentFrame(), mue.getLocalizedMessage());
        }
    }
}
