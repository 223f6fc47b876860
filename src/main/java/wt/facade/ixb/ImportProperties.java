/*
 * Loads import-related settings once, in a static initializer, from the server WTProperties and
 * publishes them as constants. Several defaults are built from values resolved just before them,
 * so the order of assignments in the block matters. Any failure is printed to stderr and rethrown
 * as ExceptionInInitializerError, so the class fails to load, and later uses of it fail with
 * NoClassDefFoundError. The constructors only pass through to WTProperties and do not touch these
 * constants.
 */
package wt.facade.ixb;

import java.io.File;
import java.util.Properties;

import wt.util.WTProperties;

public class ImportProperties extends WTProperties {

    public static final boolean ITERATE_PROJ_TEMPLATE;
    public static final String DEFAULT_LOAD_PATH;
    public static final String DEFAULT_TEMPLATE_FILE;
    public static final String WT_HOME;
    public static final String DEFAULT_CONTENT_PATH;
    public static final boolean EXTRA_VALIDATION;
    public static final String WT_TEMP;
    public static final String DEFAULT_CSV_PATH;
    public static final String INTEG_CSV_PATH;
    public static final String DEFAULT_MAP_FILE;
    public static final String DEFAULT_FORUM_TEMPLATE_NAME;
    public static final String DEFAULT_OBJECT_TEMPLATE_NAME;
    public static final String DEFAULT_NOTEBOOK_TEMPLATE_NAME;
    public static final String SYSTEM_ENCODING;

    static {
        try {
            WTProperties wtproperties = WTProperties.getServerProperties();
            WT_TEMP = wtproperties.getProperty("wt.tmp", "C:\\Temp");
            ITERATE_PROJ_TEMPLATE =
                    wtproperties.getProperty("wt.ixb.importConflict.projectTemplate",
                                             true);

            // wt.home has no default. If it is unset, the string concatenations below produce
            // paths that begin with the text "null", such as "null/loadXMLFiles".
            WT_HOME = wtproperties.getProperty("wt.home");

            // This sets the fallback chain for the load path: wt.ixb.defaultLoadPath, then
            // wt.xmlLoadFileDirectory, then WT_HOME/loadXMLFiles.
            String defaultLoc1 =
                wtproperties.getProperty("wt.xmlLoadFileDirectory", WT_HOME +
                                         File.separator + "loadXMLFiles");

            DEFAULT_LOAD_PATH =
                    wtproperties.getProperty("wt.ixb.defaultLoadPath", defaultLoc1);

            String loadPath = WT_HOME + File.separator + "loadFiles";
            DEFAULT_CSV_PATH =
                    wtproperties.getProperty("wt.load.path", loadPath);
            // Unlike the CSV path, this path is not read from any property: it is always
            // WT_HOME/src/loadFiles.
            StringBuffer intloadPath = new StringBuffer(WT_HOME + File.separator);
            intloadPath.append("src" + File.separator);
            intloadPath.append("loadFiles");
            INTEG_CSV_PATH = intloadPath.toString();

            // This relies on DEFAULT_LOAD_PATH already being resolved. For example, a load path of
            // /opt/wt/loadXMLFiles gives /opt/wt/loadXMLFiles/content unless wt.ixb.contentPath is
            // set.
            DEFAULT_CONTENT_PATH =
                    wtproperties.getProperty("wt.ixb.contentPath", DEFAULT_LOAD_PATH +
                                             File.separator + "content");
            DEFAULT_TEMPLATE_FILE =
                    wtproperties.getProperty("wt.projmgmt.admin.createProjectTemplateUIDefaultXMLFile",
                                             DEFAULT_LOAD_PATH +
                                             File.separator + "createProjectTemplateUIDefault.xml");

            EXTRA_VALIDATION =
                    wtproperties.getProperty("wt.projmgmt.admin.extraXMLValidation",
                                             false);
            // The map file has no property of its own and always follows the resolved CSV path,
            // for example /opt/wt/loadFiles/csvmapfile.txt.
            DEFAULT_MAP_FILE =
                    DEFAULT_CSV_PATH + File.separator + "csvmapfile.txt";

            DEFAULT_FORUM_TEMPLATE_NAME =
                    wtproperties.getProperty("wt.workflow.forum.defaultForumTemplate",
                                             "Project Forum Template");

            DEFAULT_OBJECT_TEMPLATE_NAME =
                    wtproperties.getProperty("wt.workflow.forum.defaultObjectForumTemplate",
                                             "Standard Forum Template");

            DEFAULT_NOTEBOOK_TEMPLATE_NAME =
                    wtproperties.getProperty("wt.workflow.notebook.defaultNotebookTemplate",
                                             "Default Notebook Template");
            
            SYSTEM_ENCODING =
                    wtproperties.getProperty("wt.locale.encoding",
                                             "8859_1");
            
        } catch (Throwable throwable) {
            System.err.println((new StringBuilder()).append("Error initializing ").append(ImportProperties.class.getName()).toString());

            throwable.printStackTrace(System.err);
            // Throwable is caught so that errors as well as exceptions are reported before the
            // class fails to initialize; final fields cannot be left unassigned, so rethrowing is
            // the only way out.
            throw new ExceptionInInitializerError(throwable);
        }
    }
public ImportProperties(){
  super((Properties)null);
}
public ImportProperties(Properties extraProperties){
  super(extraProperties);
}
}
