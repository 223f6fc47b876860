package wt.container.batch;

import java.util.Enumeration;

/**
 * A role batch container whose targets carry attributes of their link (an attribute map).
 */
public interface AttributedRoleBatchContainer extends RoleBatchContainer {

    interface AssertionTarget {

        Object getObject();

        Object getAttributeMap();
    }

    boolean contains(Object object, Object attributeMap);

    boolean populate(Object object, Object attributeMap);

    boolean populate(Enumeration objects, Enumeration attributeMaps);
}
