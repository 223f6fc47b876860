package wt.container.batch;

import java.util.Enumeration;

public interface BatchContainer {

    void populate(Enumeration objects);

    void add(Object object);

    void remove(Object object);

    void replace(Object object);
}
