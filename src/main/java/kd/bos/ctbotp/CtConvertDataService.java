/*
 * Reads cross-tenant conversion data: paths and rules from T_CTBOTP_CONVERTRULE on the basedata
 * route, rule ids from T_BOTP_ConvertRule on the meta route, and table definitions from the entity
 * metadata cache. loadTargetConvertRule first resolves the source tenant's path numbers through
 * getTenantPathNumbers, then selects the rules for one source entity within those paths.
 * loadTenantDatas builds on that: it loads the cached rule elements for the returned rule ids and
 * groups them as tenant, data center, bill and rule. Instances hold no state. Query rows are
 * collected into HashSets, so duplicates are dropped by CtConvertPath and CtConvertRule equality
 * and the result order is not the SQL order.
 */
package kd.bos.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.CtConvertBill;
import kd.bos.entity.ctbotp.CtConvertPath;
import kd.bos.entity.ctbotp.CtConvertRule;
import kd.bos.entity.ctbotp.CtConvertRuleCache;
import kd.bos.entity.ctbotp.CtConvertRuleElement;
import kd.bos.entity.ctbotp.CtDataCenter;
import kd.bos.entity.ctbotp.CtTenantData;
import kd.bos.entity.ctbotp.runtime.CtConvertOpRule;
import kd.bos.entity.ctbotp.utils.CtTenantUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @description 多组织转化规则数据查询
 */
public class CtConvertDataService {

    /**
     * Shared FROM clause with alias t0; both rule queries use it and refer to columns through t0
     * or unqualified names.
     */
    private final static String FROMBOTPCONVERTRULE = "FROM T_CTBOTP_CONVERTRULE t0 ";
    /**
     * Entity key of the tenant-path records that getTenantPathNumbers loads through
     * BusinessDataServiceHelper.
     */
    private static String KEY_BOS_CTBOTP_TENANTPATH = "bos_ctbotp_tenantpath";

    /**
     * @description 获取所有多组织转化路径
     */
    public List<CtConvertPath> loadAllConvertPaths() {
        // Selects only the source and target app, entity number and entity name, and leaves out
        // rows whose FType is '2'.
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT t0.fsbizappname, t0.FSourceEntityNumber, t0.fsourceentityname, t0.ftbizappname, t0.FTargetEntityNumber, t0.ftargetentityname ");
        sBuilder.append(FROMBOTPCONVERTRULE);
        sBuilder.append("WHERE t0.FType <> '2' ");
        sBuilder.append(" order by fcreatedate desc ");

        ResultSetHandler<Set<CtConvertPath>> action = new ResultSetHandler<Set<CtConvertPath>>() {
            @Override
            public Set<CtConvertPath> handle(ResultSet rs) throws SQLException {
                // Because the rows go into a HashSet, the descending create-date order from SQL is
                // not kept in the list returned below.
                Set<CtConvertPath> paths = new HashSet<>(16);
                while (rs.next()) {
                    CtConvertPath path = new CtConvertPath();
                    // JDBC matches column labels without regard to case, so the mixed casing here
                    // still reads the selected columns.
                    path.setSourceBizAppName(rs.getString("FSbizAppName"));
                    path.setSourceEntityNumber(rs.getString("FSourceEntityNumber"));
                    path.setSourceEntityName(rs.getString("fsourceentityname"));
                    path.setTargetBizAppName(rs.getString("ftbizappname"));
                    path.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
                    path.setTargetEntityName(rs.getString("ftargetentityname"));
                    paths.add(path);
                }
                return paths;
            }
        };
        // The query has no parameters. The set is copied into a new ArrayList so the caller gets a
        // list rather than the handler's set.
        Set<CtConvertPath> convertPaths = DB.query(DBRoute.basedata, sBuilder.toString(), null, action);
        return new ArrayList<>(convertPaths);
    }

