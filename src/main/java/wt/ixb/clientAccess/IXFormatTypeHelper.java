package wt.ixb.clientAccess;

public class IXFormatTypeHelper {

    public static IXFormatType getIXFormatType(IXFormatType current, ExportImportFormatType formatType) {
        if (current != null && (formatType == null || formatType.equals(current.getFormatType())))
            return current;
        return new IXFormatType(formatType);
    }

    public static ExportImportFormatType getExportImportFormatType(IXFormatType ixFormatType) {
        return ixFormatType == null ? null : ixFormatType.getFormatType();
    }
}
