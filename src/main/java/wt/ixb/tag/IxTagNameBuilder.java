package wt.ixb.tag;

public class IxTagNameBuilder {

    public static final String SEPARATOR = "#";
    public static final String SERIAL_PREFIX = "Serial";
    public static final String TRANSACTION_PREFIX = "Transaction_";

    /**
     * An import batch tag is {@code <priority>#<transaction tag>#<batch>}, or {@code Serial#<batch>} for a serial batch.
     */
    public static boolean isSerialImportTag(String batchTagName) {
        return batchTagName != null && batchTagName.startsWith(SERIAL_PREFIX + SEPARATOR);
    }

    public static String getTransactionTagName(String batchTagName) {
        String[] parts = batchTagName.split(SEPARATOR);
        return parts.length == 3 && parts[1].startsWith(TRANSACTION_PREFIX) ? parts[1] : null;
    }

    public static String getPriority(String batchTagName) {
        return batchTagName.split(SEPARATOR)[0];
    }

    public static String getBatch(String batchTagName) {
        String[] parts = batchTagName.split(SEPARATOR);
        return parts[parts.length - 1];
    }
}
