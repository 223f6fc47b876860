package wt.templateutil.table;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import javax.swing.table.TableModel;

import wt.htmlutil.TemplateOutputStream;
import wt.templateutil.processor.HTTPState;

public class WTHtmlTable {

    private TableModel tableModel;
    private DefaultHTMLTableColumnModel columnModel = new DefaultHTMLTableColumnModel();
    private Locale locale = Locale.getDefault();
    private OutputStream outputStream;
    private HTTPState state;
    private boolean displayHeader = true;
    private boolean presentCheckBox = true;

    public void setTableModel(TableModel model) {
        tableModel = model;
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableColumnModel(DefaultHTMLTableColumnModel model) {
        columnModel = model;
    }

    public void createDefaultColumnsFromModel() {
        columnModel.removeAllColumns();
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            columnModel.addColumn(i);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setOutputStream(OutputStream os) {
        outputStream = os;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }

    public void setDisplayHeader(boolean display) {
        displayHeader = display;
    }

    public void setPresentCheckBox(boolean present) {
        presentCheckBox = present;
    }

    /** Arguments that are not null replace the state, locale, output stream and model set before. */
    public void init(HTTPState state, Locale locale, OutputStream os, TableModel model, DefaultHTMLTableColumnModel columns) {
        if (state != null)
            this.state = state;
        if (locale != null)
            this.locale = locale;
        if (os != null)
            outputStream = os;
        if (model != null)
            tableModel = model;
        if (columns != null)
            columnModel = columns;
    }

    /** Writes the table; a row's check box is checked when the form data names the row. */
    public void show(Properties formData) {
        PrintWriter pw = TemplateOutputStream.getPrintWriter(outputStream, locale);
        writeTable(pw, formData);
        pw.flush();
    }

    protected String getTableAttributes() {
        return "border=\"1\" cellspacing=\"0\" cellpadding=\"2\"";
    }

    protected void writeTable(PrintWriter pw, Properties formData) {
        pw.println("<TABLE " + getTableAttributes() + ">");
        if (displayHeader) {
            pw.print("<TR>");
            if (presentCheckBox)
                pw.print("<TH>&nbsp;</TH>");
            for (int c = 0; c < columnModel.getColumnCount(); c++) {
                Object header = columnModel.getHeader(c);
                pw.print("<TH align=\"left\">" + escape(header != null ? String.valueOf(header) : tableModel.getColumnName(columnModel.getModelIndex(c))) + "</TH>");
            }
            pw.println("</TR>");
        }
        for (int r = 0; r < tableModel.getRowCount(); r++) {
            pw.print("<TR>");
            if (presentCheckBox) {
                String name = "row" + r;
                boolean checked = formData != null && formData.getProperty(name) != null;
                pw.print("<TD><INPUT type=\"checkbox\" name=\"" + name + "\"" + (checked ? " checked" : "") + "></TD>");
            }
            for (int c = 0; c < columnModel.getColumnCount(); c++) {
                Object value = tableModel.getValueAt(r, columnModel.getModelIndex(c));
                pw.print("<TD>" + (value == null ? "&nbsp;" : escape(String.valueOf(value))) + "</TD>");
            }
            pw.println("</TR>");
        }
        pw.println("</TABLE>");
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
