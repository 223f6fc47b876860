package wt.access;

public interface SecurityLabeled extends AccessControlled {

    SecurityLabels getSecurityLabels();

    void setSecurityLabels(SecurityLabels securityLabels);
}
