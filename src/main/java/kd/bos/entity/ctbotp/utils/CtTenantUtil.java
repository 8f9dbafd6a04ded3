/*
 * Looks up the tenant record of a tenant and account. Its primary key is what the sourcetenant
 * property of the tenant-path records refers to.
 */
package kd.bos.entity.ctbotp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CtTenantUtil {

    private static final String KEY_BOS_CTBOTP_TENANT = "bos_ctbotp_tenant";

    /**
     * 根据租户标识与账套标识获取租户信息，不存在时返回 null
     */
    public static DynamicObject getTenantInfoById(String tenantId, String accountId) {
        QFilter[] filters = new QFilter[] {new QFilter("tenantid", "=", tenantId), new QFilter("accountid", "=", accountId)};
        return BusinessDataServiceHelper.loadSingle(KEY_BOS_CTBOTP_TENANT, "id", filters);
    }
}
