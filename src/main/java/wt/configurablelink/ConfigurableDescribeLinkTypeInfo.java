package wt.configurablelink;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Dummy class that will transport type information from Windchill Associations to ModeledExperienceDefinition
 */

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class ConfigurableDescribeLinkTypeInfo extends _ConfigurableDescribeLinkTypeInfo {


    // Java serialization version; changing it makes previously serialized instances unreadable.
    static final long serialVersionUID = 1;

    //Column size of 500, big enough to hold large Type names.
    public static final int STRING_COLUMN_SIZE = 500;


    // Factory entry point: creates the instance and runs initialize() before handing it out, so
    // callers always get an initialized object.
    public static ConfigurableDescribeLinkTypeInfo newConfigurableDescribeLinkTypeInfo() throws wt.util.WTException {
        ConfigurableDescribeLinkTypeInfo configurableDescribeLinkTypeInfo = new ConfigurableDescribeLinkTypeInfo();
        configurableDescribeLinkTypeInfo.initialize();
        return configurableDescribeLinkTypeInfo;
    }

    /**
     * do not use this.  Use newConfigurableDescribeLinkTypeInfo factory method instead.
     */
    protected void initialize() throws wt.util.WTException {}
}
