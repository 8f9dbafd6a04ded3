package kd.bos.entity.ctbotp;

import java.util.HashMap;
import java.util.Map;

/**
 * A target tenant of cross-tenant conversion, with its data centers keyed by data center and by
 * tenant path number.
 */
public class CtTenantData {

    private String tenantNumber;
    private String tenantName;
    private Map<String, CtDataCenter> dataCenter = new HashMap<>();
    private Map<String, CtDataCenter> tenantPath = new HashMap<>();

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public Map<String, CtDataCenter> getDataCenter() {
        return dataCenter;
    }

    public Map<String, CtDataCenter> getTenantPath() {
        return tenantPath;
    }
}