    /**
     * @description 根据源租户的多组织路径和源单标识获取多组织转化规则
     */
    public List<CtConvertRule> loadTargetConvertRule(String tenantId, String accountId, String entityNumber) {
        // Null means the source tenant was not found, so an empty list is returned without
        // querying. An empty set of path numbers still goes on to the query.
        Set<String> numbers = getTenantPathNumbers(tenantId, accountId);
        if (numbers == null) {
            return new ArrayList<>(16);
        }
        // 单引号转义，避免路径编码破坏 SQL
        Object[] escapedNumbers = numbers.stream()
                .map(pathNumber -> pathNumber == null ? "" : pathNumber.replace("'", "''")).toArray();
        // Example: paths A and B'1 become A','B''1, which the surrounding IN(' and ') turn into
        // IN('A','B''1').
        String nums = StringUtils.join(escapedNumbers, "','");
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT t0.fsbizappname, t0.fsourcetenant, t0.fsourcedatacenter, t0.fsourceaccountnumber, t0.FSourceEntityNumber, t0.fsourceentityname, t0.ftbizappname, t0.FTargetEntityNumber, t0.ftargetentityname, t0.ftargettenant, t0.ftargetdatacenter, t0.ftargetaccountnumber, t0.fsynctype, t0.fid ");
        sBuilder.append(FROMBOTPCONVERTRULE);
        sBuilder.append("WHERE t0.FType <> '2' ");
        // The entity number is bound as the only parameter; the tenant path numbers are inlined as
        // literals.
        sBuilder.append("and FSourceEntityNumber = ? ");
        sBuilder.append("and FTenantPath in('");
        sBuilder.append(nums);
        sBuilder.append("') ");

        SqlParameter[] parameters = new SqlParameter[1];
        // The single value for the one ? placeholder in the statement.
        parameters[0] = new SqlParameter(":FSourceEntityNumber", java.sql.Types.VARCHAR, entityNumber);

        ResultSetHandler<Set<CtConvertRule>> action = new ResultSetHandler<Set<CtConvertRule>>() {
            @Override
            public Set<CtConvertRule> handle(ResultSet rs) throws SQLException {
                Set<CtConvertRule> rules = new HashSet<>(16);
                while (rs.next()) {
                    CtConvertRule rule = new CtConvertRule();
                    rule.setRuleId(rs.getString("fid"));
                    rule.setSourceBizAppName(rs.getString("FSbizAppName"));
                    rule.setSourceEntityNumber(rs.getString("FSourceEntityNumber"));
                    rule.setSourceEntityName(rs.getString("fsourceentityname"));
                    rule.setSourceTenant(rs.getString("fsourcetenant"));
                    // The data-center columns go to the account-id setters; the account-number
                    // columns go to the separate account-number setters.
                    rule.setSourceAccountId(rs.getString("fsourcedatacenter"));
                    rule.setSourceAccountNumber(rs.getString("fsourceaccountnumber"));
                    rule.setTargetBizAppName(rs.getString("ftbizappname"));
                    rule.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
                    rule.setTargetEntityName(rs.getString("ftargetentityname"));
                    rule.setTargetTenant(rs.getString("ftargettenant"));
                    rule.setTargetAccountId(rs.getString("ftargetdatacenter"));
                    rule.setTargetAccountNumber(rs.getString("ftargetaccountnumber"));
                    rule.setSyncType(rs.getString("fsynctype"));
                    rules.add(rule);
                }
                return rules;
            }
        };
        // Same basedata route as loadAllConvertPaths. Duplicate rows collapse according to
        // CtConvertRule equality.
        Set<CtConvertRule> convertRules = DB.query(DBRoute.basedata, sBuilder.toString(), parameters, action);
        return new ArrayList<>(convertRules);
    }

