package wt.inf.sharing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import wt.method.RemoteMethodServer;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

public class DataSharingHelper {

    private static final String CLASSNAME = DataSharingHelper.class.getName();

    public static final DataSharingService service = (DataSharingService) ServiceFactory.getService(DataSharingService.class);

    private static volatile Set shareableClasses;

    public enum SharingFilterStatus {
        IN_SYNC, OUT_OF_SYNC, NO_SYNC
    }

    public static Set getShareableClasses() throws WTException {
        if (shareableClasses == null) {
            synchronized (DataSharingHelper.class) {
                if (shareableClasses == null) {
                    shareableClasses = Collections.unmodifiableSet(loadShareableClasses());
                }
            }
        }
        return shareableClasses;
    }

    private static Set loadShareableClasses() throws WTException {
        Set classes = new HashSet();
        try {
            WTProperties properties = RemoteMethodServer.ServerFlag ? WTProperties.getLocalProperties() : WTProperties.getServerProperties();
            String names = properties.getProperty(CLASSNAME + ".shareableClasses", "");
            StringTokenizer tokens = new StringTokenizer(names, ", ");
            while (tokens.hasMoreTokens()) {
                classes.add(Class.forName(tokens.nextToken()));
            }
        } catch (Exception e) {
            throw new WTException(e);
        }
        return classes;
    }
}
