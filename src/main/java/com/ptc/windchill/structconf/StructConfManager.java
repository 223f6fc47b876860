package com.ptc.windchill.structconf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ptc.windchill.structconf.xconf.Paths;

public class StructConfManager {

    private final File home;
    private final List<SetSiteProperty> pending = new ArrayList<SetSiteProperty>();

    public StructConfManager() {
        home = Paths.getHome();
    }

    public File getHome() {
        return home;
    }

    public void execute(StructConfManagerCommand[] commands) throws StructConfManagerException {
        for (StructConfManagerCommand command : commands)
            command.execute(this);
    }

    void addPending(SetSiteProperty property) {
        pending.add(property);
    }

    List<SetSiteProperty> takePending() {
        List<SetSiteProperty> taken = new ArrayList<SetSiteProperty>(pending);
        pending.clear();
        return taken;
    }
}
