/*
 * Tree node whose tNodes map goes from each target row's CtBFRowId to its child node. Adding a
 * child under an equal id replaces the earlier entry. The map starts empty, and setTNodes swaps in
 * the caller's map by reference.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a downstream link tree: a row and its target nodes.
 */
public class CtBFRowLinkDownNode {

    private CtBFRowId rowId;
    private Map<CtBFRowId, CtBFRowLinkDownNode> tNodes = new HashMap<>();

    public CtBFRowLinkDownNode() {
    }

    public CtBFRowLinkDownNode(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public CtBFRowId getRowId() {
        return rowId;
    }

    public void setRowId(CtBFRowId rowId) {
        this.rowId = rowId;
    }

    public Map<CtBFRowId, CtBFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    public void setTNodes(Map<CtBFRowId, CtBFRowLinkDownNode> tNodes) {
        this.tNodes = tNodes;
    }
}
