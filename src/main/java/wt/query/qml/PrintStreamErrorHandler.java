package wt.query.qml;

import java.io.PrintStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PrintStreamErrorHandler implements ErrorHandler
{
    private final PrintStream out;

    public PrintStreamErrorHandler(PrintStream out)
    {
        this.out = out;
    }

    public void warning(SAXParseException e)
    {
        print("Warning", e);
    }

    public void error(SAXParseException e) throws SAXException
    {
        print("Error", e);
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        print("Fatal error", e);
        throw e;
    }

    private void print(String level, SAXParseException e)
    {
        out.println(level + " at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
    }
}
