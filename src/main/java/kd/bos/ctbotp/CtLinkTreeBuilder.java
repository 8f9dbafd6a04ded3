/*
 * Turns flat lists of CtBFRow links, each pairing a row id with its source id, into in-memory
 * graphs of link nodes. It then picks out the nodes a caller asked for and hands them to
 * CtClearCircleDataService to strip cycles. Upward builders record a node's sources in getSNodes,
 * and downward builders record a source's targets in getTNodes. All nodes for one CtBFRowId are
 * shared through a map, so chains form across rows, and some builders add bill-level nodes that a
 * row without its own upstream can borrow from. The bill builders first normalise sync models with
 * setSyncModel, which changes the CtBFRowId objects inside the caller's rows before any node is
 * built.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

import org.apache.commons.collections.CollectionUtils;

/**
 * 上游、下游关系树搭建器
 */
public class CtLinkTreeBuilder {
    /**
     * 实物关系树->自己匹配清理成环数据,只针对分录
     *
     * @param tenantId       租户ID
     * @param accountId      帐套ID
     * @param allEntryBFRows 明细所有的实物关系
     * @param myTableId      当前处理实体表ID
     * @param myEntryIds     需要处理的分录ID
     * @return List<LinkUpNode>
     */
    public List<CtBFRowLinkUpNode> buildLinkUpNodes(final String tenantId, final String accountId,
                                                    List<CtBFRow> allEntryBFRows, final Long myTableId, final Long[] myEntryIds) {
        // Duplicate rows are dropped through CtBFRow equality before any node is built. An empty
        // list gives empty maps and an empty node list for the cycle cleaner.
        if (CollectionUtils.isNotEmpty(allEntryBFRows)) {
            allEntryBFRows = allEntryBFRows.stream().distinct().collect(Collectors.toList());
        }
        // One shared node per id, whether the id shows up as a row's own id or only as a source. A
        // source that is also another row's target therefore joins the two hops into one chain.
        // The capacity is twice the row count because each row can add two ids.
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<CtBFRowId, CtBFRowLinkUpNode>(allEntryBFRows.size() * 2);
        /*
         * 单据级别的节点
         */
        Map<CtBFRowId, CtBFRowLinkUpNode> allBillNodes = new HashMap<CtBFRowId, CtBFRowLinkUpNode>(allEntryBFRows.size() * 2);
        /*
         * 先构造所有行节点及单据节点
         */
        for (CtBFRow row : allEntryBFRows) {
            CtBFRowId rowId = row.getId();
            CtBFRowLinkUpNode node = allNodes.get(rowId);
            // Looking up before creating keeps exactly one node per id even when the id recurs
            // across rows.
            if (null == node) {
                node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            CtBFRowId sRowId = row.getSId();
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (null == sNode) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }

            // The bill key keeps tenant, account, main table id and bill id, and repeats main
            // table id and bill id in the last two positions. For example, entries 7 and 8 of bill
            // 100 in main table 5 both give the key (tenant, account, 5, 100, 5, 100) and share
            // one bill node.
            CtBFRowId billId = new CtBFRowId(rowId.getTenantId(), rowId.getAccountId(), rowId.getMainTableId(),
                    rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (null == billNode) {
                billNode = new CtBFRowLinkUpNode(billId);
                allBillNodes.put(billId, billNode);
            }
            CtBFRowId sBillId = new CtBFRowId(sRowId.getTenantId(), sRowId.getAccountId(), sRowId.getMainTableId(),
                    sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
            CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
            if (null == sBillNode) {
                sBillNode = new CtBFRowLinkUpNode(sBillId);
                allBillNodes.put(sBillId, sBillNode);
            }
        }
        /*
         * 构造关联关系
         */
        for (CtBFRow row : allEntryBFRows) {
            // The first pass registered every id, so both lookups here return a node. The
            // containsKey check skips a link already made by an earlier row with the same pair.
            CtBFRowLinkUpNode node = allNodes.get(row.getId());
            if (!node.getSNodes().containsKey(row.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(row.getSId());
                node.getSNodes().put(row.getSId(), sNode);
            }
            //更新指定数据物的依赖关系
            CtBFRowId billId = new CtBFRowId(row.getId().getTenantId(), row.getId().getAccountId(), row.getId().getMainTableId(),
                    row.getId().getBillId(), row.getId().getMainTableId(), row.getId().getBillId());
            CtBFRowId sBillId = new CtBFRowId(row.getSId().getTenantId(), row.getSId().getAccountId(), row.getSId().getMainTableId(),
                    row.getSId().getBillId(), row.getSId().getMainTableId(), row.getSId().getBillId());
            // The same link is repeated one level up, so a bill node collects the upstream bills
            // of all its entries.
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (!billNode.getSNodes().containsKey(sBillId)) {
                CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                billNode.getSNodes().put(sBillId, sBillNode);
            }
        }
        /*
         * 没有上游的行节点，直接关联其所在单据的上游单据节点
         */
        for (Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            // This must run after linking: only ids that never appeared as a row's own id are
            // still sourceless here. Such a node borrows its bill's upstream bill nodes. For
            // example, row A links to source S of bill 20. S is never a target, but another entry
            // of bill 20 links to bill 30, so S ends up with the bill-30 node as its source.
            if (node.getValue().getSNodes().isEmpty()) {
                CtBFRowId rowId = node.getKey();
                CtBFRowId billId = new CtBFRowId(rowId.getTenantId(), rowId.getAccountId(), rowId.getMainTableId(),
                        rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
                final CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
                if (null != billNode) {
                    node.getValue().getSNodes().putAll(billNode.getSNodes());
                }
            }
        }
        /*
         * 筛选出当前租户、帐套、表及分录对应的节点
         */
        List<CtBFRowLinkUpNode> myNodes = new ArrayList<CtBFRowLinkUpNode>(16);
        // The wanted entry ids go into a set for constant-time checks. An empty array selects no
        // nodes.
        Set<Long> entryIds = new HashSet<>(myEntryIds.length);
        for (Long entryId : myEntryIds) {
            entryIds.add(entryId);
        }
        for (Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            CtBFRowId myRowId = node.getKey();
            // A node is kept only when tenant, account, table id and entry id all match. Nodes of
            // other tenants or tables are never returned directly, though they stay reachable
            // through getSNodes.
            if ((!tenantId.equals(myRowId.getTenantId()))
                    || (!accountId.equals(myRowId.getAccountId()))
                    || Long.compare(myRowId.getTableId(), myTableId) != 0
                    || !entryIds.contains(myRowId.getEntryId())) {
                continue;
            }
            myNodes.add(node.getValue());
        }
        // The selected roots, with everything reachable upstream of them, go to
        // doClearCircleDataForEntryUp, and its result is returned as is.
        return CtClearCircleDataService.doClearCircleDataForEntryUp(myNodes);
    }

    /**
     * 生成关系树
     *
     * @param allEntryBFRows 明细所有的实物关系
     * @param myEntryBFRows  当前需要处理的实物关系
     * @return List<LinkUpNode>
     */
    public List<CtBFRowLinkUpNode> buildLinkUpNodes(List<CtBFRow> allEntryBFRows, List<CtBFRow> myEntryBFRows) {
        // Only myEntryBFRows is de-duplicated. Repeated rows in allEntryBFRows just repeat lookups
        // and guarded puts, so they add no extra links.
        if (CollectionUtils.isNotEmpty(myEntryBFRows)) {
            myEntryBFRows = myEntryBFRows.stream().distinct().collect(Collectors.toList());
        }
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<CtBFRowId, CtBFRowLinkUpNode>(allEntryBFRows.size() * 2);
        /*
         * 单据级别的节点
         */
        Map<CtBFRowId, CtBFRowLinkUpNode> allBillNodes = new HashMap<CtBFRowId, CtBFRowLinkUpNode>(allEntryBFRows.size() * 2);
        /*
         * 先构造所有行节点及单据节点
         */
        for (CtBFRow sRow : allEntryBFRows) {
            CtBFRowId rowId = sRow.getId();
            CtBFRowLinkUpNode node = allNodes.get(rowId);
            if (null == node) {
                node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            CtBFRowId sRowId = sRow.getSId();
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (null == sNode) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }

            // Tenant and account are filled with the same constant here, so bill nodes match on
            // main table id and bill id alone. Entries from different tenants with equal main
            // table and bill ids share one bill node.
            CtBFRowId billId = new CtBFRowId("", "", rowId.getMainTableId(),
                    rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (null == billNode) {
                billNode = new CtBFRowLinkUpNode(billId);
                allBillNodes.put(billId, billNode);
            }
            CtBFRowId sBillId = new CtBFRowId("", "", sRowId.getMainTableId(),
                    sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
            CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
            if (null == sBillNode) {
                sBillNode = new CtBFRowLinkUpNode(sBillId);
                allBillNodes.put(sBillId, sBillNode);
            }
        }
        /*
         * 构造关联关系
         */
        for (CtBFRow sRow : allEntryBFRows) {
            CtBFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId())) {
                CtBFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
            //更新指定数据物的依赖关系
            CtBFRowId billId = new CtBFRowId("", "", sRow.getId().getMainTableId(),
                    sRow.getId().getBillId(), sRow.getId().getMainTableId(), sRow.getId().getBillId());
            CtBFRowId sBillId = new CtBFRowId("", "", sRow.getSId().getMainTableId(),
                    sRow.getSId().getBillId(), sRow.getSId().getMainTableId(), sRow.getSId().getBillId());
            CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (!billNode.getSNodes().containsKey(sBillId)) {
                CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                billNode.getSNodes().put(sBillId, sBillNode);
            }
        }
        /*
         * 没有上游的行节点，直接关联其所在单据的上游单据节点
         */
        for (Entry<CtBFRowId, CtBFRowLinkUpNode> node : allNodes.entrySet()) {
            if (node.getValue().getSNodes().isEmpty()) {
                CtBFRowId rowId = node.getKey();
                CtBFRowId billId = new CtBFRowId("", "", rowId.getMainTableId(),
                        rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
                final CtBFRowLinkUpNode billNode = allBillNodes.get(billId);
                if (null != billNode) {
                    node.getValue().getSNodes().putAll(billNode.getSNodes());
                }
            }
        }
        /*
         *查找自己构建的子树关系，自己的一级子树构建时缺少历史上游的依赖物，单独去构建。
         */
        List<CtBFRowLinkUpNode> myNodes = new ArrayList<>(16);
        // Each wanted row gets a fresh node rather than the shared one from allNodes, so its only
        // source is the row's own source id. Two wanted rows with the same id but different
        // sources become two separate nodes.
        for (CtBFRow myRow : myEntryBFRows) {
            CtBFRowId myRowId = myRow.getId();
            CtBFRowLinkUpNode myNode = new CtBFRowLinkUpNode(myRowId);
            CtBFRowId sRowId = myRow.getSId();
            // A source already known from allEntryBFRows brings its whole upstream chain. An
            // unknown source gets a new node that takes its bill's upstream bill nodes as sources,
            // but only if that bill is known.
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (null == sNode) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                //生成一级上游的关联关系
                CtBFRowId sBillId = new CtBFRowId("", "", sRowId.getMainTableId(),
                        sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
                CtBFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                if (null != sBillNode) {
                    sNode.getSNodes().putAll(sBillNode.getSNodes());
                }
            }
            if (!myNode.getSNodes().containsKey(sRowId)) {
                myNode.getSNodes().put(sRowId, sNode);
            }
            myNodes.add(myNode);
        }
        // Only the fresh first-level nodes are handed to doClearCircleDataForEntryUp; the shared
        // graph is reached through their sources.
        return CtClearCircleDataService.doClearCircleDataForEntryUp(myNodes);
    }

    /**
     * 生成源单关系树
     *
     * @param bfRows 需要处理的实物关系
     */
    public List<CtBFRowLinkUpNode> buildDirtLinkUpNodes(List<CtBFRow> bfRows) {
        /*
         * 只构建一级上游关系
         */
        List<CtBFRowLinkUpNode> nodes = new ArrayList<>(16);
        // Builds a single hop. Each row becomes a new node whose only source is a new, empty node
        // for its source id. Nodes are neither shared nor de-duplicated, so duplicate rows yield
        // duplicate nodes, and the list is returned without cycle clearing.
        for (CtBFRow myRow : bfRows) {
            CtBFRowId myRowId = myRow.getId();
            CtBFRowLinkUpNode myNode = new CtBFRowLinkUpNode(myRowId);
            CtBFRowId sRowId = myRow.getSId();
            CtBFRowLinkUpNode sNode = new CtBFRowLinkUpNode(sRowId);
            if (!myNode.getSNodes().containsKey(sRowId)) {
                myNode.getSNodes().put(sRowId, sNode);
            }
            nodes.add(myNode);
        }
        return nodes;
    }

    /**
     * 使用单据id循环查找上游的树枝关系
     *
     * @param tTenantCode  目标租户ID
     * @param tAccountId   目标帐套ID
     * @param entityNumber 当前处理实体
     * @param billIds      需要处理的单据ID
     * @param allRows      所有的实物关系
     * @return Map<BillId, LinkUpNode>
     */
    public Map<Long, CtBFRowLinkUpNode> buildBillLinkUpNodes(final String tTenantCode, final String tAccountId,
                                                             final String entityNumber, final Long[] billIds, List<CtBFRow> allRows) {
        // Rows are de-duplicated first, so the same link is never processed twice in the passes
        // below.
        if (CollectionUtils.isNotEmpty(allRows)) {
            allRows = allRows.stream().distinct().collect(Collectors.toList());
        }
        Map<CtBFRowId, CtBFRowLinkUpNode> allNodes = new HashMap<CtBFRowId, CtBFRowLinkUpNode>(allRows.size() * 2);
        // mirrorRowIds collects every id that is still mirror after normalisation. It has to be
        // complete before nodes are built, which is why this pass runs over all rows first.
        Set<CtBFRowId> mirrorRowIds = new HashSet<>(8);
        for (CtBFRow row : allRows) {
            // setSyncModel changes the id objects inside the caller's rows, so these changes
            // persist after this call returns.
            setSyncModel(row);
            CtBFRowId sRowId = row.getSId();
            if (sRowId != null && sRowId.getSyncModel() != null && sRowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                mirrorRowIds.add(sRowId);
            }
            CtBFRowId rowId = row.getId();
            if (rowId != null && rowId.getSyncModel() != null && rowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                mirrorRowIds.add(rowId);
            }
        }
        /*
         * 先构造所有行节点
         */
        for (CtBFRow row : allRows) {
            CtBFRowId rowId = row.getId();
            // An id equal to one recorded in mirrorRowIds is marked mirror before it becomes a map
            // key. Every copy of that id across rows then carries the same mark, even where
            // normalisation of its own row left it normal.
            if (mirrorRowIds.contains(rowId)) {
                rowId.setSyncModel(SyncModelEnum.MIRROR.getValue());
            }
            CtBFRowLinkUpNode node = allNodes.get(rowId);
            if (null == node) {
                node = new CtBFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            CtBFRowId sRowId = row.getSId();
            if (mirrorRowIds.contains(sRowId)) {
                sRowId.setSyncModel(SyncModelEnum.MIRROR.getValue());
            }
            CtBFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (null == sNode) {
                sNode = new CtBFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
        }
        /*
         * 构造关联关系
         */
        for (CtBFRow row : allRows) {
            CtBFRowLinkUpNode node = allNodes.get(row.getId());
            if (!node.getSNodes().containsKey(row.getSId())) {
                // The mirror mark is set on the source id again before it is stored as the key in
                // getSNodes.
                if (mirrorRowIds.contains(row.getSId())) {
                    row.getSId().setSyncModel(SyncModelEnum.MIRROR.getValue());
                }
                CtBFRowLinkUpNode sNode = allNodes.get(row.getSId());
                node.getSNodes().put(row.getSId(), sNode);
            }
        }
        Long mainTableId = null;
        // For a target tenant or account other than the request context's, no table definition is
        // loaded. The main table id is taken from the first row whose own id matches tenant,
        // account and main entity key. Source ids are not searched, so an entity that appears only
        // as a source gives no match.
        if (!tTenantCode.equals(RequestContext.get().getTenantId()) || !tAccountId.equals(RequestContext.get().getAccountId())) {
            //根据指定的实体标识和租户、帐套，在记录中找出对应的主表ID
            for (CtBFRow ctBFRow : allRows) {
                if (ctBFRow.getId().getTenantId().equals(tTenantCode)
                        && ctBFRow.getId().getAccountId().equals(tAccountId)
                        && ctBFRow.getId().getMainEntityKey().equals(entityNumber)) {
                    mainTableId = ctBFRow.getId().getMainTableId();
                    break;
                }
            }
        } else {
            // For the current tenant and account, the main table id comes from the definition
            // loaded with entityNumber as both arguments.
            CtConvertDataService reader = new CtConvertDataService();
            TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
            mainTableId = mainTableDefine.getTableId();
        }
        // Fails when the foreign-tenant scan found no row, or when the loaded definition has no
        // table id.
        if (mainTableId == null) {
            throw new RuntimeException("tableid is null");
        }
        /*
         *查找自己构建的子树关系，
         */
        Map<Long, CtBFRowLinkUpNode> myNodes = new HashMap<Long, CtBFRowLinkUpNode>(billIds.length);
        // Each requested bill is looked up by its bill-level id, with table and entry set to the
        // main table and bill. For example, bill 100 in main table 5 is found only if some row has
        // an id or source id equal to (tTenantCode, tAccountId, 5, 100, 5, 100). Bills not found
        // are left out of the map.
        for (Long billId : billIds) {
            CtBFRowId myRowId = new CtBFRowId(tTenantCode, tAccountId, mainTableId, billId,
                    mainTableId, billId);
            CtBFRowLinkUpNode myNode = allNodes.get(myRowId);
            if (myNode != null) {
                myNodes.put(billId, myNode);
            }
        }
        // The map is keyed by bill id, and doClearCircleDataForUp returns the map handed back to
        // the caller.
        return CtClearCircleDataService.doClearCircleDataForUp(myNodes);
    }

    /**
     * 实物关系树生成下游的关系树->匹配清理成环数据
     *
     * @param sTenantId      当前处理的主键租户ID
     * @param sAccountId     当前处理的主键帐套ID
     * @param entityNumber   当前实体标识
     * @param entryKey       当前处理的分录标识
     * @param entryIds       需要处理的分录ID或单据ID
     * @param allEntryBFRows 明细所有的实物关系
     * @return List<LinkDownNode>
     */
    public List<CtBFRowLinkDownNode> buildLinkDownNodes(final String sTenantId, final String sAccountId,
                                                        final String entityNumber, final String entryKey, final Long[] entryIds, List<CtBFRow> allEntryBFRows) {
        /*
         * 构造所有行实物数据间的关系(单据头,分录头未区分)
         */
        if (CollectionUtils.isNotEmpty(allEntryBFRows)) {
            allEntryBFRows = allEntryBFRows.stream().distinct().collect(Collectors.toList());
        }
        Map<CtBFRowId, CtBFRowLinkDownNode> allNodes = new HashMap<CtBFRowId, CtBFRowLinkDownNode>();
        // Source and target ids each get one shared node. There are no bill-level nodes in the
        // downward builders.
        for (CtBFRow entryRow : allEntryBFRows) {
            CtBFRowId sRowId = entryRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, node);
            }
            CtBFRowId rowId = entryRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }

        /*
         * 构造单据(单据头,分录头未区分)关联关系
         */
        for (CtBFRow entryRow : allEntryBFRows) {
            // Links point downward: the source node's getTNodes gains the target, which is the
            // reverse of the upward builders.
            CtBFRowLinkDownNode node = allNodes.get(entryRow.getId());
            CtBFRowLinkDownNode sNode = allNodes.get(entryRow.getSId());
            if (!sNode.getTNodes().containsKey(entryRow.getId())) {
                sNode.getTNodes().put(entryRow.getId(), node);
            }
        }

        // The main table id scopes every node selected below. Nodes of other main tables are
        // skipped in both modes.
        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        TableDefine tableDefine = mainTableDefine;

        /*
         * 通过分录标识设置是否需要进行分录数据过滤
         */
        boolean checkEntryId = false;
        // A non-blank entryKey switches from bill matching to entry matching against the entry
        // table's definition.
        if (StringUtils.isNotBlank(entryKey)) {

            checkEntryId = true;
            tableDefine = reader.loadTableDefine(entityNumber, entryKey);
        }
        HashSet<Long> myEntryIds = new HashSet<Long>();
        for (Long entryId : entryIds) {
            myEntryIds.add(entryId);
        }
        List<CtBFRowLinkDownNode> myNodes = new ArrayList<CtBFRowLinkDownNode>();
        for (Entry<CtBFRowId, CtBFRowLinkDownNode> item : allNodes.entrySet()) {
            CtBFRowId rowId = item.getKey();
            CtBFRowLinkDownNode node = item.getValue();
            if (rowId.getMainTableId().compareTo(mainTableId) != 0) {
                continue;
            }

            // Without an entry key, entryIds are read as bill ids. Every node of the main table
            // with a listed bill id is kept, whatever its tenant, account or table, so both header
            // and entry nodes of one bill can be returned.
            if (!checkEntryId) {
                if (myEntryIds.contains(rowId.getBillId())) {
                    myNodes.add(node);
                }
                continue;
            }
            // With an entry key, a node must also belong to sTenantId and sAccountId, sit in the
            // entry table and carry a listed entry id.
            if (rowId.getTenantId().equals(sTenantId) && rowId.getAccountId().equals(sAccountId)
                    && rowId.getTableId().compareTo(tableDefine.getTableId()) == 0
                    && myEntryIds.contains(rowId.getEntryId())) {
                myNodes.add(node);
            }
        }
        // The selected nodes, with their downstream chains, go to doClearCircleDataForEntryDown.
        return CtClearCircleDataService.doClearCircleDataForEntryDown(myNodes);
    }

    /**
     * 实物关系树生成下游的关系树->自己匹配清理成环数据
     *
     * @param entityNumber   当前实体标识
     * @param entryKey       当前处理的分录标识
     * @param entryIds       需要处理的分录ID或单据ID
     * @param allEntryBFRows 明细所有的实物关系
     * @return List<LinkDownNode>
     */
    public List<CtBFRowLinkDownNode> buildLinkDownNodes(final String entityNumber, final String entryKey, final Long[] entryIds, List<CtBFRow> allEntryBFRows) {
        /*
         * 构造所有行实物数据间的关系(单据头,分录头未区分)
         */
        if (CollectionUtils.isNotEmpty(allEntryBFRows)) {
            // Follows the same steps as the overload that takes a tenant and account, except that
            // the entry-mode filter never checks tenant or account.
            allEntryBFRows = allEntryBFRows.stream().distinct().collect(Collectors.toList());
        }
        Map<CtBFRowId, CtBFRowLinkDownNode> allNodes = new HashMap<CtBFRowId, CtBFRowLinkDownNode>();
        for (CtBFRow entryRow : allEntryBFRows) {
            CtBFRowId sRowId = entryRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, node);
            }
            CtBFRowId rowId = entryRow.getId();
            if (!allNodes.containsKey(rowId)) {
                CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }
        /*
         * 构造单据(单据头,分录头未区分)关联关系
         */
        for (CtBFRow entryRow : allEntryBFRows) {
            CtBFRowLinkDownNode node = allNodes.get(entryRow.getId());
            CtBFRowLinkDownNode sNode = allNodes.get(entryRow.getSId());
            if (!sNode.getTNodes().containsKey(entryRow.getId())) {
                sNode.getTNodes().put(entryRow.getId(), node);
            }
        }

        CtConvertDataService reader = new CtConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        TableDefine tableDefine = mainTableDefine;
        /*
         * 通过分录标识设置是否需要进行分录数据过滤
         */
        boolean checkEntryId = false;
        if (StringUtils.isNotBlank(entryKey)) {

            checkEntryId = true;
            tableDefine = reader.loadTableDefine(entityNumber, entryKey);
        }
        HashSet<Long> myEntryIds = new HashSet<Long>();
        for (Long entryId : entryIds) {
            myEntryIds.add(entryId);
        }
        List<CtBFRowLinkDownNode> myNodes = new ArrayList<CtBFRowLinkDownNode>();
        for (Entry<CtBFRowId, CtBFRowLinkDownNode> item : allNodes.entrySet()) {
            CtBFRowId rowId = item.getKey();
            CtBFRowLinkDownNode node = item.getValue();
            if (rowId.getMainTableId().compareTo(mainTableId) != 0) {
                continue;
            }
            if (!checkEntryId) {
                if (myEntryIds.contains(rowId.getBillId())) {
                    myNodes.add(node);
                }
                continue;
            }
            // Matches only on entry table id and entry id, so equal entry ids from other tenants
            // or accounts on the same table are kept too.
            if (rowId.getTableId().compareTo(tableDefine.getTableId()) == 0
                    && myEntryIds.contains(rowId.getEntryId())) {
                myNodes.add(node);
            }
        }
        return CtClearCircleDataService.doClearCircleDataForEntryDown(myNodes);
    }

    /**
     * 使用单据id循环查找下游的树枝关系
     *
     * @param sTenantId    当前处理的主键租户ID
     * @param sAccountId   当前处理的主键帐套ID
     * @param entityNumber 当前处理的实体
     * @param billIds      需要处理的单据ID
     * @param allRows      所有的实物关系
     * @return Map<BillId, LinkDownNode>
     */
    public Map<Long, CtBFRowLinkDownNode> buildBillLinkDownNodes(final String sTenantId, final String sAccountId,
                                                                 final String entityNumber, final Long[] billIds, List<CtBFRow> allRows) {
        if (CollectionUtils.isNotEmpty(allRows)) {
            allRows = allRows.stream().distinct().collect(Collectors.toList());
        }
        Map<CtBFRowId, CtBFRowLinkDownNode> allNodes = new HashMap<CtBFRowId, CtBFRowLinkDownNode>(allRows.size() * 2);
        // Mirror handling matches buildBillLinkUpNodes: every row is normalised first, the ids
        // left as mirror are collected, and the mark is then re-applied to equal ids while nodes
        // are built.
        Set<CtBFRowId> mirrorRowIds = new HashSet<>(8);
        for (CtBFRow row : allRows) {
            setSyncModel(row);
            CtBFRowId sRowId = row.getSId();
            if (sRowId != null && sRowId.getSyncModel() != null && sRowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                mirrorRowIds.add(sRowId);
            }
            CtBFRowId rowId = row.getId();
            if (rowId != null && rowId.getSyncModel() != null && rowId.getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
                mirrorRowIds.add(rowId);
            }
        }
        /*
         * 先构造所有行节点
         */
        for (CtBFRow row : allRows) {
            CtBFRowId sRowId = row.getSId();
            if (mirrorRowIds.contains(sRowId)) {
                sRowId.setSyncModel(SyncModelEnum.MIRROR.getValue());
            }
            CtBFRowLinkDownNode sNode = allNodes.get(sRowId);
            if (null == sNode) {
                sNode = new CtBFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
            CtBFRowId rowId = row.getId();
            if (mirrorRowIds.contains(rowId)) {
                rowId.setSyncModel(SyncModelEnum.MIRROR.getValue());
            }
            CtBFRowLinkDownNode node = allNodes.get(rowId);
            if (null == node) {
                node = new CtBFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }
        /*
         * 构造关联关系
         */
        for (CtBFRow row : allRows) {
            // Here the source node gains the target in getTNodes. The mirror mark is applied to
            // the target id before it is stored as the key.
            CtBFRowLinkDownNode node = allNodes.get(row.getSId());
            if (!node.getTNodes().containsKey(row.getId())) {
                CtBFRowLinkDownNode tNode = allNodes.get(row.getId());
                if (mirrorRowIds.contains(row.getId())) {
                    row.getId().setSyncModel(SyncModelEnum.MIRROR.getValue());
                }
                node.getTNodes().put(row.getId(), tNode);
            }
        }
        CtConvertDataService reader = new CtConvertDataService();

        // Unlike the upward bill builder, the main table id always comes from the request
        // context's table definition, even when sTenantId or sAccountId differ from it.
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);

        Long mainTableId = mainTableDefine.getTableId();

        Map<Long, CtBFRowLinkDownNode> myNodes = new HashMap<Long, CtBFRowLinkDownNode>(billIds.length);
        // Bills are looked up by their bill-level id under sTenantId and sAccountId. Bills with no
        // node at that level are left out of the map.
        for (Long billId : billIds) {
            CtBFRowId myRowId = new CtBFRowId(sTenantId, sAccountId, mainTableId, billId,
                    mainTableId, billId);
            CtBFRowLinkDownNode myNode = allNodes.get(myRowId);
            if (myNode != null) {
                myNodes.put(billId, myNode);
            }
        }
        return CtClearCircleDataService.doClearCircleDataForDown(myNodes);
    }

    /**
     * 归一化行两端的同步模式：任一端为空时两端都设为普通；
     * 两端都是镜像时，按当前租户、帐套把其中一端改为普通
     *
     * @param row 实物关系行
     */
    private static void setSyncModel(CtBFRow row) {
        // A blank model on either end makes both ends normal, so a half-set pair never counts as
        // mirror.
        if (StringUtils.isBlank(row.getSId().getSyncModel())
                || StringUtils.isBlank(row.getId().getSyncModel())) {
            row.getId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            return;
        }

        // Nothing changes unless both ends are mirror. Two normal ends, or one of each, are left
        // as they are.
        if (!row.getSId().getSyncModel().equals(SyncModelEnum.MIRROR.getValue())
                || !row.getId().getSyncModel().equals(SyncModelEnum.MIRROR.getValue())) {
            return;
        }

        // From here on both ends are mirror and exactly one is made normal. When both ends are in
        // the request's tenant and account, the source becomes normal.
        if (row.getSId().getTenantId().equals(RequestContext.get().getTenantId())
                && row.getSId().getAccountId().equals(RequestContext.get().getAccountId())
                && row.getId().getTenantId().equals(RequestContext.get().getTenantId())
                && row.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
            row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            return;
        }

        // When only the source is in the current tenant and account, the source becomes normal and
        // the target stays mirror.
        if (row.getSId().getTenantId().equals(RequestContext.get().getTenantId())
                && row.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
            row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            return;
        }

        // When only the target is in the current tenant and account, the target becomes normal.
        // For example, a source in another tenant and a target in the current one leaves the
        // source as mirror.
        if (row.getId().getTenantId().equals(RequestContext.get().getTenantId())
                && row.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
            row.getId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            return;
        }

        // When neither end is in the current tenant and account, the source is made normal. In
        // every case the pair therefore ends with at most one mirror end.
        row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());

    }
}