    public List<CtTenantData> loadTenantDatas(String tenantId, String accountId, String entityNumber) {
        // Returns null, not an empty list, when no rule row matches or no cached rule element is
        // found, so callers must test for null.
        List<CtConvertRule> ctConvertRules = loadTargetConvertRule(tenantId, accountId, entityNumber);
        if (CollectionUtils.isEmpty(ctConvertRules)) {
            return null;
        }

        List<String> ruleIds = ctConvertRules.stream().map(ruleItem -> ruleItem.getRuleId()).collect(Collectors.toList());
        // The rule ids are used only as keys here. Every value read below comes from the cached
        // CtConvertRuleElement, not from the SQL row.
        List<CtConvertRuleElement> convertRuleElements = CtConvertRuleCache.loadRules(ruleIds.toArray(new String[0]));

        if (CollectionUtils.isEmpty(convertRuleElements)) {
            return null;
        }

        Map<String, CtTenantData> tenantDataCollection = new HashMap<>(16);
        CtTenantData tenantData;
        Iterator<CtConvertRuleElement> iterator = convertRuleElements.iterator();
        while (iterator.hasNext()) {
            CtConvertRuleElement ctConvertRuleElement = iterator.next();
            // Null elements and elements whose isNormual() is false are skipped entirely and add
            // no tenant entry.
            if (null != ctConvertRuleElement && ctConvertRuleElement.isNormual()) {
                String tenant = ctConvertRuleElement.getTargetTenant();
                String dataCenterStr = ctConvertRuleElement.getTargetDataCenter();
                String dataCenterNumber = ctConvertRuleElement.getTargetAccountNumber();
                String tenantPathNumber = ctConvertRuleElement.getTenantPath();
                String number = ctConvertRuleElement.getTargetEntityNumber();
                String name = ctConvertRuleElement.getTargetEntityName().getLocaleValue();
                String syncType = ctConvertRuleElement.getSyncType();

                // Example: a target entity whose localized name is blank is shown under its entity
                // number as the bill name.
                if (StringUtils.isBlank(name)) {
                    name = number;
                }
                String ruleId = ctConvertRuleElement.getId();
                String ruleName = ctConvertRuleElement.getName().getLocaleValue();
                // A new CtConvertOpRule is made for each element, so a bill reached by several
                // rules collects one entry per rule in its rule list.
                CtConvertOpRule rule = new CtConvertOpRule(ruleId, ruleName);
                rule.setSyncType(syncType);

                CtDataCenter dataCenter;
                CtConvertBill bill;

                // Three-level grouping: tenants are keyed by target tenant, data centers inside a
                // tenant by target data-center id, and bills inside a data center by target entity
                // number.
                if (tenantDataCollection.containsKey(tenant)) {
                    tenantData = tenantDataCollection.get(tenant);
                    Map<String, CtDataCenter> dataCenterCollection = tenantData.getDataCenter();
                    /* 封装账套 */
                    if (dataCenterCollection.containsKey(dataCenterStr)) {
                        dataCenter = dataCenterCollection.get(dataCenterStr);
                        Map<String, CtConvertBill> billCollection = dataCenter.getBills();
                        /* 封装单据 */
                        if (billCollection.containsKey(number)) {
                            bill = billCollection.get(number);
                        } else {
                            bill = new CtConvertBill();
                            bill.setEntityNumber(number);
                            bill.setEntityName(name);
                        }
                        /* 设置多组织转化单据转化规则 */
                        bill.getRules().add(rule);
                    } else {
                        dataCenter = new CtDataCenter();
                        dataCenter.setDataCenterNumber(dataCenterStr);
                        // The data-center name is filled with the target account number. The same
                        // CtDataCenter is also indexed by tenant path number.
                        dataCenter.setDataCenterName(dataCenterNumber);
                        dataCenter.setTenantPathNumber(tenantPathNumber);
                        bill = new CtConvertBill();
                        bill.setEntityNumber(number);
                        bill.setEntityName(name);
                        bill.getRules().add(rule);
                        tenantData.getDataCenter().put(dataCenterStr, dataCenter);
                        // If two data centers share one tenant path number, the later one replaces
                        // the earlier in the path map, while both stay in the data-center map.
                        tenantData.getTenantPath().put(tenantPathNumber, dataCenter);
                    }
                    // Runs after both inner branches. For an existing bill it puts the same object
                    // back; for a new bill it is what attaches it.
                    dataCenter.getBills().put(number, bill);
                } else {
                    tenantData = new CtTenantData();
                    tenantData.setTenantNumber(tenant);
                    // The tenant name is set to the tenant value itself; no display name is looked
                    // up.
                    tenantData.setTenantName(tenant);
                    /* 封装账套 */
                    dataCenter = new CtDataCenter();
                    dataCenter.setDataCenterNumber(dataCenterStr);
                    dataCenter.setDataCenterName(dataCenterNumber);
                    dataCenter.setTenantPathNumber(tenantPathNumber);
                    /* 封装单据 */
                    bill = new CtConvertBill();
                    bill.setEntityNumber(number);
                    bill.setEntityName(name);
                    /* 设置多组织转化单据转化规则 */
                    bill.getRules().add(rule);
                    dataCenter.getBills().put(number, bill);
                    tenantData.getDataCenter().put(dataCenterStr, dataCenter);
                    tenantData.getTenantPath().put(tenantPathNumber, dataCenter);
                }
                // Putting an existing tenant back changes nothing; for a new tenant this put is
                // what stores it.
                tenantDataCollection.put(tenant, tenantData);
            }
        }
        // The result follows HashMap iteration order, not the order of the rule elements.
        List<CtTenantData> tenantDatas = new ArrayList<>(16);
        tenantDatas.addAll(tenantDataCollection.values());
        return tenantDatas;
    }

