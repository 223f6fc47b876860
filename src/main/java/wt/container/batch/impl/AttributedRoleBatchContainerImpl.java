package wt.container.batch.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;

import wt.container.batch.AttributedRoleBatchContainer;
import wt.container.batch.TransactionContainer;

/**
 * Every entry held by the superclass is an AssertionTargetImpl; bare objects are wrapped on the
 * way in and unwrapped by elements(), so the casts in the enumerations below rely on all additions
 * going through this class.
 */
public class AttributedRoleBatchContainerImpl extends RoleBatchContainerImpl implements AttributedRoleBatchContainer, Serializable {

    /**
     * AssertionTargetImpl: a simple wrapper for an Object and corresponding
     * AttributeMap.
     *
     */
    protected static class AssertionTargetImpl
            implements AttributedRoleBatchContainer.AssertionTarget, Serializable {
        /**
         * Both fields are used unguarded by equals and hashCode, so neither the object nor the
         * attribute map may be null once the target is stored or compared.
         */
        public AssertionTargetImpl(Object object, Object attributeMap) {
            this.object = object;
            this.attributeMap = attributeMap;
        }

        public Object getObject() {
            return object;
        }

        public Object getAttributeMap() {
            return attributeMap;
        }

        @Override
        public boolean equals(Object object) {
            // The argument is cast without a type check, so comparing against any other type
            // throws ClassCastException rather than returning false.
            AssertionTargetImpl assertionTarget = (AssertionTargetImpl) object;
            return assertionTarget.object.equals(this.object)
                    && assertionTarget.attributeMap.equals(this.attributeMap);
        }

        @Override
        public int hashCode() {
            // Equal targets hash equally because both parts feed the XOR; a target whose object
            // and map have the same hash gets zero.
            return object.hashCode() ^ attributeMap.hashCode();
        }

        private Object object;
        private Object attributeMap;
    }

    /**************************************************************************
     * Public Constructor Methods
     *
     **************************************************************************/

    public AttributedRoleBatchContainerImpl(TransactionContainer container,
            String roleName, String constant, Object partner) {
        super(container, roleName, constant, partner);
    }

    /**************************************************************************
     * Public Methods
     *
     **************************************************************************/

    /**
     * Method to add an object (bare or with attributes) to this container. If
     * the object is already an AssertionTarget, it is just added. Otherwise, a
     * AssertionTarget is created with an empty attribute map.
     *
     * @return true if the object was successfully added.
     */
    @Override
    public boolean add(Object object) {
        // A bare object is stored with an empty attribute map, so add(x) and add(x, someMap)
        // create two distinct entries for the same object.
        return super.add(object instanceof AssertionTargetImpl ? object : new AssertionTargetImpl(object, Collections.EMPTY_MAP));
    }

    /**
     * Method to remove an object (bare or with attributes) from this container.
     * If the object is already an AssertionTarget, it is just deleted.
     * Otherwise, a AssertionTarget is created with an empty attribute map.
     *
     * @return true if the object was successfully removed.
     */
    @Override
    public boolean remove(Object object) {
        // Removal matches on object and map together; a bare object only removes the entry that
        // was added with an empty map.
        return super.remove(object instanceof AssertionTargetImpl ? object : new AssertionTargetImpl(object, Collections.EMPTY_MAP));
    }

    /**
     * Method to replace an object (bare or with attributes) in this container.
     * If the object is already an AssertionTarget, it is just replaced.
     * Otherwise, a AssertionTarget is created with an empty attribute map.
     *
     * @return true if the object was successfully replaced.
     */
    @Override
    public boolean replace(Object object) {
        return super.replace(object instanceof AssertionTargetImpl ? object : new AssertionTargetImpl(object, Collections.EMPTY_MAP));
    }

    /**
     * Method to get an Enumeration of Objects in this container. This is a
     * wrapper for objects contained in AttributedTargets.
     *
     * @return the Enumeration of Objects
     */
    @Override
    public Enumeration elements() {
        // Each element is unwrapped to its object; the cast fails if an unwrapped entry reached
        // the superclass.
        final Enumeration delegate = super.elements();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return delegate.hasMoreElements();
            }

