package wt.container.batch;

/**
 * A role batch container whose targets carry attributes of their link (an attribute map).
 */
public interface AttributedRoleBatchContainer extends RoleBatchContainer {

    interface AssertionTarget {

        Object getObject();

        Object getAttributeMap();
    }
}
