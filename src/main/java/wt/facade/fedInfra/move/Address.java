package wt.facade.fedInfra.move;

public interface Address {

    String getContainer();

    String getFolder();

    boolean isValid();

    AddressComparisonEnum match(Address destinationAddress);
}
