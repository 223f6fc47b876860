/*
 * Resource bundle registered under the same name that IXBOptions.HELP_RESOURCE holds. Its six
 * constants each pair a help context path, given as the constant's string, with the identifier in
 * its RBEntry annotation.
 */
package wt.clients.ixb;

import wt.util.resource.RBEntry;
import wt.util.resource.RBPseudo;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Online help IDs for the export and import frames.
 */
@RBUUID("wt.clients.ixb.ixbHelpRB")
public final class ixbHelpRB extends WTListResourceBundle {

    /**
     * RBPseudo(false) is set on each entry, so every entry here is marked the same way.
     */
    @RBEntry("ExportImportExportAbout")
    @RBPseudo(false)
    public static final String PRIVATE_CONSTANT_0 = "Help/ExportImport/ExportFrameContext";

    @RBEntry("ExportImportExpSelectStruct")
    @RBPseudo(false)
    public static final String PRIVATE_CONSTANT_1 = "Help/ExportImport/SelectStructureTypeContext";

    @RBEntry("ExportImportExpSelectObjs")
    @RBPseudo(false)
    public static final String PRIVATE_CONSTANT_2 = "Help/ExportImport/NavigationSearchContext";

    @RBEntry("ExportImportExpDateModDialog")
    @RBPseudo(false)
    public static final String PRIVATE_CONSTANT_3 = "Help/ExportImport/DateModifiedContext";

    @RBEntry("ExportImportImportAbout")
    @RBPseudo(false)
    public static final String PRIVATE_CONSTANT_4 = "Help/ExportImport/ImportFrameContext";

    /**
     * Entries are found by their strings, so their order in the class has no effect on lookups.
     */
    @RBEntry("ExportImportExpInitFilter")
    @RBPseudo(false)
    public static final String PRIVATE_CONSTANT_5 = "Help/ExportImport/SelectFilterContext";

}
