/*
 * Upward tree node whose sNodes map goes from each source row's CtBFRowId to its node. Putting a
 * node under an equal id replaces the earlier one. The map starts empty, and setSNodes adopts the
 * caller's map by reference.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of an upstream link tree: a row and its source nodes.
 */
public class CtBFRowLinkUpNode {

    private CtBFRowId rowId;
    private Map<CtBFRowId, CtBFRowLinkUpNode> sNodes = new HashMap<>();

    public CtBFRowLinkUpNode() {
    }

    public CtBFRowLinkUpNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    public void setRowId(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public Map<CtBFRowId, CtBFRowLinkUpNode> getSNodes() {
        return sNodes;
    }

    public void setSNodes(Map<CtBFRowId, CtBFRowLinkUpNode> sNodes) {
        this.sNodes = sNodes;
    }
}
