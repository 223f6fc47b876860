package com.ptc.windchill.structconf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import wt.util.WTContext;

public class GetPropertiesDefaultValues implements StructConfManagerCommand {

    static final String PROPERTY_FILE = "wt.properties";

    private Properties defaultValues = new Properties();

    static Properties loadDefaultValues() throws StructConfManagerException {
        Properties values = new Properties();
        URL url = WTContext.getResourceLoader().getResource(PROPERTY_FILE);
        if (url != null) {
            try (InputStream in = url.openStream()) {
                values.load(in);
            }
            catch (IOException e) {
                throw new StructConfManagerException(e, "Unable to read " + url);
            }
        }
        return values;
    }

    public void execute(StructConfManager manager) throws StructConfManagerException {
        defaultValues = loadDefaultValues();
    }

    public Map<String, String> getDefaultValues(Set<String> propertyNames) {
        Map<String, String> values = new HashMap<String, String>();
        for (String name : propertyNames)
            values.put(name, defaultValues.getProperty(name));
        return values;
    }
}
