package wt.jmx.core.mbeans;

public final class EmailList {

    private final String name;
    private final String[] addresses;

    public EmailList(String name, String[] addresses) {
        this.name = name;
        this.addresses = addresses;
    }

    public String getName() {
        return name;
    }

    public String[] getAddresses() {
        return addresses.clone();
    }
}
