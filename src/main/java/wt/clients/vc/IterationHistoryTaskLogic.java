package wt.clients.vc;

import java.awt.Image;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.util.IconCache;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.util.SerialEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;
import wt.vc.IterationIdentifier;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

public class IterationHistoryTaskLogic {

    private static final Logger logger = LogR.getLogger(IterationHistoryTaskLogic.class.getName());

    private static final int DATE_FORMAT = 4;

    private static IconCache iconCache;

    public static SerialEnumeration getIterations(Iterated iteration) {
        try {
            return new SerialEnumeration(VersionControlHelper.service.iterationsOf(iteration));
        }
        catch (WTException e) {
            logger.error("Iterations of " + iteration.getIdentity() + " could not be read", e);
            return new SerialEnumeration(new Vector().elements());
        }
    }

    public static Vector populate(SerialEnumeration iterations) {
        Vector entries = new Vector();
        while (iterations.hasMoreElements()) {
            Iterated iteration = (Iterated) iterations.nextElement();
            entries.addElement(new IterationListEntry(getName(iteration), getIcon(iteration),
                    format(PersistenceHelper.getModifyStamp(iteration)), getCreatedBy(iteration),
                    format(PersistenceHelper.getCreateStamp(iteration))));
        }
        return entries;
    }

    public static String getReferenceString(Iterated iteration) throws WTException {
        return new ReferenceFactory().getReferenceString(iteration);
    }

    private static String getName(Iterated iteration) {
        String name = "";
        if (iteration instanceof Versioned) {
            try {
                VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned) iteration);
                if (versionId != null)
                    name = versionId.getValue() + ".";
            }
            catch (WTException e) {
                logger.error("Version identifier of " + iteration.getIdentity() + " could not be read", e);
            }
        }
        IterationIdentifier iterationId = null;
        try {
            iterationId = VersionControlHelper.getIterationIdentifier(iteration);
        }
        catch (WTException e) {
            logger.error("Iteration identifier of " + iteration.getIdentity() + " could not be read", e);
        }
        return (iterationId == null) ? name : name + iterationId.getValue();
    }

    private static Image getIcon(Iterated iteration) {
        if (!(iteration instanceof WTObject))
            return null;
        try {
            synchronized (IterationHistoryTaskLogic.class) {
                if (iconCache == null)
                    iconCache = new IconCache();
            }
            return iconCache.getStandardIcon((WTObject) iteration);
        }
        catch (Exception e) {
            logger.debug("No icon for " + iteration.getIdentity(), e);
            return null;
        }
    }

    private static String getCreatedBy(Iterated iteration) {
        WTPrincipalReference creator = iteration.getCreator();
        if (creator == null)
            return "";
        try {
            return creator.getDisplayName();
        }
        catch (WTException e) {
            logger.error("Creator of " + iteration.getIdentity() + " could not be read", e);
            return "";
        }
    }

    private static String format(Date date) {
        return (date == null) ? "" : WTStandardDateFormat.format(date, DATE_FORMAT, WTContext.getContext().getLocale());
    }
}
