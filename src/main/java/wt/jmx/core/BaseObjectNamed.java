package wt.jmx.core;

import javax.management.ObjectName;

public interface BaseObjectNamed {

    ObjectName getObjectName();
}
