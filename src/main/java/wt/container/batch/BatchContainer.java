package wt.container.batch;

import java.util.Enumeration;

public interface BatchContainer {

    boolean populate(Enumeration objects);

    boolean add(Object object);

    boolean remove(Object object);

    boolean replace(Object object);
}
