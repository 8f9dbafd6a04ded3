/*
 * Rebuilds upstream or downstream link trees as new trees with the cycles removed. For each root
 * it walks the old tree recursively, copies each row id into a new node, and carries the set of
 * ids on the current path. A child whose id is already on that path is skipped, so a chain that
 * links back to an ancestor ends instead of repeating. Upstream trees follow source nodes and
 * downstream trees follow target nodes, but both use the same logic. Each root starts with its own
 * empty set, so roots never affect each other.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

import org.apache.commons.collections.MapUtils;

/**
 * Every member is static and no state is kept between calls, so each method works only on the tree
 * it is given.
 */
public class CtClearCircleDataService {


    /**
     * 清除单据和分录级别的循环数据（上游）
     * @param ctBFRowLinkUpNodeMap   上游节点集合
     * @return 去除循环后的上游节点集合
     */
    public static Map<Long, CtBFRowLinkUpNode> doClearCircleDataForUp(Map<Long, CtBFRowLinkUpNode> ctBFRowLinkUpNodeMap){
        // The result map keeps the input keys, but each value is a newly built node. The input
        // nodes are only read, never changed.
        Map<Long,CtBFRowLinkUpNode> ctBFRowLinkUPMap = new HashMap<>(16);
        for(Map.Entry<Long, CtBFRowLinkUpNode> entry : ctBFRowLinkUpNodeMap.entrySet()){
            CtBFRowLinkUpNode newNode = new CtBFRowLinkUpNode();
            //避免循环数据，定义set记录循环数据
            Set<CtBFRowId> ctBFRowIdSet = new HashSet<>(16);
            // The new node is put in the map before it is filled. The recursion fills it in place
            // through the reference.
            ctBFRowLinkUPMap.put(entry.getKey(),newNode);
            clearCircleDataForUp(ctBFRowIdSet,newNode,entry.getValue());
        }
        return ctBFRowLinkUPMap;
    }

    /**
     * 清除分录级别的循环数据（上游）
     * @param ctBFRowLinkUpNodes   上游节点列表
     * @return 去除循环后的上游节点列表
     */
    public static List<CtBFRowLinkUpNode> doClearCircleDataForEntryUp(List<CtBFRowLinkUpNode> ctBFRowLinkUpNodes){
        // The list keeps the input order, with one rebuilt node per input node.
        List<CtBFRowLinkUpNode> ctBFRowLinkUpNodeList = new ArrayList<>(16);
        for(CtBFRowLinkUpNode ctBFRowLinkUpNode : ctBFRowLinkUpNodes){
            CtBFRowLinkUpNode newNode = new CtBFRowLinkUpNode();
            //避免循环数据，定义set记录循环数据
            Set<CtBFRowId> ctBFRowIdSet = new HashSet<>(16);
            ctBFRowLinkUpNodeList.add(newNode);
            clearCircleDataForUp(ctBFRowIdSet,newNode,ctBFRowLinkUpNode);
        }
        return ctBFRowLinkUpNodeList;
    }


    /**
     * 上游单据和上游分录级别的数据循环
     * @param ctBFRowIdSet     已访问的行标识
     * @param newNode          返回新的数据
     * @param oldNode          原节点数据
     */
    private static void clearCircleDataForUp(Set<CtBFRowId> ctBFRowIdSet,CtBFRowLinkUpNode newNode,CtBFRowLinkUpNode oldNode){
        // The path set is copied on every call, so ids added here are seen only by this node's
        // descendants. Sibling branches may still each contain the same row, which repeats it
        // without looping.
        Set<CtBFRowId> ctBFRowIdSets = ctBFRowIdSet.stream().collect(Collectors.toSet());
        //老的单行节点也在此set集合中，说明发生循环，直接返回
        if(ctBFRowIdSets.contains(oldNode.getRowId())){
            // When the node is already on the path, it is left without a row id or children, and
            // whoever holds it keeps it empty.
            return;
        }
        // The row id is copied, so the new tree shares no row-id objects with the old one.
        CtBFRowId ctBFRowId = ctBFRowIdCopy(oldNode.getRowId());
        newNode.setRowId(ctBFRowId);
        ctBFRowIdSets.add(ctBFRowId);
        // Children are keyed by copies of the old keys, and each copy is checked against the path
        // with the row id's equals and hashCode.
        Map<CtBFRowId,CtBFRowLinkUpNode> newNodeMap = new HashMap<>(16);
        for(Map.Entry<CtBFRowId,CtBFRowLinkUpNode> entry: oldNode.getSNodes().entrySet()){
            //set集合包含老的Node数据，直接跳过，否则会发生循环
            if(ctBFRowIdSets.contains(entry.getKey())){
                // A child whose key is an ancestor on the current path is dropped from the new
                // tree entirely.
                continue;
            }
            // The map key is a copy of the old key, while the child's own row id comes from the
            // old child node in the recursive call.
            CtBFRowId newRowId = ctBFRowIdCopy(entry.getKey());
            CtBFRowLinkUpNode oldLinkNode = entry.getValue();
            CtBFRowLinkUpNode newLinkNode = new CtBFRowLinkUpNode();
            newNodeMap.put(newRowId,newLinkNode);
            clearCircleDataForUp(ctBFRowIdSets,newLinkNode,oldLinkNode);
        }
        // The source-node map is set only when at least one child survived, so leaves and fully
        // cut nodes keep whatever default the node type has.
        if(MapUtils.isNotEmpty(newNodeMap)){
            newNode.setSNodes(newNodeMap);
        }
    }

