package wt.util.preference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PhoneHomePreferenceEditor {

    private final File file;
    private final Properties preferences = new Properties();

    public PhoneHomePreferenceEditor(File file) throws IOException {
        this.file = file;
        try (InputStream in = new FileInputStream(file)) {
            preferences.load(in);
        }
    }

    public PreferenceDefinition getPreference(String name) {
        String value = preferences.getProperty(name);
        return (value != null) ? new PreferenceDefinition(name, value) : null;
    }

    public void updatePreference(PreferenceDefinition definition) {
        preferences.setProperty(definition.getName(), definition.getDefaultValue());
    }

    public void writePreferenceFile() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            preferences.store(out, null);
        }
    }
}