            public Object nextElement() {
                return ((AssertionTargetImpl) delegate.nextElement()).getObject();
            }
        };
    }

    /**
     * Method to test whether the container contains an object. If the object is
     * already an AssertionTarget, it is just tested. Otherwise, a
     * AssertionTarget is created with an empty attribute map.
     *
     * @return true if the object is contained in the container.
     */
    @Override
    public boolean contains(Object object) {
        // A bare object is found only if it was stored with an empty map; an entry with a
        // non-empty map is not matched.
        return super.contains(object instanceof AssertionTargetImpl ? object : new AssertionTargetImpl(object, Collections.EMPTY_MAP));
    }

    /**
     * Method to populate this container with the Objects accessed by an
     * Enumeration.
     *
     * @return true if the elements in the Enumeration were successfully added.
     */
    @Override
    public boolean populate(final Enumeration elements) {
        // Elements are wrapped lazily as the superclass pulls them, so the source enumeration is
        // read exactly once.
        return super.populate(new Enumeration() {
            public boolean hasMoreElements() {
                return elements.hasMoreElements();
            }

            public Object nextElement() {
                Object object = elements.nextElement();
                return object instanceof AssertionTargetImpl ? object : new AssertionTargetImpl(object, Collections.EMPTY_MAP);
            }
        });
    }

    /**
     * Method to populate this container with a single Objects. If the Object
     * is already an AssertionTarget, it is just added. Otherwise, a
     * AssertionTarget is created with an empty attribute map.
     *
     * @return true if the object was successfully added.
     */
    @Override
    public boolean populate(Object object) {
        return super.populate(object instanceof AssertionTargetImpl ? object : new AssertionTargetImpl(object, Collections.EMPTY_MAP));
    }

    /**
     * Method to add an Object with an associated attribute map to this
     * container.
     *
     * @return true if the object was successfully added.
     */
    public boolean add(Object object, Object attributeMap) {
        return super.add(new AssertionTargetImpl(object, attributeMap));
    }

    /**
     * Method to remove an Object with an associated attribute map from this
     * container.
     *
     * @return true if the object was successfully removed.
     */
    public boolean remove(Object object, Object attributeMap) {
        return super.remove(new AssertionTargetImpl(object, attributeMap));
    }

    /**
     * Method to replace an Object with an associated attribute map in this
     * container.
     *
     * @return true if the object was successfully replaced.
     */
    public boolean replace(Object object, Object attributeMap) {
        return super.replace(new AssertionTargetImpl(object, attributeMap));
    }

    /**
     * Method to get an Enumeration of attribute maps in this container. This is
     * a wrapper for attribute maps contained in AttributedTargets.
     *
     * @return the Enumeration of attribute maps
     */
    public Enumeration attributeMaps() {
        // This walks the same superclass entries as elements(), so the two enumerations yield
        // objects and maps in matching positions.
        final Enumeration delegate = super.elements();
        return new Enumeration() {
            public boolean hasMoreElements() {
                return delegate.hasMoreElements();
            }

            public Object nextElement() {
                return ((AssertionTargetImpl) delegate.nextElement()).getAttributeMap();
            }
        };
    }

    /**
     * Method to test whether the container contains an object with an
     * associated attribute map. This method is a wrapper for the superclass
     * method.
     *
     * @return true if the object is contained in the container
     *         with the same attribute map.
     */
    @Override
    public boolean contains(Object object, Object attributeMap) {
        return super.contains(new AssertionTargetImpl(object, attributeMap));
    }

    /**
     * Method to populate this container with a single Object with an associated attribute
     * map. This method is a wrapper for the superclass method.
     *
     * @return true if the object was successfully added.
     */
    @Override
    public boolean populate(Object object, Object attributeMap) {
        return super.populate(new AssertionTargetImpl(object, attributeMap));
    }

    /**
     * Method to populate this container with the Objects and attribute maps
     * accessed by a pair of Enumerations. This method is a wrapper for the
     * superclass method.
     *
     * @return true if the elements in the Enumerations were successfully added.
     */
    @Override
    public boolean populate(final Enumeration objects, final Enumeration attributeMaps) {
        return super.populate(new Enumeration() {
            public boolean hasMoreElements() {
                // Iteration continues while either side has elements; if the counts differ,
                // nextElement on the exhausted side throws NoSuchElementException.
                return objects.hasMoreElements() || attributeMaps.hasMoreElements();
            }

            public Object nextElement() {
                // The object is read before its map, pairing the nth object with the nth map.
                return new AssertionTargetImpl(objects.nextElement(), attributeMaps.nextElement());
            }
        });
    }

    /**
     * Method to return a string describing this container.
     *
     * @return the String description.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration enumeration = super.elements(); enumeration.hasMoreElements();) {
            // Entries are printed one per line as "[object, map]", followed by one extra blank
            // line.
            sb.append(toString(enumeration.nextElement()) + "\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**************************************************************************
     * Private Methods
     *
     **************************************************************************/

    /**
     * Method to return a string describing an object.
     *
     * @return the String description.
     */
    private String toString(Object object) {
        // Wrapped entries recurse into both parts; any other object, including a null one, goes
        // straight to its own toString.
        if (object instanceof AssertionTargetImpl) {
            AssertionTargetImpl assertionTarget = (AssertionTargetImpl) object;
            return "[" + toString(assertionTarget.getObject()) + ", " + toString(assertionTarget.getAttributeMap())
                    + "]";
        }
        return object.toString();
    }

    /**************************************************************************
     * Private Static Constant Variables
     *
     **************************************************************************/

    private static final String RESOURCE = "wt.container.batch.impl.implResource";
    private static final String CLASSNAME = AttributedRoleBatchContainerImpl.class.getName();

}
