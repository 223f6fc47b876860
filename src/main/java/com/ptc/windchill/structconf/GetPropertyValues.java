package com.ptc.windchill.structconf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GetPropertyValues implements StructConfManagerCommand {

    static final String SITE_PROPERTY_FILE = "codebase/" + GetPropertiesDefaultValues.PROPERTY_FILE;

    private final Map<String, String> propertyValues = new HashMap<String, String>();

    public void execute(StructConfManager manager) throws StructConfManagerException {
        Properties values = GetPropertiesDefaultValues.loadDefaultValues();
        File siteFile = new File(manager.getHome(), SITE_PROPERTY_FILE);
        if (siteFile.isFile()) {
            try (InputStream in = new FileInputStream(siteFile)) {
                values.load(in);
            }
            catch (IOException e) {
                throw new StructConfManagerException(e, "Unable to read " + siteFile);
            }
        }
        propertyValues.clear();
        for (String name : values.stringPropertyNames())
            propertyValues.put(name, values.getProperty(name));
    }

    public Map<String, String> getPropertyValues() {
        return propertyValues;
    }
}
