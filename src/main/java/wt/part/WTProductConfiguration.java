package wt.part;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.configuration.BaselineConfigurationVersion;
import wt.configuration.Configuration;
import wt.enterprise.RevisionControlled;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "master", type = WTProductConfigurationMaster.class),
        myRole = @MyRole(name = "iteration")))
public class WTProductConfiguration extends RevisionControlled implements Configuration, BaselineConfigurationVersion {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTProductConfiguration.class.getName();

    public static final String CONFIGURATION_NAME = "configurationName";
    public static final String PRODUCT_NAME = "productName";
    public static final String AD_HOC_STRING_IDENTIFIER = "adHocStringIdentifier";

    private String configurationName;
    private String productName;
    private String adHocStringIdentifier;

    public static WTProductConfiguration newWTProductConfiguration() throws WTException {
        WTProductConfiguration instance = new WTProductConfiguration();
        instance.initialize();
        return instance;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) throws WTPropertyVetoException {
        this.configurationName = configurationName;
    }

    public String getName() {
        return configurationName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) throws WTPropertyVetoException {
        this.productName = productName;
    }

    public String getAdHocStringIdentifier() {
        return adHocStringIdentifier;
    }

    public void setAdHocStringIdentifier(String adHocStringIdentifier) throws WTPropertyVetoException {
        this.adHocStringIdentifier = adHocStringIdentifier;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(configurationName);
        output.writeObject(productName);
        output.writeObject(adHocStringIdentifier);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        configurationName = (String) input.readObject();
        productName = (String) input.readObject();
        adHocStringIdentifier = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CONFIGURATION_NAME, configurationName);
        output.setString(PRODUCT_NAME, productName);
        output.setString(AD_HOC_STRING_IDENTIFIER, adHocStringIdentifier);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        configurationName = input.getString(CONFIGURATION_NAME);
        productName = input.getString(PRODUCT_NAME);
        adHocStringIdentifier = input.getString(AD_HOC_STRING_IDENTIFIER);
    }
}
