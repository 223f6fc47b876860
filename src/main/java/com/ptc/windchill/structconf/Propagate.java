package com.ptc.windchill.structconf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.ptc.windchill.structconf.util.Verbosity;

public class Propagate implements StructConfManagerCommand {

    public void execute(StructConfManager manager) throws StructConfManagerException {
        for (SetSiteProperty property : manager.takePending()) {
            File file = new File(manager.getHome(), property.getTargetFile());
            try {
                List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
                String entry = property.getName() + "=" + String.valueOf(property.getValue()).replace("\\", "\\\\");
                boolean replaced = false;
                for (int i = 0; i < lines.size(); i++) {
                    String key = lines.get(i).split("[=:]", 2)[0].trim();
                    if (key.equals(property.getName())) {
                        lines.set(i, entry);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    if (property.getComment() != null)
                        lines.add("# " + property.getComment());
                    lines.add(entry);
                }
                if (file.getParentFile() != null)
                    file.getParentFile().mkdirs();
                Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
                if (Verbosity.isVerbose())
                    System.out.println("Set " + entry + " in " + file);
            }
            catch (IOException e) {
                throw new StructConfManagerException(e, "Unable to write " + file);
            }
        }
    }
}
