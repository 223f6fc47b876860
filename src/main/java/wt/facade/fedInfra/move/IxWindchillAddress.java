/*
 * Holds an address made of a container path, a folder path and an optional domain name. It can be
 * built from plain values, from the fields of an XML element, or by splitting the
 * newline-separated text that toString writes in the same order. match compares only the container
 * and the folder with a destination address and sorts the result into a comparison category. An
 * address with neither part set, or with any part equal to the "(Secured information)" marker,
 * counts as an invalid or unknown address.
 */
package wt.facade.fedInfra.move;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.util.WTException;

public class IxWindchillAddress implements Address {

    private String aContainer;

    private String aFolder;

    private String aDomain;

    public IxWindchillAddress() {
    }

    public IxWindchillAddress(String container, String folder) {
        this.aContainer = container;
        this.aFolder = folder;
    }

    public IxWindchillAddress(IxbDocument windchillAddressXMLIn)
            throws WTException {
        initAddress(windchillAddressXMLIn);
    }

    /**
     * Reverses toString: "C\nF\nD" gives container C, folder F and domain D. An empty segment
     * leaves its field null, and because split drops trailing empty strings, "C\n\n" yields one
     * element and sets only the container.
     */
    public IxWindchillAddress(String addressString) {
        String[] addArray = addressString.split("\n");
        if (addArray.length > 0) {
            if (!addArray[0].isEmpty()) {
                this.aContainer = addArray[0];
            }
        }
        if (addArray.length > 1) {
            if (!addArray[1].isEmpty()) {
                this.aFolder = addArray[1];
            }
        }
        if (addArray.length > 2) {
            if (!addArray[2].isEmpty()) {
                this.aDomain = addArray[2];
            }
        }
    }

    public String getDomain() {
        return this.aDomain;
    }

    public void setDomain(String domain) {
        this.aDomain = domain;
    }

    public String getContainer() {
        return this.aContainer;
    }

    public void setContainer(String container) {
        this.aContainer = container;
    }

    public void setFolder(String folder) {
        this.aFolder = folder;
    }

    public String getFolder() {
        return this.aFolder;
    }

    public boolean isValid() {
        return false;
    }

    /**
     * The domain is never compared; it can only make the result invalid through the secured
     * marker. For example, this = (A, F) against destination (A, G) gives FOLDER_MISMATCH, and
     * against (B, G) gives FOLDER_CONTAINER_MISMATCH.
     */
    public AddressComparisonEnum match(Address destinationAddress) {
        if ((getContainer() == null) && (getFolder() == null)) {
            return AddressComparisonEnum.INVALID_OR_UNKNOWN_ADDRESS;
        }
        if (isSecureInfo(getFolder()) ||
            isSecureInfo(getContainer()) ||
            isSecureInfo(getDomain())) {
            return AddressComparisonEnum.INVALID_OR_UNKNOWN_ADDRESS;
        }
        boolean folderMatch = false;
        if (getFolder() != null) {
            folderMatch = getFolder().equals(destinationAddress.getFolder());
        }

        boolean containerMatch = false;
        if (getContainer() != null) {
            containerMatch =
                    getContainer().equals(destinationAddress.getContainer());
        }

        // A match on the only part that is set cannot be checked against the missing part, so it
        // is reported as unknown rather than as a match. For example, container "A" with a null
        // folder against destination container "A" lands here.
        if ((containerMatch && getFolder() == null) ||
            (folderMatch && getContainer() == null)) {
            return AddressComparisonEnum.INVALID_OR_UNKNOWN_ADDRESS;
        }

        if (folderMatch && containerMatch) {
            return AddressComparisonEnum.PERFECT_MATCH;
        } else if (folderMatch && !containerMatch) {
            return AddressComparisonEnum.CONTAINER_MISMATCH;
        } else if (containerMatch && !folderMatch) {
            return AddressComparisonEnum.FOLDER_MISMATCH;
        }
        return AddressComparisonEnum.FOLDER_CONTAINER_MISMATCH;
    }


    /**
     * Null parts become empty strings, so the output always has exactly two newlines and keeps the
     * line positions the string constructor expects.
     */
    public String toString() {
        return (aContainer == null ? "" : aContainer) + "\n" +
               (aFolder == null ? "" : aFolder) + "\n" +
               (aDomain == null ? "" : aDomain);
    }

    /**
     * An XML value that is absent (null) leaves the existing field untouched instead of clearing
     * it.
     */
    private void initAddress(IxbElement windchillAddressXMLIn) throws WTException {
        String container =
            windchillAddressXMLIn.getValue("objectContainerPath");
        if (container != null) {
            setContainer(container);
        }
        String folder = windchillAddressXMLIn.getValue("folderPath");
        if (folder != null) {
            setFolder(folder);
        }

        String domain = windchillAddressXMLIn.getValue("domainName");
        if (domain != null) {
            setDomain(domain);
        }
    }

    private static boolean isSecureInfo(String pStr) {
        return "(Secured information)".equals(pStr);
    }
}
