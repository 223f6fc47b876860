package wt.util.xml;

public class XMLUtilities {
}
