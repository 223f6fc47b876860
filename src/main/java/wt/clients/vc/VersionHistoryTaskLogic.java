package wt.clients.vc;

import java.awt.Image;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.util.IconCache;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.team.TeamManaged;
import wt.team.TeamTemplateReference;
import wt.util.SerialEnumeration;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

public class VersionHistoryTaskLogic {

    private static final Logger logger = LogR.getLogger(VersionHistoryTaskLogic.class.getName());

    private static final int DATE_FORMAT = 4;

    private static IconCache iconCache;

    public static SerialEnumeration getVersions(Versioned version) {
        try {
            return new SerialEnumeration(VersionControlHelper.service.allVersionsOf(version));
        }
        catch (WTException e) {
            logger.error("Versions of " + version.getIdentity() + " could not be read", e);
            return new SerialEnumeration(new Vector().elements());
        }
    }

    public static Vector populate(SerialEnumeration versions, Locale locale) {
        Vector entries = new Vector();
        while (versions.hasMoreElements()) {
            Versioned version = (Versioned) versions.nextElement();
            entries.addElement(new VersionListEntry(getName(version), getIcon(version), getState(version, locale),
                    getTeamTemplate(version), format(PersistenceHelper.getModifyStamp(version), locale),
                    getCreatedBy(version), format(PersistenceHelper.getCreateStamp(version), locale)));
        }
        return entries;
    }

    private static String getName(Versioned version) {
        String name = "";
        try {
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier(version);
            if (versionId != null)
                name = versionId.getValue();
        }
        catch (WTException e) {
            logger.error("Version identifier of " + version.getIdentity() + " could not be read", e);
        }
        IterationIdentifier iterationId = null;
        try {
            iterationId = VersionControlHelper.getIterationIdentifier(version);
        }
        catch (WTException e) {
            logger.error("Iteration identifier of " + version.getIdentity() + " could not be read", e);
        }
        return (iterationId == null) ? name : name + "." + iterationId.getValue();
    }

    private static Image getIcon(Versioned version) {
        if (!(version instanceof WTObject))
            return null;
        try {
            synchronized (VersionHistoryTaskLogic.class) {
                if (iconCache == null)
                    iconCache = new IconCache();
            }
            return iconCache.getStandardIcon((WTObject) version);
        }
        catch (Exception e) {
            logger.debug("No icon for " + version.getIdentity(), e);
            return null;
        }
    }

    private static String getState(Versioned version, Locale locale) {
        State state = (version instanceof LifeCycleManaged) ? ((LifeCycleManaged) version).getLifeCycleState() : null;
        return (state == null) ? "" : state.getDisplay(locale);
    }

    private static String getTeamTemplate(Versioned version) {
        TeamTemplateReference team = (version instanceof TeamManaged) ? ((TeamManaged) version).getTeamTemplateId() : null;
        return (team == null) ? "" : team.getName();
    }

    private static String getCreatedBy(Versioned version) {
        WTPrincipalReference creator = version.getCreator();
        if (creator == null)
            return "";
        try {
            return creator.getDisplayName();
        }
        catch (WTException e) {
            logger.error("Creator of " + version.getIdentity() + " could not be read", e);
            return "";
        }
    }

    private static String format(Date date, Locale locale) {
        return (date == null) ? "" : WTStandardDateFormat.format(date, DATE_FORMAT, locale);
    }
}
