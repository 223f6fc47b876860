package wt.templateutil.table;

import java.io.PrintWriter;
import java.util.Properties;

public class PDMLinkHTMLTable extends WTHtmlTable {

    private boolean collapsingEnabled = true;

    public void setIsCollapsingEnabled(boolean enabled) {
        collapsingEnabled = enabled;
    }

    protected String getTableAttributes() {
        return "class=\"pp\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\"";
    }

    protected void writeTable(PrintWriter pw, Properties formData) {
        if (collapsingEnabled) {
            pw.println("<DETAILS open>");
            super.writeTable(pw, formData);
            pw.println("</DETAILS>");
        } else {
            super.writeTable(pw, formData);
        }
    }
}
