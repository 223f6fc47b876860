package wt.fv.master;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wt.fv.FvFolder;

public final class RedirectDownloadConstants {

    public static final Map FOLDER_TYPE_CLASS_TO_URL_PARAM_MAP;

    static {
        Map map = new HashMap();
        map.put(FvFolder.class.getName(), "fv");
        map.put(ReplicaFolder.class.getName(), "rf");
        FOLDER_TYPE_CLASS_TO_URL_PARAM_MAP = Collections.unmodifiableMap(map);
    }

    private RedirectDownloadConstants() {
    }
}
