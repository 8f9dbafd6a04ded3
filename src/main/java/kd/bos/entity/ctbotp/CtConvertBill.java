package kd.bos.entity.ctbotp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtConvertOpRule;

/**
 * A target bill of a cross-tenant conversion, with the rules that convert into it.
 */
public class CtConvertBill {

    private String entityNumber;
    private String entityName;
    private List<CtConvertOpRule> rules = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<CtConvertOpRule> getRules() {
        return rules;
    }
}
