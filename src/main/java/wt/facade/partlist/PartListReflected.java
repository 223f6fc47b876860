package wt.facade.partlist;

public class PartListReflected {

    private static final String PART_LIST_CLASS = "com.ptc.arbortext.windchill.partlist.PartList";

    private static final boolean PART_LIST_AVAILABLE;

    static {
        boolean available;
        try {
            Class.forName(PART_LIST_CLASS);
            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        PART_LIST_AVAILABLE = available;
    }

    public static boolean isPartListAvailable() {
        return PART_LIST_AVAILABLE;
    }
}
