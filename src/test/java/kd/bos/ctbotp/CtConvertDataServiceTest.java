/*
 * Tests CtConvertDataService's loading of rules and paths against rows inserted in setUp. There
 * are two tenant records and three tenant paths: P1 and P'2 point at record 1 and P9 at record 2.
 * There are also seven convert rules from the same source bill, differing in type, enable flag,
 * path, target entity and target tenant. Each test reads through service methods and flattens the
 * result to sorted strings. Together they show which rules each method leaves out and how a blank
 * target name is filled.
 */
package kd.bos.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ctbotp.CtTenantData;

class CtConvertDataServiceTest {

    private final CtConvertDataService service = new CtConvertDataService();

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // Record 1 holds t1 and a1, and record 2 holds t9 and a9.
        TestDb.sql("INSERT INTO t_ctbotp_tenant VALUES (1, 'T1', 't1', 'a1'), (2, 'T9', 't9', 'a9')");
        // the second path number holds a quote, which the rule query must escape
        TestDb.sql("INSERT INTO t_ctbotp_tenantpath VALUES (10, 'P1', 1), (11, 'P''2', 1), (12, 'P9', 2)");
        // r1 is the baseline, and each later rule changes something. r2 goes through the quoted
        // path, r3 through P9 of the other tenant, r4 has type 2, r5 is disabled, and r6 and r7
        // change the target entity.
        rule("r1", "1", "1", "P1", "po", "T2", "D1");
        rule("r2", "1", "1", "P'2", "po", "T2", "D1");
        rule("r3", "1", "1", "P9", "po", "T3", "D3");
        rule("r4", "2", "1", "P1", "ar", "T2", "D1");
        rule("r5", "1", "0", "P1", "po", "T2", "D1");
        rule("r6", "1", "1", "P1", "inv", "T2", "D2");
        rule("r7", "1", "1", "P'2", "ap", "T3", "D3");
        // Blanks r7's target name so the tests can check what each method does with it.
        TestDb.sql("UPDATE T_CTBOTP_CONVERTRULE SET ftargetentityname = '' WHERE fid = 'r7'");
    }

    private static void rule(String id, String type, String enable, String path, String tEntity, String tTenant, String tDc) {
        // All rules share the source side: app scm, tenant t1, data center a1, account number A1,
        // bill so named "Sales order", target app pm and sync type S. Each rule's target account
        // number is its data center followed by "-no".
        TestDb.sql("INSERT INTO T_CTBOTP_CONVERTRULE (fid, fname, FType, fenable, FTenantPath, fsbizappname, fsourcetenant,"
                + " fsourcedatacenter, fsourceaccountnumber, FSourceEntityNumber, fsourceentityname, ftbizappname,"
                + " FTargetEntityNumber, ftargetentityname, ftargettenant, ftargetdatacenter, ftargetaccountnumber, fsynctype)"
                + " VALUES (?, ?, ?, ?, ?, 'scm', 't1', 'a1', 'A1', 'so', 'Sales order', 'pm', ?, ?, ?, ?, ?, 'S')",
                id, id + " name", type, enable, path, tEntity, tEntity + " name", tTenant, tDc, tDc + "-no");
    }

    @Test
    void loadsAllConvertPathsWithoutTypeTwoAndDuplicates() {
        // The four po rules collapse to a single path, r4 adds none, and r7's blank target name
        // stays blank here.
        List<String> paths = service.loadAllConvertPaths().stream()
                .map(p -> p.getSourceBizAppName() + "/" + p.getSourceEntityNumber() + "/" + p.getSourceEntityName() + ">"
                        + p.getTargetBizAppName() + "/" + p.getTargetEntityNumber() + "/" + p.getTargetEntityName())
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("scm/so/Sales order>pm/ap/", "scm/so/Sales order>pm/inv/inv name",
                "scm/so/Sales order>pm/po/po name"), paths);
    }

    @Test
    void loadsTargetRulesOfTheTenantsPaths() {
        List<String> rules = service.loadTargetConvertRule("t1", "a1", "so").stream()
                .map(r -> String.join("|", r.getRuleId(), r.getSourceBizAppName(), r.getSourceEntityNumber(),
                        r.getSourceEntityName(), r.getSourceTenant(), r.getSourceAccountId(), r.getSourceAccountNumber(),
                        r.getTargetBizAppName(), r.getTargetEntityNumber(), r.getTargetEntityName(), r.getTargetTenant(),
                        r.getTargetAccountId(), r.getTargetAccountNumber(), r.getSyncType()))
                .sorted().collect(Collectors.toList());
        String source = "|scm|so|Sales order|t1|a1|A1|pm|";
        // r3, whose path belongs to the other tenant, and r4 are missing, while the disabled r5
        // stays. The quoted path P'2 still matches, so r2 and r7 appear.
        assertEquals(Arrays.asList("r1" + source + "po|po name|T2|D1|D1-no|S", "r2" + source + "po|po name|T2|D1|D1-no|S",
                "r5" + source + "po|po name|T2|D1|D1-no|S", "r6" + source + "inv|inv name|T2|D2|D2-no|S",
                "r7" + source + "ap||T3|D3|D3-no|S"), rules);
    }

    @Test
    void groupsEnabledRulesByTenantDataCenterAndBill() {
        List<CtTenantData> tenants = service.loadTenantDatas("t1", "a1", "so");
        List<String> entries = new ArrayList<>();
        tenants.forEach(t -> t.getDataCenter().forEach((dcKey, dc) -> dc.getBills().forEach((billKey, bill) ->
                bill.getRules().forEach(r -> entries.add(t.getTenantNumber() + ":" + t.getTenantName() + "/" + dcKey + ":"
                        + dc.getDataCenterName() + "/" + billKey + ":" + bill.getEntityName() + "/" + r.getId() + ":"
                        + r.getName() + ":" + r.getSyncType())))));
        entries.sort(null);
        // Two target tenants: T2, and T3 through r7 alone, since r3 is filtered out.
        assertEquals(2, tenants.size());
        // r5 is disabled; r7's blank target name falls back to the entity number
        assertEquals(Arrays.asList("T2:T2/D1:D1-no/po:po name/r1:r1 name:S", "T2:T2/D1:D1-no/po:po name/r2:r2 name:S",
                "T2:T2/D2:D2-no/inv:inv name/r6:r6 name:S", "T3:T3/D3:D3-no/ap:ap/r7:r7 name:S"), entries);
    }

    @Test
    void unknownTenantOrAccountGivesNoRules() {
        assertTrue(service.loadTargetConvertRule("t1", "a9", "so").isEmpty());
        // loadTenantDatas gives null rather than an empty list when nothing matches, whether the
        // account or the source entity is unknown.
        assertNull(service.loadTenantDatas("t1", "a9", "so"));
        assertNull(service.loadTenantDatas("t1", "a1", "none"));
    }

    @Test
    void loadsRuleIdsOfAnAppAndTableDefinitions() {
        TestDb.sql("INSERT INTO T_BOTP_ConvertRule VALUES ('c1', 'app1'), ('c2', 'app1'), ('c3', 'app2')");
        // Only rule ids whose app column is app1 are returned.
        assertEquals(Arrays.asList("c1", "c2"), service.loadConvertRuleIdsByAppId("app1").stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("c3"), service.loadConvertRuleIdsAppId("app2"));
        TestDb.entity("so", 100L, "billentry", 101L);
        // Looking up by entity and entry key gives entry table 101; looking up by table id gives
        // back the entry key.
        assertEquals(101L, service.loadTableDefine("so", "billentry").getTableId());
        assertEquals("billentry", service.loadTableDefine(101L).getEntityKey());
    }
}