    /**
     * 清除单据和分录级别的循环数据（下游）
     * @param ctBFRowLinkDownNodeMap   下游节点集合
     * @return 去除循环后的下游节点集合
     */
    public static Map<Long, CtBFRowLinkDownNode> doClearCircleDataForDown(Map<Long, CtBFRowLinkDownNode> ctBFRowLinkDownNodeMap){
        // This mirrors doClearCircleDataForUp for downstream nodes. Each root gets its own empty
        // path set.
        Map<Long,CtBFRowLinkDownNode> ctBFRowLinkDownMap = new HashMap<>(16);
        for(Map.Entry<Long, CtBFRowLinkDownNode> entry : ctBFRowLinkDownNodeMap.entrySet()){
            CtBFRowLinkDownNode newNode = new CtBFRowLinkDownNode();
            //避免循环数据，定义set记录循环数据
            Set<CtBFRowId> ctBFRowIdSet = new HashSet<>(16);
            ctBFRowLinkDownMap.put(entry.getKey(),newNode);
            clearCircleDataForDown(ctBFRowIdSet,newNode,entry.getValue());
        }
        return ctBFRowLinkDownMap;
    }

    /**
     * 清除分录级别的循环数据（下游）
     * @param ctBFRowLinkDownNodes   下游节点列表
     * @return 去除循环后的下游节点列表
     */
    public static List<CtBFRowLinkDownNode> doClearCircleDataForEntryDown(List<CtBFRowLinkDownNode> ctBFRowLinkDownNodes){
        // This mirrors doClearCircleDataForEntryUp. The result list keeps the input order.
        List<CtBFRowLinkDownNode> ctBFRowLinkDownNodeList = new ArrayList<>(16);
        for(CtBFRowLinkDownNode ctBFRowLinkDownNode : ctBFRowLinkDownNodes){
            CtBFRowLinkDownNode newNode = new CtBFRowLinkDownNode();
            //避免循环数据，定义set记录循环数据
            Set<CtBFRowId> ctBFRowIdSet = new HashSet<>(16);
            ctBFRowLinkDownNodeList.add(newNode);
            clearCircleDataForDown(ctBFRowIdSet,newNode,ctBFRowLinkDownNode);
        }
        return ctBFRowLinkDownNodeList;
    }

    /**
     * 下游单据和下游分录级别的数据循环
     * @param ctBFRowIdSet     已访问的行标识
     * @param newNode          返回新的数据
     * @param oldNode          原节点数据
     */
    private static void clearCircleDataForDown(Set<CtBFRowId> ctBFRowIdSet,CtBFRowLinkDownNode newNode,CtBFRowLinkDownNode oldNode) {
        // This mirrors clearCircleDataForUp but follows target nodes. Copying the set again limits
        // the cycle check to the current path.
        Set<CtBFRowId> ctBFRowIdSets = ctBFRowIdSet.stream().collect(Collectors.toSet());
        //老的单行节点也在此set集合中，说明发生循环，直接返回
        if(ctBFRowIdSets.contains(oldNode.getRowId())){
            return;
        }
        // A node reached after the early return gets a copied row id and is marked as on the path
        // for its descendants.
        CtBFRowId ctBFRowId = ctBFRowIdCopy(oldNode.getRowId());
        newNode.setRowId(ctBFRowId);
        ctBFRowIdSets.add(ctBFRowId);
        Map<CtBFRowId,CtBFRowLinkDownNode> newNodeMap = new HashMap<>(16);
        // A downstream child whose key is already on the path is skipped, which cuts the link back
        // to an ancestor.
        for(Map.Entry<CtBFRowId,CtBFRowLinkDownNode> entry: oldNode.getTNodes().entrySet()){
            //set集合包含老的Node数据，直接跳过，否则会发生循环
            if(ctBFRowIdSets.contains(entry.getKey())){
                continue;
            }
            CtBFRowId newRowId = ctBFRowIdCopy(entry.getKey());
            CtBFRowLinkDownNode oldLinkNode = entry.getValue();
            CtBFRowLinkDownNode newLinkNode = new CtBFRowLinkDownNode();
            newNodeMap.put(newRowId,newLinkNode);
            clearCircleDataForDown(ctBFRowIdSets,newLinkNode,oldLinkNode);
        }
        // Target nodes are set only when a child was kept, as in the upstream version.
        if(MapUtils.isNotEmpty(newNodeMap)){
            newNode.setTNodes(newNodeMap);
        }
    }

    /**
     * 复制rowId数据
     * @param ctBFRowId   原行标识
     * @return 复制后的行标识
     */
    private static CtBFRowId ctBFRowIdCopy(CtBFRowId ctBFRowId){
        // The copy takes the six identifying parts from the constructor, then sets the entity
        // keys, the sync model and the main entity name one by one. Properties not listed here are
        // not carried over.
        CtBFRowId newCtBFRowId = new CtBFRowId(ctBFRowId.getTenantId(),ctBFRowId.getAccountId(),
                ctBFRowId.getMainTableId(),ctBFRowId.getBillId(),ctBFRowId.getTableId(),ctBFRowId.getEntryId());
        newCtBFRowId.setMainEntityKey(ctBFRowId.getMainEntityKey());
        newCtBFRowId.setEntityKey(ctBFRowId.getEntityKey());
        newCtBFRowId.setSyncModel(ctBFRowId.getSyncModel());
        newCtBFRowId.setMainEntityName(ctBFRowId.getMainEntityName());
        return newCtBFRowId;
    }

}
