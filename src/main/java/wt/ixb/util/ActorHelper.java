package wt.ixb.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

import wt.ixb.clientAccess.ActorInfo;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class ActorHelper
{
    public static final boolean DEBUG;

    private static final String ACTOR_RESOURCE = "wt.ixb.actor.actorResource";

    private static final String PICK_EXISTING_OBJECT = "PickExistingObject";

    private static final String[] ACTIONS = { PICK_EXISTING_OBJECT, "CheckOut" };

    private static final String[] ACTOR_PACKAGES = { "wt.ixb.actor.", "wt.ixb.epm.actor." };

    private static final String[] GENERAL_OBJECT_TYPES = { "Persistable", "Versioned" };

    static
    {
        try
        {
            DEBUG = WTProperties.getLocalProperties().getProperty("wt.ixb.util.debug", false);
        }
        catch (Throwable e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Vector getListOfExportActors(boolean bIncludeDisabled, Locale currLocale) throws WTException
    {
        return getListOfActors(bIncludeDisabled, currLocale);
    }

    public static Vector getListOfImportActors(boolean bIncludeDisabled, Locale currLocale) throws WTException
    {
        return getListOfActors(bIncludeDisabled, currLocale);
    }

    private static Vector getListOfActors(boolean bIncludeDisabled, Locale currLocale)
    {
        Vector actors = new Vector();
        for (String action : ACTIONS)
        {
            if (bIncludeDisabled || isActorAvailable(action))
                actors.addElement(new ActorInfo(action, getLocalizedActorName(action, currLocale)));
        }
        return actors;
    }

    private static boolean isActorAvailable(String action)
    {
        String prefix = PICK_EXISTING_OBJECT.equals(action) ? "PickingExistingObject" : action;
        for (String pkg : ACTOR_PACKAGES)
        {
            for (String type : GENERAL_OBJECT_TYPES)
            {
                try
                {
                    Class.forName(pkg + prefix + "ActorFor" + type);
                    return true;
                }
                catch (ClassNotFoundException | LinkageError e)
                {
                    continue;
                }
            }
        }
        return false;
    }

    private static String getLocalizedActorName(String action, Locale locale)
    {
        try
        {
            return WTMessage.getLocalizedMessage(ACTOR_RESOURCE, action, null, locale);
        }
        catch (MissingResourceException e)
        {
            return action;
        }
    }
}
