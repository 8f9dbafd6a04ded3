/*
 * Loads the elements of cross-tenant conversion rules by id from T_CTBOTP_CONVERTRULE on the
 * basedata route. Rules are read on every call, so a rule saved a moment ago is seen at once.
 */
package kd.bos.entity.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;

public class CtConvertRuleCache {

    /** The rule is in normal state (enabled) when fenable holds this value. */
    private static final String ENABLE_NORMAL = "1";

    /**
     * 根据规则标识加载多组织转化规则，没有记录的标识不返回元素
     */
    public static List<CtConvertRuleElement> loadRules(String... ruleIds) {
        // A null or empty argument returns a new empty list at once, so a statement with an empty
        // IN list is never built or sent.
        if (ruleIds == null || ruleIds.length == 0) {
            return new ArrayList<>(0);
        }
        SqlBuilder sBuilder = new SqlBuilder();
        // The text ends with WHERE and a space, and the fid condition appended next completes the
        // statement, so these two appends must stay in this order.
        sBuilder.append("SELECT fid, fname, fenable, FTenantPath, FTargetEntityNumber, ftargetentityname, ftargettenant, "
                + "ftargetdatacenter, ftargetaccountnumber, fsynctype FROM T_CTBOTP_CONVERTRULE WHERE ");
        sBuilder.appendIn("fid", ruleIds);
        ResultSetHandler<List<CtConvertRuleElement>> action = new ResultSetHandler<List<CtConvertRuleElement>>() {
            @Override
            public List<CtConvertRuleElement> handle(ResultSet rs) throws SQLException {
                // Each result row becomes one element and ids with no row add nothing. For
                // example, three ids with only one stored rule give a one-element list.
                List<CtConvertRuleElement> rules = new ArrayList<>(16);
                while (rs.next()) {
                    CtConvertRuleElement rule = new CtConvertRuleElement();
                    rule.setId(rs.getString("fid"));
                    rule.setName(new LocaleString(rs.getString("fname")));
                    // Only the exact string "1" marks a rule normal, and a null or any other
                    // fenable gives false. Calling equals on the constant avoids a
                    // NullPointerException when the column is null.
                    rule.setNormual(ENABLE_NORMAL.equals(rs.getString("fenable")));
                    rule.setTenantPath(rs.getString("FTenantPath"));
                    rule.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
                    rule.setTargetEntityName(new LocaleString(rs.getString("ftargetentityname")));
                    rule.setTargetTenant(rs.getString("ftargettenant"));
                    rule.setTargetDataCenter(rs.getString("ftargetdatacenter"));
                    rule.setTargetAccountNumber(rs.getString("ftargetaccountnumber"));
                    rule.setSyncType(rs.getString("fsynctype"));
                    rules.add(rule);
                }
                return rules;
            }
        };
        // The handler runs inside DB.query on the basedata route, and the list it builds is what
        // this method returns.
        return DB.query(DBRoute.basedata, sBuilder, action);
    }
}
