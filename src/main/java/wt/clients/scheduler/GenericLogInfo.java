package wt.clients.scheduler;

import wt.scheduler.ScheduleItem;

public class GenericLogInfo {

    private final ScheduleItem item;
    private final String logRB;
    private final String itemName;

    public GenericLogInfo(ScheduleItem item, String logRB, String itemName) {
        this.item = item;
        this.logRB = logRB;
        this.itemName = itemName;
    }

    public ScheduleItem getItem() {
        return item;
    }

    public String getLogRB() {
        return logRB;
    }

    public String getItemName() {
        return itemName;
    }
}
