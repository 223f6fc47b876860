/*
 * Declares two shared constants of an enumerated administrative lock type, each obtained by
 * passing its string key to the toAdministrativeLockType conversion inherited from the superclass;
 * the annotation marks the type as enumerated with a private supported API.
 */
package wt.fc.adminlock;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

@GenAsEnumeratedType(supportedAPI = SupportedAPI.PRIVATE)
public class AdministrativeLockType extends _AdministrativeLockType {

    private static final long serialVersionUID = -2232684722030041253L;

    public static final AdministrativeLockType PRODUCT_DESIGN_PACKAGE = AdministrativeLockType.toAdministrativeLockType("ProductDesignPkg");
    public static final AdministrativeLockType PART_TO_CAD_BUILD      = AdministrativeLockType.toAdministrativeLockType("PartToCADBuild");

}
