package wt.query.template;

import java.util.HashSet;
import java.util.Set;

import javax.swing.table.TableModel;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.util.xml.xslt.SAXXMLSource;

public class TableModelSAXSource implements SAXXMLSource
{
    public static final AttributeListImpl EMPTY_ATTRIBUTE_LIST = new AttributeListImpl();

    public static final AttributeListImpl IS_NULL_ATTRIBUTE_LIST = new AttributeListImpl();

    static
    {
        IS_NULL_ATTRIBUTE_LIST.addAttribute("isNull", "CDATA", "true");
    }

    private final TableModel tableModel;

    public TableModelSAXSource(TableModel tableModel)
    {
        this.tableModel = tableModel;
    }

    public void produceEvents(DocumentHandler sh) throws SAXException
    {
        int columnCount = tableModel.getColumnCount();
        String[] tagNames = new String[columnCount];
        Set set = new HashSet(columnCount);
        sh.startElement("result", EMPTY_ATTRIBUTE_LIST);
        for (int i = 0; i < columnCount; i++) {
            String heading = tableModel.getColumnName(i);
            tagNames[i] = makeUnique(headingToTagName(heading), set);
            AttributeListImpl headingAtts = new AttributeListImpl();
            headingAtts.addAttribute("type", "CDATA", tableModel.getColumnClass(i).getName());
            headingAtts.addAttribute("tag", "CDATA", tagNames[i]);
            sh.startElement("heading", headingAtts);
            generateStringEvent(sh, heading);
            sh.endElement("heading");
        }
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            AttributeListImpl rowAtts = new AttributeListImpl();
            rowAtts.addAttribute("idx", "CDATA", Integer.toString(row));
            sh.startElement("row", rowAtts);
            for (int i = 0; i < columnCount; i++) {
                Object value = tableModel.getValueAt(row, i);
                sh.startElement(tagNames[i], value == null ? IS_NULL_ATTRIBUTE_LIST : EMPTY_ATTRIBUTE_LIST);
                generateStringEvent(sh, value);
                sh.endElement(tagNames[i]);
            }
            sh.endElement("row");
        }
        sh.endElement("result");
    }

    public String getBaseURI()
    {
        return null;
    }

    public static String headingToTagName(String heading)
    {
        StringBuilder tag = new StringBuilder();
        if (heading != null) {
            for (int i = 0; i < heading.length(); i++) {
                char c = heading.charAt(i);
                boolean valid = tag.length() == 0 ? Character.isLetter(c) || c == '_' : Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
                if (valid) {
                    tag.append(c);
                } else if (tag.length() > 0 || Character.isDigit(c)) {
                    tag.append('_');
                    if (Character.isDigit(c)) {
                        tag.append(c);
                    }
                }
            }
        }
        if (tag.length() == 0 || tag.toString().toLowerCase().startsWith("xml")) {
            tag.insert(0, "column");
        }
        return tag.toString();
    }

    public static String makeUnique(String name, Set set)
    {
        String unique = name;
        for (int i = 1; set.contains(unique); i++) {
            unique = name + "_" + i;
        }
        set.add(unique);
        return unique;
    }

    public static void generateStringEvent(DocumentHandler sh, Object value) throws SAXException
    {
        if (value != null) {
            char[] chars = value.toString().toCharArray();
            sh.characters(chars, 0, chars.length);
        }
    }
}
