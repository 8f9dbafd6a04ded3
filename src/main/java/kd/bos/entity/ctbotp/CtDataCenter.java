/*
 * Holds one data center's number, name and tenant path number, plus a bill map that is created
 * empty with each instance and has no setter. Callers fill that map through the live reference
 * that getBills returns.
 */
package kd.bos.entity.ctbotp;

import java.util.HashMap;
import java.util.Map;

/**
 * A target data center (account) of a tenant, with its convertible bills keyed by entity number.
 */
public class CtDataCenter {

    private String dataCenterNumber;
    private String dataCenterName;
    private String tenantPathNumber;
    /**
     * getBills hands out this same map rather than a copy, so bills put by a caller stay on this
     * instance, and the getter never returns null.
     */
    private Map<String, CtConvertBill> bills = new HashMap<>();

    public void setDataCenterNumber(String dataCenterNumber) {
        this.dataCenterNumber = dataCenterNumber;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public void setDataCenterName(String dataCenterName) {
        this.dataCenterName = dataCenterName;
    }

    public void setTenantPathNumber(String tenantPathNumber) {
        this.tenantPathNumber = tenantPathNumber;
    }

    public Map<String, CtConvertBill> getBills() {
        return bills;
    }
}
