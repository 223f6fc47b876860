package com.ptc.windchill.structconf;

public class SetSiteProperty implements StructConfManagerCommand {

    private final String name;
    private final String value;
    private final String targetFile;
    private final String comment;

    public SetSiteProperty(String name, String value, String targetFile, String comment) {
        this.name = name;
        this.value = value;
        this.targetFile = targetFile;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public String getComment() {
        return comment;
    }

    public void execute(StructConfManager manager) {
        manager.addPending(this);
    }
}
