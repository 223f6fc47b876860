/*
 * Concrete type-info object with no persisted properties. Serialization and introspection come
 * from _ConfigurableRevisionLinkTypeInfo, and callers obtain instances through the static factory
 * rather than the constructor.
 */
package wt.configurablelink;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class ConfigurableRevisionLinkTypeInfo extends _ConfigurableRevisionLinkTypeInfo
{
    static final long serialVersionUID = 1L;

    public static final int STRING_COLUMN_SIZE = 500;

    // Constructs with the no-argument constructor, then calls initialize(), which does nothing in
    // this class, so an override of initialize runs before the instance is returned.
    public static ConfigurableRevisionLinkTypeInfo newConfigurableRevisionLinkTypeInfo()
      throws WTException
    {
        ConfigurableRevisionLinkTypeInfo instance = new ConfigurableRevisionLinkTypeInfo();
        instance.initialize();
        return instance;
    }

    protected void initialize() throws WTException
    {}
}
