/*
 * Carries plugin version, licence and vendor details as strings, on top of the data inherited from
 * AuditableVo. equals first defers to the superclass, then demands the same runtime class, then
 * compares the seven string fields null-safely through checkEqualString. hashCode starts from the
 * superclass hash and mixes in six of those fields, leaving out pluginVersion. Hashes still agree
 * with equals, because equal objects match on every hashed field.
 */
package com.lantetia.apps.vo.plugin;

import com.lantetia.apps.vo.AuditableVo;

public class PluginVo extends AuditableVo {
   
    private static final long serialVersionUID = 3587340764836424625L;
    
    private String pluginVersion;
    
    private String licensedTo;
    private String licenseDesc;
    private String vendorName;
    private String vendorUrl;
    private String supportEntitlementNumber;
    /**
     * Kept as a string, so no date parsing or format check happens here.
     */
    private String maintenanceExpiryDate;

    public String getPluginVersion() {
        return pluginVersion;
    }
    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }
    public String getLicensedTo() {
        return licensedTo;
    }
    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }
    public String getLicenseDesc() {
        return licenseDesc;
    }
    public void setLicenseDesc(String licenseDesc) {
        this.licenseDesc = licenseDesc;
    }
    public String getVendorName() {
        return vendorName;
    }
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
    public String getVendorUrl() {
        return vendorUrl;
    }
    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }
    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }
    public void setSupportEntitlementNumber(String supportEntitlementNumber) {
        this.supportEntitlementNumber = supportEntitlementNumber;
    }
    public String getMaintenanceExpiryDate() {
        return maintenanceExpiryDate;
    }
    public void setMaintenanceExpiryDate(String maintenanceExpiryDate) {
        this.maintenanceExpiryDate = maintenanceExpiryDate;
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        // Seeding with super.hashCode keeps the inherited fields in the hash; each null field adds
        // 0 before the next multiply by 31.
        int result = super.hashCode();
        result = prime * result + ((licensedTo == null) ? 0 : licensedTo.hashCode());
        result = prime * result + ((licenseDesc == null) ? 0 : licenseDesc.hashCode());
        result = prime * result + ((vendorName == null) ? 0 : vendorName.hashCode());
        result = prime * result + ((vendorUrl == null) ? 0 : vendorUrl.hashCode());
        result = prime * result + ((supportEntitlementNumber == null) ? 0 : supportEntitlementNumber.hashCode());
        result = prime * result + ((maintenanceExpiryDate == null) ? 0 : maintenanceExpiryDate.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Runs before the class check, so obj reaches getClass only after the superclass
        // comparison has returned true.
        if (!super.equals(obj))
            return false;
        // Requires an exact class match, so a subclass instance never equals a PluginVo, even with
        // identical fields.
        if (getClass() != obj.getClass())
            return false;
        PluginVo other = (PluginVo) obj;
        if(!checkEqualString(pluginVersion, other.pluginVersion)) return false;
        if(!checkEqualString(licensedTo, other.licensedTo)) return false;
        if(!checkEqualString(licenseDesc, other.licenseDesc)) return false;
        if(!checkEqualString(vendorName, other.vendorName)) return false;
        if(!checkEqualString(vendorUrl, other.vendorUrl)) return false;
        if(!checkEqualString(supportEntitlementNumber, other.supportEntitlementNumber)) return false;
        if(!checkEqualString(maintenanceExpiryDate, other.maintenanceExpiryDate)) return false;
        return true;
    }
    /**
     * Treats two nulls as equal and a null against a non-null as unequal. For example, (null,
     * null) returns true, while (null, "x") and ("x", null) return false.
     */
    private boolean checkEqualString(String objVal, String otherVal) {
        if (objVal == null) {
            if (otherVal != null)
                return false;
        } else if (!objVal.equals(otherVal))
            return false;
        return true;
    }

}