    /**
     * Thin delegates to EntityMetadataCache, by entity number plus key or by table id.
     */
    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
    }

    public TableDefine loadTableDefine(Long tableId) {
        return EntityMetadataCache.loadTableDefine(tableId);
    }

    /**
     * Deprecated alias that forwards its argument unchanged to loadConvertRuleIdsByAppId.
     */
    @Deprecated
    public List<String> loadConvertRuleIdsAppId(String appId) {
        return loadConvertRuleIdsByAppId(appId);
    }

    public List<String> loadConvertRuleIdsByAppId(String appId) {
        // Reads the standard conversion-rule table on the meta route, not the cross-tenant table
        // used above. The list keeps database order and any duplicates.
        final String sql = "SELECT FID FROM T_BOTP_ConvertRule where fbizappid = ?";

        SqlParameter[] parameters = new SqlParameter[1];
        parameters[0] = new SqlParameter(":fbizappid", java.sql.Types.VARCHAR, appId);

        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> ruleIds = new ArrayList<>(16);
                while (rs.next()) {
                    ruleIds.add(rs.getString("FID"));
                }
                return ruleIds;
            }
        };
        return DB.query(DBRoute.meta, sql, parameters, action);
    }

    /**
     * @description 根据源租户id获取多组织路径编码
     */
    private static Set<String> getTenantPathNumbers(String sourceTenantId, String sourceAccountId) {
        // The tenant is looked up by both tenant id and account id. When none is found, null tells
        // loadTargetConvertRule to skip its query.
        DynamicObject sourceTenant = CtTenantUtil.getTenantInfoById(sourceTenantId, sourceAccountId);
        if (sourceTenant == null) {
            return null;
        }
        QFilter[] filter = new QFilter[1];
        // Paths are matched on the tenant record's primary key, and only id and number are loaded.
        filter[0] = new QFilter("sourcetenant", "=", sourceTenant.getPkValue());
        DynamicObject[] tenantPaths = BusinessDataServiceHelper.load(KEY_BOS_CTBOTP_TENANTPATH, "id,number", filter);

        // Numbers are deduplicated. A null number adds null, which loadTargetConvertRule turns
        // into an empty literal.
        Set<String> numbers = new HashSet<>(tenantPaths.length);
        for (DynamicObject dynamicObject : tenantPaths) {
            numbers.add(dynamicObject.getString("number"));
        }
        return numbers;
    }
}
