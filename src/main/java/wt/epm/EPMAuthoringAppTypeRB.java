package wt.epm;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import wt.meta.LocalizedValues;

public class EPMAuthoringAppTypeRB extends ListResourceBundle {

    private static final String[][] TYPES = {
        { "WINDCHILL", "Windchill", "true" },
        { "PROE", "Proe", "false" },
        { "ARBORTEXT", "Arbortext", "false" },
        { "BLUEPRINTPCB", "Blueprintpcb", "false" },
        { "CADENCE", "Cadence", "false" },
        { "CADENCE_ADW_DM", "Cadence Adw Dm", "false" },
        { "CADENCE_APD", "Cadence Apd", "false" },
        { "CADENCE_SCH", "Cadence Schematic", "false" },
        { "CADSTAR", "Cadstar", "false" },
        { "CADSTAR_SCH", "Cadstar Schematic", "false" },
        { "CAM350", "Cam350", "false" },
        { "ECADNEUTRAL", "Ecadneutral", "false" },
        { "GRAPHICSEDITOR", "Graphicseditor", "false" },
        { "ISODRAW", "Isodraw", "false" },
        { "MENTORB", "Mentorb", "false" },
        { "MENTORB_SCH", "Mentorb Schematic", "false" },
        { "MENTORD", "Mentord", "false" },
        { "MENTORE", "Mentore", "false" },
        { "MENTORE_SCH", "Mentore Schematic", "false" },
        { "ORCAD", "Orcad", "false" },
        { "ORCAD_SCH", "Orcad Schematic", "false" },
        { "PADS", "Pads", "false" },
        { "PADS_SCH", "Pads Schematic", "false" },
        { "PCAD", "Pcad", "false" },
        { "PCAD_SCH", "Pcad Schematic", "false" },
        { "PROTEL", "Protel", "false" },
        { "PROTEL_SCH", "Protel Schematic", "false" },
        { "RSD", "Rsd", "false" },
        { "VISULA", "Visula", "false" },
        { "VISULA_SCH", "Visula Schematic", "false" },
        { "ZUKENCR5", "Zukencr5", "false" },
        { "ZUKENCR5GW_SCH", "Zukencr5Gw Schematic", "false" },
        { "ZUKENCR5_SCH", "Zukencr5 Schematic", "false" }
    };

    @Override
    protected Object[][] getContents() {
        Object[][] contents = new Object[TYPES.length * 4][];
        for (int i = 0; i < TYPES.length; i++) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("display", TYPES[i][1]);
            contents[3 * i] = new Object[] { TYPES[i][0] + ".display", new LocalizedValues(properties) };
            contents[3 * i + 1] = new Object[] { TYPES[i][0] + ".order", Integer.valueOf(i + 1) };
            contents[3 * i + 2] = new Object[] { TYPES[i][0] + ".defaultValue", Boolean.valueOf(TYPES[i][2]) };
            contents[3 * TYPES.length + i] = new Object[] { TYPES[i][0] + ".selectable", Boolean.TRUE };
        }
        return contents;
    }
}
