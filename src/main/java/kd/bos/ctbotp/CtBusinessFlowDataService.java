/*
 * Answers link-tracking queries for bills and their entries: given an entity and bill or entry
 * ids, it gathers the linked upstream or downstream CtBFRow pairs (source id, target id), then
 * either returns them as lists and maps or passes them to a CtLinkTreeBuilder that shapes them
 * into link-up or link-down nodes. Local rows come from two lazily created readers. The entry
 * reader serves upward and entry lookups, and the bill reader serves downward lookups.
 * Cross-tenant bill links come from CtBillLinkService and are converted into the same row shape.
 * Multi-hop walks run in rounds over a pending map of table to bill ids, each round querying one
 * hop and queueing only pairs not seen before, bounded by 100 rounds or 100 recursion levels. The
 * tenant and account of the current RequestContext decide which link ends get a display name and
 * which bills are followed with the local readers.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.ctbotp.runtime.CtBFTable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 单据追踪操作提供服务，包括：
 * <ul>
 *     <li>单据分录查询关联的下游单据分录</li>
 *     <li>单据分录查询关联的上游单据分录</li>
 *     <li>单据查询关联的下游单据</li>
 *     <li>单据查询关联的上游单据</li>
 * </ul>
 */
public class CtBusinessFlowDataService {
	/**
	 * Option flags are compared as strings: a flag counts as set only when getVariableValue
	 * returns exactly the text of BOOLEAN_TRUE. BOOLEAN_FALSE is passed as the default, so an
	 * absent key, like a null option, reads as not set.
	 */
	private static final String BOOLEAN_TRUE = String.valueOf(true);
	private static final String BOOLEAN_FALSE = String.valueOf(false);
	/**
	 * The readers and the builder are public and start null. A caller may assign its own instance
	 * before use, and the matching getter then returns that instance instead of creating one.
	 */
	public CtBillTrackReader billTrackReader;
	public CtEntryTrackReader entryTrackReader;
	public CtLinkTreeBuilder linkTreeBuilder;

	/**
	 * Creates the bill reader on first use and keeps it, so every later call on this instance
	 * shares one CtBillTrackReader. It serves the downward reads: readDownBillBFRowIds,
	 * readFullDownEntryBFRows, readDownBillBFRows and readFullDownBillBFRows.
	 */
	public CtBillTrackReader getBillTrackReader() {
		if (billTrackReader == null) {
			billTrackReader = new CtBillTrackReader();
		}
		return billTrackReader;
	}

	/**
	 * Created once per instance like the bill reader. It serves the upward row reads, readBillIds,
	 * readExistsBillIds, isExistsEntryTracker and the addToMap helper that the walks use to record
	 * and queue pairs.
	 */
	public CtEntryTrackReader getEntryTrackReader() {
		if (entryTrackReader == null) {
			entryTrackReader = new CtEntryTrackReader();
		}
		return entryTrackReader;
	}

	/**
	 * The one builder per instance that turns collected CtBFRow lists into link-up or link-down
	 * node structures.
	 */
	public CtLinkTreeBuilder getLinkTreeBuilder() {
		if (linkTreeBuilder == null) {
			linkTreeBuilder = new CtLinkTreeBuilder();
		}
		return linkTreeBuilder;
	}

	/**
	 * Entry-level upward trace in three steps: read the given entries' own link rows, collect each
	 * row's source id, then walk every ancestor through loadSourceRowIds. The builder receives the
	 * ancestor rows and the starting rows as separate lists. A blank entity number, a null array
	 * or an empty array returns an empty list without any read.
	 */
	@Deprecated
	public List<CtBFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
		if (!StringUtils.isBlank(entityNumber) && entryIds != null && entryIds.length != 0) {
			// 1.根据实体编码查询我的分录
			List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);
			// 2.根据我的分录查询上游分录
			List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
			for (CtBFRow row : myEntryBFRows) {
				// getSId is the upstream end of each row. Repeated sources are kept here and
				// collapse later in the seen-map of loadSourceRowIds.
				srcBFRowIds.add(row.getSId());
			}
			List<CtBFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);
			// 3.生成上游跟踪关系结构
			return this.getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
		}
		return new ArrayList<>();
	}

	/**
	 * Reads the same starting entry rows as the method above but walks no further: only those
	 * first-hop rows reach buildDirtLinkUpNodes.
	 */
	@Deprecated
	public List<CtBFRowLinkUpNode> loadDirtLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
		if (!StringUtils.isBlank(entityNumber) && entryIds != null && entryIds.length != 0) {
			// 1.根据实体编码查询我的分录
			List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);
			// 2.生成上游跟踪关系结构
			return this.getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
		}
		return new ArrayList<>();
	}

	/**
	 * 加载查询单据分录的上游单据分录行信息
	 */
	public List<CtBFRowLinkUpNode> loadLinkUpNodes(String targetEntityNumber, Long[] targetBillIds, OperateOption option) {
		// A blank entity number, null ids or empty ids give an empty list. With a null option both
		// flags below are false, so the full entry-level path runs.
		if (!StringUtils.isBlank(targetEntityNumber) && targetBillIds != null && targetBillIds.length != 0) {
			// 仅追踪直接下推
			boolean isDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			// 仅追踪单据级别的单据关系
			boolean isBillLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_bill_link", BOOLEAN_FALSE));
			// The bill-link flag takes precedence. With both flags set, loadBillLinkUpNodes runs
			// and receives isDirtLink as its onlyDirtSource argument, so the result is bill-level
			// and limited to one hop. The node map's values are copied into a list in the map's
			// iteration order.
			if (isBillLink) {
				Map<Long, CtBFRowLinkUpNode> billLinkUpNodes = loadBillLinkUpNodes("", "", targetEntityNumber, targetBillIds, isDirtLink);
				return new ArrayList<>(billLinkUpNodes.values());
			} else {
				// 1.根据BillId查询分录表所有跟踪数据
				List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);
				// With the dirt-link flag the starting bills' own entry rows are the whole input.
				// Otherwise their source ids seed the multi-round walk of loadSourceRowIds, and
				// the builder gets both lists.
				if (isDirtLink) {
					return this.getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
				} else {
					// 2.根据我的分录查询上游分录
					List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
					for (CtBFRow row : myEntryBFRows) {
						srcBFRowIds.add(row.getSId());
					}
					List<CtBFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);
					// 3.生成上游跟踪关系结构
					return this.getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
				}
			}
		}
		return new ArrayList<>(0);
	}

	/**
	 * 加载查询单据分录的上游单据分录行信息
	 */
	public List<CtBFRowLinkUpNode> loadLinkUpNodes(String targetEntityNumber, String targetEntryKey
			, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option) {
		// Validity is judged on targetEntryIds, not on targetBillIds; bill ids are only forwarded
		// to the reader.
		if (!StringUtils.isBlank(targetEntityNumber) && targetEntryIds != null && targetEntryIds.length != 0) {
			// 仅追踪直接下推
			boolean isDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			// 支持搜索分录表
			boolean searchEntry = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_entry", BOOLEAN_FALSE));
			// With the dirt-link flag, only the entries' own rows are read, and searchEntry is
			// forwarded. Otherwise readFullUpEntryBFRows returns all ancestor rows in one call.
			// The entry table id from loadTableDefine, together with targetEntryIds, lets the
			// builder find the starting entries among them.
			if (isDirtLink) {
				// 1.根据分录ID查询我的分录
				List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(
						targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
				// 2.生成上游跟踪关系结构
				return this.getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
			} else {
				// 1.根据我的分录查询上游分录
				List<CtBFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(
						targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry);
				// 2.生成上游跟踪关系结构
				TableDefine tableDefine = this.getEntryTrackReader().loadTableDefine(targetEntityNumber, targetEntryKey);
				// Tenant and account for the builder are those of the current request's
				// RequestContext.
				return this.getLinkTreeBuilder().buildLinkUpNodes(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), allEntryBFRows, tableDefine.getTableId(), targetEntryIds);
			}
		}
		return new ArrayList<>(0);
	}

	/**
	 * 加载查询单据分录的上游单据行信息
	 */
	public Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtSource) {
		// 1.根据BillId查询所有跟踪数据
		// 加载所有的上游单据行
		List<CtBFRow> allRows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
				entityNumber, billIds, onlyDirtSource);
		// 2.生成上游跟踪关系结构
		return this.getLinkTreeBuilder().buildBillLinkUpNodes(
				RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(),
				entityNumber, billIds, allRows);
	}

	/**
	 * 加载查询单据分录的上游单据行
	 * @param tTenantCode 当前上游表单 租户
	 * @param tAccountId  当前上游表单 账套
	 * @param entityNumber 实体标识
	 * @param billIds 单据ID
	 */
	public List<CtBFRow> loadBillLinkUpRows(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		// Follows one hop of cross-tenant bill links above the given bills. It then runs
		// loadBillLinkUp in the current tenant for the starting entity and for every source entity
		// found. Results go into one list: the converted link rows first, then each entity's local
		// rows in HashMap iteration order.
		List<CtBFRow> allRows = new ArrayList<>(16);
		// billIdList is a mutable copy that serves both as the query ids and as the starting
		// entity's list in billIdMap. A source bill whose entity key equals entityNumber is
		// appended to this same list. A null billIds throws in Arrays.asList.
		List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
		CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
		ctLkUpQueryArgs.settTenantCode(tTenantCode);
		ctLkUpQueryArgs.settAccountId(tAccountId);
		ctLkUpQueryArgs.settEntityKey(entityNumber);
		ctLkUpQueryArgs.settBillIds(billIdList);
		List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
		// 取出所有有效的上游表单 实体key 与 ID
		Map<String, List<Long>> billIdMap = new HashMap<>(16);
		billIdMap.put(entityNumber, billIdList);
		List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
		for (CtBillLk ctBillLk : ctBillLks) {
			// Keeps the distinct source bill ids for each source entity key; the list
			// contains-check skips repeats. Example: two links from bill 5 of entity a, plus one
			// from bill 6, give a → [5, 6].
			if (!billIdMap.containsKey(ctBillLk.getsEntityKey())) {
				List<Long> ids = new ArrayList<>(16);
				ids.add(ctBillLk.getSBillId());
				billIdMap.put(ctBillLk.getsEntityKey(), ids);
			} else {
				List<Long> ids = billIdMap.get(ctBillLk.getsEntityKey());
				if (!ids.contains(ctBillLk.getSBillId())) {
					ids.add(ctBillLk.getSBillId());
					billIdMap.put(ctBillLk.getsEntityKey(), ids);
				}
			}
			// Both ends are stamped with the tenant and account passed in, not with the link's own
			// codes. The table id and bill id are each passed twice, so the id names a whole bill.
			CtBFRowId sRowId = new CtBFRowId(tTenantCode,tAccountId,ctBillLk.getSTableId(),ctBillLk.getSBillId(),ctBillLk.getSTableId(),ctBillLk.getSBillId());
			// 上游表单 实体key
			sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
			// A display name is looked up in EntityMetadataCache only when that end's tenant and
			// account equal the current request's. Other ends are left without a name here.
			if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
			}
			CtBFRowId rowId = new CtBFRowId(tTenantCode,tAccountId,ctBillLk.getTTableId(),ctBillLk.getTBillId(),ctBillLk.getTTableId(),ctBillLk.getTBillId());
			// 下游表单 实体key
			rowId.setMainEntityKey(ctBillLk.gettEntityKey());
			if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
			}
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBotpBFRows.add(bfRow);
		}
		if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
			allRows.addAll(ctBotpBFRows);
		}
		// Each entity key is followed locally: loadBillLinkUp gets the current tenant and account
		// from RequestContext, and onlyDirtTarget selects the one-hop or the full read. Empty
		// results are skipped.
		for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
			String entityKey = entry.getKey();
			List<Long> ids = entry.getValue();
			List<CtBFRow> rows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
					entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
			if (CollectionUtils.isNotEmpty(rows)) {
				allRows.addAll(rows);
			}
		}
		return allRows;
	}

	/**
	 * Recursive upward walk over cross-tenant bill links. Each call filters its input through
	 * ctRemoveAlreadyLook, and for every remaining (tenant, account, entity) key it queries
	 * getCtDirtBillLkUp. It then appends one CtBFRow per link to ctBotpBFRows, groups the links'
	 * source bills by their own tenant, account and entity, and recurses on that grouping.
	 * ctBotpBFRows and allNodeData are the same objects at every depth, so rows accumulate
	 * depth-first in one list.
	 */
	private Map<CtBFTable, Set<Long>> doCtUpBillLk(Map<CtBFTable, Set<Long>> ctBFTableListMap, List<CtBFRow> ctBotpBFRows, int level, Map<CtBFTable, Set<Long>> allNodeData) {
		// 渐进式防环
		if (++level > 100) {
			return new HashMap<>();
		}
		// 过滤已追踪单据
		Map<CtBFTable, Set<Long>> noLookData = CtLookPreventCycleServiceForCurr.ctRemoveAlreadyLook(ctBFTableListMap, allNodeData);
		// 查询表关联数据
		List<CtBillLk> billLks = new ArrayList<>();
		if (MapUtils.isNotEmpty(noLookData)) {
			for (Map.Entry<CtBFTable, Set<Long>> entry : noLookData.entrySet()) {
				CtBFTable ctBFTable = entry.getKey();
				CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
				ctLkUpQueryArgs.settTenantCode(ctBFTable.getTenantId());
				ctLkUpQueryArgs.settAccountId(ctBFTable.getAccountId());
				ctLkUpQueryArgs.settEntityKey(ctBFTable.getMainEntityKey());
				ctLkUpQueryArgs.settBillIds(new ArrayList<>(entry.getValue()));
				List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
				if (CollectionUtils.isNotEmpty(ctBillLks)) {
					billLks.addAll(ctBillLks);
				}
			}
		}
		// 取出所有有效的上游表单 实体key 与 ID
		Map<CtBFTable, Set<Long>> tableIds = new HashMap<>();
		for (CtBillLk ctBillLk : billLks) {
			// Keys use each link's own source tenant, account and entity, so the next level may
			// query other tenants. Ids per key are a set, so a source bill reached by several
			// links is queried once at that level.
			CtBFTable ctBFTable = new CtBFTable(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getsEntityKey());
			if (tableIds.containsKey(ctBFTable)) {
				tableIds.get(ctBFTable).add(ctBillLk.getSBillId());
			} else {
				Set<Long> ids = new HashSet<>(16);
				ids.add(ctBillLk.getSBillId());
				tableIds.put(ctBFTable, ids);
			}
			// Unlike loadBillLinkUpRows, each end keeps the link's own tenant and account and also
			// carries that end's sync model from the link.
			CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId()
					, ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());
			// 上游表单 实体key
			sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
			if (ctBillLk.getsTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.getsAccountId().equals(RequestContext.get().getAccountId())) {
				sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
			}
			sRowId.setSyncModel(ctBillLk.getsSyncModel());
			CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId()
					, ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());
			// 下游表单 实体key
			rowId.setMainEntityKey(ctBillLk.gettEntityKey());
			if (ctBillLk.gettTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.gettAccountId().equals(RequestContext.get().getAccountId())) {
				rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
			}
			rowId.setSyncModel(ctBillLk.gettSyncModel());
			//上游表单追踪记录所有数据
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBotpBFRows.add(bfRow);
		}
		// Recursion stops when this level found no links; otherwise the level guard bounds it.
		if (MapUtils.isNotEmpty(tableIds)) {
			doCtUpBillLk(tableIds, ctBotpBFRows, level, allNodeData);
		}
		return tableIds;
	}

	/**
	 *  直接上游
	 */
	private List<CtBFRow> getCtUpBillLkDirt(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
		// One query with no recursion. Each upward link of the given bills becomes a CtBFRow whose
		// ends carry the link's own tenant, account, entity key and sync model, with a name only
		// for ends in the current tenant and account. No links give an empty list.
		List<CtBFRow> ctBFRows = new ArrayList<>(10);
		List<CtBillLk> billLks = new ArrayList<>(10);
		CtLkUpQueryArgs ctLkUpQueryArgs = new CtLkUpQueryArgs();
		ctLkUpQueryArgs.settTenantCode(tTenantCode);
		ctLkUpQueryArgs.settAccountId(tAccountId);
		ctLkUpQueryArgs.settEntityKey(entityNumber);
		ctLkUpQueryArgs.settBillIds(Arrays.asList(billIds));
		List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkUp(ctLkUpQueryArgs);
		if (CollectionUtils.isNotEmpty(ctBillLks)) {
			billLks.addAll(ctBillLks);
		}
		for (CtBillLk ctBillLk : billLks) {
			CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId()
					, ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());
			// 上游表单 实体key
			sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
			if (ctBillLk.getsTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.getsAccountId().equals(RequestContext.get().getAccountId())) {
				sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
			}
			sRowId.setSyncModel(ctBillLk.getsSyncModel());
			CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId()
					, ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());
			// 下游表单 实体key
			rowId.setMainEntityKey(ctBillLk.gettEntityKey());
			if (ctBillLk.gettTenantCode().equals(RequestContext.get().getTenantId()) && ctBillLk.gettAccountId().equals(RequestContext.get().getAccountId())) {
				rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
			}
			rowId.setSyncModel(ctBillLk.gettSyncModel());
			//上游表单追踪记录所有数据
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBFRows.add(bfRow);
		}
		return ctBFRows;
	}

	/**
	 * 加载查询单据分录的上游单据行
	 * @param tTenantCode 当前上游表单 租户
	 * @param tAccountId  当前上游表单 账套
	 * @param entityNumber 实体标识
	 * @param billIds 单据ID
	 */
	public List<CtBFRow> loadCtBillLinkUpRows(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		// Multi-round upward walk that mixes cross-tenant links with local rows. Each round:
		// doCtUpBillLk follows links from the pending tables; getUpBillIdMap turns the local ends
		// of those links into entity → ids and appends the link rows to allRows; removeAlreadyLook
		// filters against tAllNodeData; loadBillLinkUp reads the local upward rows per entity. The
		// source ends of those local rows become the next round's pending tables.
		List<CtBFRow> allRows = new ArrayList<>(16);
		CtBFTable ctBFTable = new CtBFTable(tTenantCode, tAccountId, entityNumber);
		// The null or empty check runs after ctBFTable is built, and returns the empty list before
		// any query.
		if (billIds == null || billIds.length == 0) {
			return allRows;
		}
		Set<Long> billIdList = new HashSet<>(Arrays.asList(billIds));
		Map<CtBFTable, Set<Long>> tableIds = new HashMap<>();
		tableIds.put(ctBFTable, billIdList);
		// i counts rounds. Only getUpBillIdMap reads it, to add the starting bills in round 0.
		int i = 0;
		// Both maps live for the whole call and are passed to every round, ctAllNodeData to
		// doCtUpBillLk and tAllNodeData to removeAlreadyLook. Each helper therefore sees the same
		// map object in every round.
		Map<CtBFTable, Set<Long>> ctAllNodeData = new HashMap<>(16);
		Map<String, Set<Long>> tAllNodeData = new HashMap<>(16);
		// The loop ends only when a round adds nothing to tableIds, that is, when no local upward
		// row was read for any remaining entity.
		while (tableIds.size() > 0) {
			List<CtBFRow> ctBotpBFRows = new ArrayList<>();
			doCtUpBillLk(tableIds, ctBotpBFRows, 0, ctAllNodeData);
			Map<String, Set<Long>> billIdMap = getUpBillIdMap(i, tTenantCode, tAccountId, entityNumber, allRows, billIdList,
					ctBotpBFRows);
			// Cleared only after doCtUpBillLk and getUpBillIdMap have used it, because the same
			// map is refilled below with the next round's tables.
			tableIds.clear();
			Map<String, Set<Long>> noLookData = CtLookPreventCycleServiceForCurr.removeAlreadyLook(billIdMap, tAllNodeData);
			for (Map.Entry<String, Set<Long>> entry : noLookData.entrySet()) {
				String entityKey = entry.getKey();
				Set<Long> ids = entry.getValue();
				List<CtBFRow> rows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
						entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
				if (CollectionUtils.isNotEmpty(rows)) {
					allRows.addAll(rows);
				}
				// 当前租户 所有上游 表单ID
				for (CtBFRow ctBFRow : rows) {
					CtBFRowId sId = ctBFRow.getSId();
					tTenantCode = sId.getTenantId();
					tAccountId = sId.getAccountId();
					entityNumber = sId.getMainEntityKey();
					// The key pairs the current request's tenant and account with the row's source
					// entity key, and ids for one key merge into one set. Example: sources (a, 5)
					// and (a, 6) give {(tenant, account, a) → {5, 6}}.
					CtBFTable tb = new CtBFTable(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber);
					if (tableIds.containsKey(tb)) {
						tableIds.get(tb).add(sId.getBillId());
					} else {
						Set<Long> idList = new HashSet<>(8);
						idList.add(sId.getBillId());
						// 上游表单 实体key + ID
						tableIds.put(tb, idList);
					}
				}
			}
			i++;
		}
		return allRows;
	}

	/**
	 * 加载查询单据的直接上游单据行
	 * @param tTenantCode 当前上游表单 租户
	 * @param tAccountId  当前上游表单 账套
	 * @param entityNumber 实体标识
	 * @param billIds 单据ID
	 */
	public List<CtBFRow> loadCtBillLinkUpDirt(String tTenantCode, String tAccountId, String entityNumber, Long[] billIds) {
		// One hop upward from two places: first the cross-tenant links from getCtUpBillLkDirt,
		// then the local bill rows from loadBillLinkUp with onlyDirtSource true, both for the same
		// entity and ids. There are no further rounds.
		List<CtBFRow> allRows = new ArrayList<>(16);
		List<CtBFRow> ctBFRows = getCtUpBillLkDirt(tTenantCode, tAccountId, entityNumber, billIds);
		if (CollectionUtils.isNotEmpty(ctBFRows)) {
			allRows.addAll(ctBFRows);
		}
		List<CtBFRow> rows = loadBillLinkUp(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
				entityNumber, billIds, true);
		if (CollectionUtils.isNotEmpty(rows)) {
			allRows.addAll(rows);
		}
		return allRows;
	}

	/**
	 * 获取当前租户的 实体key-单据ID Map<key,[id]>，并把记录数据并入allRows
	 */
	private Map<String, Set<Long>> getUpBillIdMap(int i, String tTenantCode, String tAccountId, String entityNumber, List<CtBFRow> allRows, Set<Long> billIdList, List<CtBFRow> ctBotpBFRows) {
		// Collects every bill on either end of one round's link rows that belongs to the current
		// tenant and account, keyed by entity key, and appends those rows to allRows. tTenantCode
		// and tAccountId must be non-null because equals is called on them. Example: current
		// t1/a1, source (t1, a1, x, 5) and target (t2, a2, y, 7) give {x → {5}}.
		Map<String, Set<Long>> billIdMap = new HashMap<>();
		// In round 0 with a local start, billIdList itself becomes the set for entityNumber. Later
		// adds under the same key therefore also land in the caller's set.
		if ((tTenantCode.equals(RequestContext.get().getTenantId())) && (tAccountId.equals(RequestContext.get().getAccountId())) && i == 0) {
			billIdMap.put(entityNumber, billIdList);
		}
		/**当前租户 所有上游 表单ID**/
		for (CtBFRow ctBFRow : ctBotpBFRows) {
			if (ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
				billIdMap.putIfAbsent(ctBFRow.getSId().getMainEntityKey(), new HashSet<>());
				Set<Long> ids = billIdMap.get(ctBFRow.getSId().getMainEntityKey());
				ids.add(ctBFRow.getSId().getBillId());
			}
			/**当前租户 所有下游 表单ID**/
			if (ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
				billIdMap.putIfAbsent(ctBFRow.getId().getMainEntityKey(), new HashSet<>());
				Set<Long> tIds = billIdMap.get(ctBFRow.getId().getMainEntityKey());
				tIds.add(ctBFRow.getId().getBillId());
			}
		}
		if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
			allRows.addAll(ctBotpBFRows);
		}
		return billIdMap;
	}

	/**
	 * 加载查询单据分录的下游单据分录行信息
	 */
	@Deprecated
	public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds) {
		// With a blank entry key, the given ids are passed to loadTargetRowIds as bill ids.
		// Otherwise readBillIds first finds the entries' bills, and the entry-level overload runs
		// with both bill and entry ids. The null option leaves both flags unset.
		if (!StringUtils.isBlank(srcEntityNumber) && srcEntryIds != null && srcEntryIds.length != 0) {
			// 1.查询当前实体编码下的所有分录
			List<CtBFRow> allEntryBFRows = new ArrayList<>(0);
			if (StringUtils.isBlank(srcEntryKey)) {
				allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
			} else {
				Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
				allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
			}
			// 2.生成下游跟踪关系结构
			return this.getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows);
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * 加载查询单据分录的下游单据分录行信息（仅直接下推）
	 */
	@Deprecated
	public List<CtBFRowLinkDownNode> loadDirtLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds) {
		// A fresh OperateOption with botp_track_only_dirt_link set to the true string makes either
		// loadTargetRowIds overload pass onlyDirtLink true to the bill reader.
		if (!StringUtils.isBlank(entityNumber) && entryIds != null && entryIds.length != 0) {
			// 1.查询当前实体编码下的所有分录
			List<CtBFRow> allEntryBFRows = new ArrayList<>(0);
			if (StringUtils.isBlank(entryKey)) {
				OperateOption option = OperateOption.create();
				option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
				allEntryBFRows = loadTargetRowIds(entityNumber, entryIds, option);
			} else {
				HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(entityNumber, entryKey, entryIds);
				OperateOption option = OperateOption.create();
				option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
				allEntryBFRows = loadTargetRowIds(entityNumber, entryKey, myBillIds.toArray(new Long[0]), entryIds, option);
			}
			// 2. 生成下游跟踪关系结构
			return this.getLinkTreeBuilder().buildLinkDownNodes(entityNumber, entryKey, entryIds, allEntryBFRows);
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * 加载查询单据分录的下游分录关联行信息
	 */
	public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, Long[] srcBillIds, OperateOption option) {
		// Flag precedence matches the upward bill overload. The bill-link flag selects
		// loadBillLinkDownNodes, called with empty tenant and account strings and onlyDirtLink as
		// its last argument. Otherwise rows come from loadTargetRowIds, and the builder gets an
		// empty entry key with srcBillIds in the entry id position.
		if (!StringUtils.isBlank(srcEntityNumber) && srcBillIds != null && srcBillIds.length != 0) {
			// 仅追踪直接下推
			boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			// 仅追踪单据级别的单据关系
			boolean onlyBillLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_bill_link", BOOLEAN_FALSE));
			if (onlyBillLink) {
				Map<Long, CtBFRowLinkDownNode> map = loadBillLinkDownNodes("", "", srcEntityNumber, srcBillIds, onlyDirtLink);
				return new ArrayList<>(map.values());
			} else {
				// 1.查询当前实体编码下的所有分录并构建下游跟踪关系
				List<CtBFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcBillIds, option);
				// 2. 生成下游跟踪关系结构
				return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, "", srcBillIds, allEntryBFRows);
			}
		}
		return new ArrayList<>(0);
	}

	/**
	 * 加载查询单据分录的下游单据分录行信息
	 *
	 * @param srcEntityNumber 源单实体标识
	 * @param srcEntryKey     源单分录关联键属性名
	 * @param srcBillIds      源单分录所在单据[分录关联]单据ID
	 * @param srcEntryIds     源单分录ID
	 * @param option          配置项
	 */
	public List<CtBFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option) {
		// The guard keys on srcEntryIds. option goes to loadTargetRowIds, which reads both the
		// dirt-link and the entry-search flags from it.
		if (!StringUtils.isBlank(srcEntityNumber) && srcEntryIds != null && srcEntryIds.length != 0) {
			// 1.查询当前实体编码下的所有分录并构建下游跟踪关系
			List<CtBFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, srcBillIds, srcEntryIds, option);
			// 2. 生成下游跟踪关系结构
			return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows);
		} else {
			return new ArrayList<>(0);
		}
	}

	/**
	 * 加载查询单据分录的下游单据行信息
	 *
	 * @param sTenantCode  源单租户
	 * @param sAccountId   源单账套ID
	 * @param entityNumber 源单实体标识
	 * @param billIds      源单单据ID
	 */
	public List<CtBFRow> loadBillLinkDownRows(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		// Follows one hop of downward cross-tenant links from the given bills, and turns each link
		// into a row stamped with sTenantCode and sAccountId on both ends. It then runs local
		// loadBillLinkDown reads for the given bills and for every target entity found, as gathered
		// in billIdMap. Results are appended in that order.
		List<CtBFRow> allRows = new ArrayList<>(16);
		List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
		CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
		ctLkDownQueryArgs.setsTenantCode(sTenantCode);
		ctLkDownQueryArgs.setsAccountId(sAccountId);
		ctLkDownQueryArgs.setsEntityKey(entityNumber);
		ctLkDownQueryArgs.setsBillIds(billIdList);
		List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
		// 取出所有有效的下游表单 实体key 与 ID
		Map<String, List<Long>> billIdMap = new HashMap<>(16);
		billIdMap.put(entityNumber, billIdList);
		List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
		for (CtBillLk ctBillLk : ctBillLks) {
			if (!billIdMap.containsKey(ctBillLk.gettEntityKey())) {
				List<Long> ids = new ArrayList<>(16);
				ids.add(ctBillLk.getTBillId());
				billIdMap.put(ctBillLk.gettEntityKey(), ids);
			} else {
				List<Long> ids = billIdMap.get(ctBillLk.gettEntityKey());
				if (!ids.contains(ctBillLk.getTBillId())) {
					ids.add(ctBillLk.getTBillId());
					billIdMap.put(ctBillLk.gettEntityKey(), ids);
				}
			}
			CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, ctBillLk.getSTableId(), ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());
			sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
			if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
			}
			CtBFRowId rowId = new CtBFRowId(sTenantCode, sAccountId, ctBillLk.getTTableId(), ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());
			rowId.setMainEntityKey(ctBillLk.gettEntityKey());
			if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
			}
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBotpBFRows.add(bfRow);
		}
		if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
			allRows.addAll(ctBotpBFRows);
		}
		// Every entity key is read in the current request's tenant and account, whatever
		// sTenantCode is. onlyDirtTarget picks the one-hop or the full downward read inside
		// loadBillLinkDown.
		for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
			String entityKey = entry.getKey();
			List<Long> ids = entry.getValue();
			List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
					entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
			if (CollectionUtils.isNotEmpty(rows)) {
				allRows.addAll(rows);
			}
		}
		return allRows;
	}

	/**
	 * 查询单据的直接下游关联记录
	 * @param sTenantId  源单租户
	 * @param sAccountId 源单账套ID
	 * @param sEntityKey 源单实体标识
	 * @param billIds    源单单据ID
	 */
	public List<CtBFRow> getTenantDirtBillLkDown(String sTenantId, String sAccountId, String sEntityKey, List<Long> billIds) {
		// One query with no recursion or local reads. Each downward link becomes a CtBFRow whose
		// ends carry the link's own tenant, account and entity key, not the parameters. Names are
		// filled only for ends in the current tenant and account, and no sync model is copied,
		// unlike the recursive walkers.
		List<CtBFRow> ctBFRows = new ArrayList<>(16);
		List<CtBillLk> billLks = new ArrayList<>();
		CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
		ctLkDownQueryArgs.setsTenantCode(sTenantId);
		ctLkDownQueryArgs.setsAccountId(sAccountId);
		ctLkDownQueryArgs.setsEntityKey(sEntityKey);
		ctLkDownQueryArgs.setsBillIds(billIds);
		List<CtBillLk> ctDirtBillLkDown = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
		if (CollectionUtils.isNotEmpty(ctDirtBillLkDown)) {
			billLks.addAll(ctDirtBillLkDown);
		}
		for (CtBillLk ctBillLk : billLks) {
			CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId(), ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());
			sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
			if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
			}
			CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId(), ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());
			rowId.setMainEntityKey(ctBillLk.gettEntityKey());
			if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
			}
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBFRows.add(bfRow);
		}
		return ctBFRows;
	}

	/**
	 * Downward counterpart of doCtUpBillLk, with the same 100-level guard and the same shared row
	 * list and allNodeData. Links come from getCtDirtLkForCurrTenant, and the next level is keyed
	 * by each link's target tenant, account and entity, holding the target bill ids.
	 */
	private Map<CtBFTable, Set<Long>> doCtBillLk(Map<CtBFTable, Set<Long>> ctBFTableListMap, List<CtBFRow> ctBotpBFRows, int level, Map<CtBFTable, Set<Long>> allNodeData) {
		// 渐进式防环
		if (++level > 100) {
			return new HashMap<>();
		}
		// 过滤已追踪单据
		Map<CtBFTable, Set<Long>> noLookData = CtLookPreventCycleServiceForCurr.ctRemoveAlreadyLook(ctBFTableListMap, allNodeData);
		// 查询表关联数据
		List<CtBillLk> billLks = new ArrayList<>();
		if (MapUtils.isNotEmpty(noLookData)) {
			for (Map.Entry<CtBFTable, Set<Long>> entry : noLookData.entrySet()) {
				CtBFTable ctBFTable = entry.getKey();
				CtLkDownQueryArgs args = new CtLkDownQueryArgs();
				args.setsTenantCode(ctBFTable.getTenantId());
				args.setsAccountId(ctBFTable.getAccountId());
				args.setsEntityKey(ctBFTable.getMainEntityKey());
				args.setsBillIds(new ArrayList<>(entry.getValue()));
				List<CtBillLk> ctDirtBillLkDown = CtBillLinkService.getCtDirtLkForCurrTenant(args);
				if (CollectionUtils.isNotEmpty(ctDirtBillLkDown)) {
					billLks.addAll(ctDirtBillLkDown);
				}
			}
		}
		// 取出所有有效的下游表单 实体key 与 ID
		Map<CtBFTable, Set<Long>> tableIds = new HashMap<>();
		for (CtBillLk ctBillLk : billLks) {
			// Target bills reached by several links collapse into one set entry per (tenant,
			// account, entity) key, so each is queried once at the next level.
			CtBFTable ctBFTable = new CtBFTable(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.gettEntityKey());
			if (tableIds.containsKey(ctBFTable)) {
				tableIds.get(ctBFTable).add(ctBillLk.getTBillId());
			} else {
				Set<Long> ids = new HashSet<>(16);
				ids.add(ctBillLk.getTBillId());
				tableIds.put(ctBFTable, ids);
			}
			CtBFRowId sRowId = new CtBFRowId(ctBillLk.getsTenantCode(), ctBillLk.getsAccountId(), ctBillLk.getSTableId()
					, ctBillLk.getSBillId(), ctBillLk.getSTableId(), ctBillLk.getSBillId());
			// 上游表单 实体key
			sRowId.setMainEntityKey(ctBillLk.getsEntityKey());
			if (sRowId.getTenantId().equals(RequestContext.get().getTenantId()) && sRowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.getsEntityKey()).getDisplayName().getLocaleValue());
			}
			sRowId.setSyncModel(ctBillLk.getsSyncModel());
			CtBFRowId rowId = new CtBFRowId(ctBillLk.gettTenantCode(), ctBillLk.gettAccountId(), ctBillLk.getTTableId()
					, ctBillLk.getTBillId(), ctBillLk.getTTableId(), ctBillLk.getTBillId());
			// 下游表单 实体key
			rowId.setMainEntityKey(ctBillLk.gettEntityKey());
			if (rowId.getTenantId().equals(RequestContext.get().getTenantId()) && rowId.getAccountId().equals(RequestContext.get().getAccountId())) {
				rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(ctBillLk.gettEntityKey()).getDisplayName().getLocaleValue());
			}
			rowId.setSyncModel(ctBillLk.gettSyncModel());
			// 追踪记录所有数据
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBotpBFRows.add(bfRow);
		}
		// Rows from deeper levels are appended after this level's rows because the recursion
		// happens after the loop.
		if (MapUtils.isNotEmpty(tableIds)) {
			doCtBillLk(tableIds, ctBotpBFRows, level, allNodeData);
		}
		return tableIds;
	}

	/**
	 * 加载查询单据分录的下游单据行
	 *
	 * @param sTenantCode 当前租户
	 * @param sAccountId  当前租户账套ID
	 * @param entityNumber 源单实体标识
	 * @param billIds 源单单据ID
	 */
	public List<CtBFRow> loadCtBillLinkDownRows(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		// Multi-round downward walk shaped like loadCtBillLinkUpRows. Cross-tenant links come from
		// doCtBillLk, getDownBillIdMap collects their local ends, removeAlreadyLook filters
		// against tAllNodeData, and loadBillLinkDown reads local rows per entity. The target ends
		// of those rows seed the next round.
		List<CtBFRow> allRows = new ArrayList<>(16);
		CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, entityNumber);
		if (billIds == null || billIds.length == 0) {
			return allRows;
		}
		List<Long> billIdList = new ArrayList<>(Arrays.asList(billIds));
		Map<CtBFTable, Set<Long>> tableIds = new HashMap<>();
		// The starting ids go in as a new HashSet, so repeats in billIds collapse; for example,
		// {7, 7, 8} becomes {7, 8}.
		tableIds.put(ctBFTable, new HashSet<>(billIdList));
		int i = 0;
		Map<CtBFTable, Set<Long>> ctAllNodeData = new HashMap<>(16);
		Map<String, Set<Long>> tAllNodeData = new HashMap<>(16);
		while (tableIds.size() > 0) {
			List<CtBFRow> ctBotpBFRows = new ArrayList<>();
			doCtBillLk(tableIds, ctBotpBFRows, 0, ctAllNodeData);
			// A new set of the starting ids is built each round, but getDownBillIdMap uses it only
			// in round 0.
			Map<String, Set<Long>> currTenantBillIdMap = getDownBillIdMap(i, sTenantCode, sAccountId, entityNumber, allRows, new HashSet<>(billIdList), ctBotpBFRows);
			tableIds.clear();
			Map<String, Set<Long>> noLookData = CtLookPreventCycleServiceForCurr.removeAlreadyLook(currTenantBillIdMap, tAllNodeData);
			for (Map.Entry<String, Set<Long>> entry : noLookData.entrySet()) {
				String entityKey = entry.getKey();
				Set<Long> ids = entry.getValue();
				List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
						entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
				if (CollectionUtils.isNotEmpty(rows)) {
					allRows.addAll(rows);
				}
				// 当前租户 所有下游 表单ID
				for (CtBFRow ctBFRow : rows) {
					CtBFRowId id = ctBFRow.getId();
					sTenantCode = id.getTenantId();
					sAccountId = id.getAccountId();
					entityNumber = id.getMainEntityKey();
					// Unlike the upward walk, the next-round key keeps the row's own target tenant
					// and account, so doCtBillLk queries those tables under that tenant.
					CtBFTable tb = new CtBFTable(sTenantCode, sAccountId, entityNumber);
					if (tableIds.containsKey(tb)) {
						tableIds.get(tb).add(id.getBillId());
					} else {
						Set<Long> idList = new HashSet<>(6);
						idList.add(id.getBillId());
						// 下游表单 实体key + ID
						tableIds.put(tb, idList);
					}
				}
			}
			i++;
		}
		return allRows;
	}

	/**
	 * 加载查询单据的下游单据行（不做已追踪过滤）
	 *
	 * @param sTenantCode 当前租户
	 * @param sAccountId  当前租户账套ID
	 * @param entityNumber 源单实体标识
	 * @param billIds 源单单据ID
	 */
	public List<CtBFRow> loadCtBillLinkDownDirt(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		// Same round structure as loadCtBillLinkDownRows but without seen-bookkeeping. doCtBillLk
		// gets a new empty map each round, and currTenantBillIdMap is read in full with no
		// removeAlreadyLook. The loop therefore continues until loadBillLinkDown returns no rows
		// for any entity of a round, at most 100 rounds (渐进式防环). billIds must be non-null.
		List<CtBFRow> allRows = new ArrayList<>(16);
		// This set seeds tableIds and is handed to getDownBillIdMap each round. That method copies
		// it in round 0 rather than keeping it.
		Set<Long> billIdList = new HashSet<>(Arrays.asList(billIds));
		CtBFTable ctBFTable = new CtBFTable(sTenantCode, sAccountId, entityNumber);
		Map<CtBFTable, Set<Long>> tableIds = new HashMap<>();
		tableIds.put(ctBFTable, billIdList);
		int i = 0;
		while (tableIds.size() > 0 && i < 100) {
			List<CtBFRow> ctBotpBFRows = new ArrayList<>();
			doCtBillLk(tableIds, ctBotpBFRows, 0, new HashMap<>());
			Map<String, Set<Long>> currTenantBillIdMap = getDownBillIdMap(i, sTenantCode, sAccountId, entityNumber, allRows, billIdList, ctBotpBFRows);
			tableIds.clear();
			for (Map.Entry<String, Set<Long>> entry : currTenantBillIdMap.entrySet()) {
				String entityKey = entry.getKey();
				Set<Long> ids = entry.getValue();
				List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
						entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
				if (CollectionUtils.isNotEmpty(rows)) {
					allRows.addAll(rows);
				}
				// 当前租户 所有下游 表单ID
				for (CtBFRow ctBFRow : rows) {
					CtBFRowId id = ctBFRow.getId();
					sTenantCode = id.getTenantId();
					sAccountId = id.getAccountId();
					entityNumber = id.getMainEntityKey();
					// Here the next-round keys use the current request's tenant and account, as in
					// the upward walk.
					CtBFTable tb = new CtBFTable(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber);
					if (tableIds.containsKey(tb)) {
						tableIds.get(tb).add(id.getBillId());
					} else {
						Set<Long> idList = new HashSet<>(8);
						idList.add(id.getBillId());
						// 下游表单 实体key + ID
						tableIds.put(tb, idList);
					}
				}
			}
			i++;
		}
		return allRows;
	}

	/**
	 * 获取当前租户的 实体key-单据ID Map<key,[id]>，并把记录数据并入allRows
	 * @param i 循环次数，首轮时加入起始单据
	 * @param sTenantCode 源单租户
	 * @param sAccountId 源单账套ID
	 * @param entityNumber 源单实体标识
	 * @param allRows 最终下游返回集合
	 * @param billIdList 源单单据ID
	 * @param ctBotpBFRows 当前所有的记录数据
	 */
	private Map<String, Set<Long>> getDownBillIdMap(int i, String sTenantCode, String sAccountId, String entityNumber, List<CtBFRow> allRows, Set<Long> billIdList, List<CtBFRow> ctBotpBFRows) {
		// Same collection rule as getUpBillIdMap, except that the starting bills are copied into a
		// new set instead of being stored by reference, so the caller's set is not modified here.
		Map<String, Set<Long>> currTenantBillIdMap = new HashMap<>();
		if ((sTenantCode.equals(RequestContext.get().getTenantId())) && (sAccountId.equals(RequestContext.get().getAccountId())) && i == 0) {
			currTenantBillIdMap.putIfAbsent(entityNumber, new HashSet<>());
			Set<Long> ids = currTenantBillIdMap.get(entityNumber);
			ids.addAll(billIdList);
		}
		/**当前租户 所有上游 表单ID**/
		for (CtBFRow ctBFRow : ctBotpBFRows) {
			if (ctBFRow.getSId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getSId().getAccountId().equals(RequestContext.get().getAccountId())) {
				currTenantBillIdMap.putIfAbsent(ctBFRow.getSId().getMainEntityKey(), new HashSet<>());
				Set<Long> ids = currTenantBillIdMap.get(ctBFRow.getSId().getMainEntityKey());
				ids.add(ctBFRow.getSId().getBillId());
			}
			/**当前租户 所有下游 表单ID**/
			if (ctBFRow.getId().getTenantId().equals(RequestContext.get().getTenantId()) && ctBFRow.getId().getAccountId().equals(RequestContext.get().getAccountId())) {
				currTenantBillIdMap.putIfAbsent(ctBFRow.getId().getMainEntityKey(), new HashSet<>());
				Set<Long> tIds = currTenantBillIdMap.get(ctBFRow.getId().getMainEntityKey());
				tIds.add(ctBFRow.getId().getBillId());
			}
		}
		if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
			allRows.addAll(ctBotpBFRows);
		}
		return currTenantBillIdMap;
	}

	/**
	 * 加载查询单据的下游单据分录行信息
	 */
	public Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		// 1.根据BillId查询所有跟踪数据
		List<CtBFRow> allRows = new ArrayList<>(16);
		// Bill-level downward nodes. One cross-tenant query runs, its links become rows built from
		// cached table ids, and local loadBillLinkDown reads follow for each entity key. All rows
		// go to buildBillLinkDownNodes, which picks the requested bills in the current tenant and
		// account, as loadBillLinkUpNodes does.
		CtLkDownQueryArgs ctLkDownQueryArgs = new CtLkDownQueryArgs();
		ctLkDownQueryArgs.setsTenantCode(sTenantCode);
		ctLkDownQueryArgs.setsAccountId(sAccountId);
		ctLkDownQueryArgs.setsEntityKey(entityNumber);
		ctLkDownQueryArgs.setsBillIds(Arrays.asList(billIds));
		List<CtBillLk> ctBillLks = CtBillLinkService.getCtDirtBillLkDown(ctLkDownQueryArgs);
		// 取出所有有效的上游表单 实体key 与 ID
		Map<String, List<Long>> billIdMap = new HashMap<>(16);
		billIdMap.put(entityNumber, new ArrayList<>(Arrays.asList(billIds)));
		List<CtBFRow> ctBotpBFRows = new ArrayList<>(10);
		/**实体key-tableId**/
		Map<String, Long> tableIdMap = new HashMap<>(16);
		// tableIdMap caches entity key → main table id, so loadTableDefine runs once per distinct
		// entity key; for example, ten links between entities a and b cost two lookups.
		CtConvertDataService reader = new CtConvertDataService();
		for (CtBillLk ctBillLk : ctBillLks) {
			if (!tableIdMap.containsKey(ctBillLk.getsEntityKey())) {
				TableDefine sTableDefine = reader.loadTableDefine(ctBillLk.getsEntityKey(),ctBillLk.getsEntityKey());
				tableIdMap.put(ctBillLk.getsEntityKey(),sTableDefine.getTableId());
			}
			if (!tableIdMap.containsKey(ctBillLk.gettEntityKey())) {
				TableDefine tTableDefine = reader.loadTableDefine(ctBillLk.gettEntityKey(),ctBillLk.gettEntityKey());
				tableIdMap.put(ctBillLk.gettEntityKey(),tTableDefine.getTableId());
			}
			// Source bill ids are appended here without a repeat check. A bill linked to several
			// targets therefore appears several times in its list and in the array later passed to
			// loadBillLinkDown.
			if (!billIdMap.containsKey(ctBillLk.getsEntityKey())) {
				List<Long> ids = new ArrayList<>(16);
				ids.add(ctBillLk.getSBillId());
				billIdMap.put(ctBillLk.getsEntityKey(),ids);
			} else {
				List<Long> ids = billIdMap.get(ctBillLk.getsEntityKey());
				ids.add(ctBillLk.getSBillId());
				billIdMap.put(ctBillLk.getsEntityKey(),ids);
			}
			// These ids carry no entity key, name or sync model. Tenant and account are the
			// parameters, and both table-id slots come from tableIdMap.
			CtBFRowId sRowId = new CtBFRowId(sTenantCode,sAccountId,tableIdMap.get(ctBillLk.getsEntityKey()),ctBillLk.getSBillId(),tableIdMap.get(ctBillLk.getsEntityKey()),ctBillLk.getSBillId());
			CtBFRowId rowId = new CtBFRowId(sTenantCode,sAccountId,tableIdMap.get(ctBillLk.gettEntityKey()),ctBillLk.getTBillId(),tableIdMap.get(ctBillLk.gettEntityKey()),ctBillLk.getTBillId());
			CtBFRow bfRow = new CtBFRow();
			bfRow.setSId(sRowId);
			bfRow.setId(rowId);
			ctBotpBFRows.add(bfRow);
		}
		if (CollectionUtils.isNotEmpty(ctBotpBFRows)) {
			allRows.addAll(ctBotpBFRows);
		}
		for (Map.Entry<String, List<Long>> entry : billIdMap.entrySet()) {
			String entityKey = entry.getKey();
			List<Long> ids = entry.getValue();
			List<CtBFRow> rows = loadBillLinkDown(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
					entityKey, ids.toArray(new Long[0]), onlyDirtTarget);
			if (CollectionUtils.isNotEmpty(rows)) {
				allRows.addAll(rows);
			}
		}

		// key:tableId  list:billId
		Map<Long, List<Long>> ctBfRowMap = new HashMap<>();
		for (CtBFRow ctBFRow : allRows) {
			if (ctBfRowMap.containsKey(ctBFRow.getId().getMainTableId())) {
				List<Long> idList = ctBfRowMap.get(ctBFRow.getId().getMainTableId());
				idList.add(ctBFRow.getId().getBillId());
				ctBfRowMap.put(ctBFRow.getId().getMainTableId(),idList);
			} else {
				List<Long> idList = new ArrayList<>();
				idList.add(ctBFRow.getId().getBillId());
				ctBfRowMap.put(ctBFRow.getId().getMainTableId(),idList);
			}
			if (ctBfRowMap.containsKey(ctBFRow.getSId().getMainTableId())) {
				List<Long> idList = ctBfRowMap.get(ctBFRow.getSId().getMainTableId());
				idList.add(ctBFRow.getSId().getBillId());
				ctBfRowMap.put(ctBFRow.getSId().getMainTableId(),idList);
			} else {
				List<Long> idList = new ArrayList<>();
				idList.add(ctBFRow.getSId().getBillId());
				ctBfRowMap.put(ctBFRow.getSId().getMainTableId(),idList);
			}
		}
		// 2.生成下游跟踪关系结构
		return this.getLinkTreeBuilder().buildBillLinkDownNodes(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), entityNumber, billIds, allRows);
	}

	/**
	 * 加载源单分录的追踪关系（最深源单分录）
	 */
	@Deprecated
	public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds) {
		// Returns the entries' own rows followed by every ancestor row found by the list overload,
		// in that order.
		if (!StringUtils.isBlank(targetEntityNumber) && targetEntryIds != null && targetEntryIds.length != 0) {
			// 1.根据实体编码查询我的分录
			List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, false);
			// 2.根据我的分录查询所有源单分录
			List<CtBFRowId> srcBFRowIds = new ArrayList<>(16);
			for (CtBFRow row : myEntryBFRows) {
				srcBFRowIds.add(row.getSId());
			}
			List<CtBFRow> srcEntryBFRows = loadSourceRowIds(srcBFRowIds);
			List<CtBFRow> allEntryBFRows = new ArrayList<>();
			allEntryBFRows.addAll(myEntryBFRows);
			allEntryBFRows.addAll(srcEntryBFRows);
			return allEntryBFRows;
		} else {
			return new ArrayList<>(0);
		}
	}

	/**
	 * 加载源单分录的追踪关系（最深源单分录）
	 */
	public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, Long[] targetBillIds, OperateOption option) {
		if (!StringUtils.isBlank(targetEntityNumber) && targetBillIds != null && targetBillIds.length != 0) {
			// onlyDirtLink is forwarded so that readFullUpEntryBFRows itself decides how far up to
			// read, in a single call.
			boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			// 1.根据实体编码查询我的分录并查询所有源单分录
			return getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetBillIds, onlyDirtLink);
		} else {
			return new ArrayList<>(0);
		}
	}

	/**
	 * 加载源单分录的追踪关系（最深源单分录）
	 */
	public List<CtBFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds, OperateOption option) {
		if (!StringUtils.isBlank(targetEntityNumber) && targetEntryIds != null && targetEntryIds.length != 0) {
			// 仅追踪直接下推
			boolean isDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			// The dirt-link path returns just the entries' own rows; the other path gets them
			// together with all ancestors from readFullUpEntryBFRows. The last argument passed to
			// the reader is false on both paths.
			if (isDirtLink) {
				// 1.根据实体编码查询我的分录
				return getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
			} else {
				// 1.根据实体编码查询我的分录并查询所有源单分录
				return getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false);
			}
		} else {
			return new ArrayList<>(0);
		}
	}

	/**
	 * 加载源单分录的追踪关系（最深源单分录）
	 */
	public List<CtBFRow> loadSourceRowIds(List<CtBFRowId> entryRowIds) {
		// 已查询的所有上游分录
		Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(entryRowIds.size());
		// 待查询上游分录的下游分录
		Map<Long, Set<Long>> srcBillIds = new HashMap<>(entryRowIds.size());
		// Walks upward level by level, keyed by main table id → bill ids. allSrcBillIds holds
		// every pair seen and srcBillIds the pairs still to query. A pair is queued only when
		// addToMap on allSrcBillIds returns true, so two start entries of bill (T, 5) cause one
		// query for bill 5. entryRowIds must be non-null because its size sizes the maps.
		for (CtBFRowId entryRowId : entryRowIds) {
			if (getEntryTrackReader().addToMap(allSrcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId())) {
				getEntryTrackReader().addToMap(srcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId());
			}
		}
		List<CtBFRow> allEntryBFRows = new ArrayList<>(entryRowIds.size());
		List<CtBFRow> entryBFRows = new ArrayList<>(entryRowIds.size());
		int count = 0;
		// At most 100 rounds, since count is checked before each increment starting from 0. The
		// walk also stops as soon as a round queues nothing.
		while (srcBillIds.size() > 0 && count < 100) {
			count++;
			// entryBFRows is reused across rounds. Clearing it is harmless because the addAll at
			// the end of the previous round already copied its elements into allEntryBFRows.
			entryBFRows.clear();
			for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
				Long targetMainTableId = entry.getKey();
				Set<Long> targetBillIds = entry.getValue();
				// 在targetFormNumber的billIds的集合下查询上游单据
				entryBFRows.addAll(getEntryTrackReader().readUpEntryBFRows(targetMainTableId, targetBillIds.toArray(new Long[0])));
			}
			// Cleared only after every pending table was queried, then refilled with the
			// not-yet-seen sources of this round's rows.
			srcBillIds.clear();
			for (CtBFRow bfRow : entryBFRows) {
				if (getEntryTrackReader().addToMap(allSrcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId())) {
					getEntryTrackReader().addToMap(srcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId());
				}
			}
			allEntryBFRows.addAll(entryBFRows);
		}
		return allEntryBFRows;
	}

	/**
	 * 加载最深目标分录的追踪关系
	 */
	@Deprecated
	public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds) {
		// Routes to the bill overload when no entry key is given, passing the ids as bill ids.
		// Otherwise it routes to the entry overload after reading the entries' bill ids. Both
		// receive a null option, so neither flag is set.
		if (!StringUtils.isBlank(srcEntityNumber) && srcEntryIds != null && srcEntryIds.length != 0) {
			if (StringUtils.isBlank(srcEntryKey)) {
				return loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
			} else {
				Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
				return loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
			}
		}
		return new ArrayList<>();
	}

	/**
	 * 加载最深目标分录的追踪关系
	 */
	public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, Long[] srcBillIds, OperateOption option) {
		// Resolves the entity's main table id, passing the entity number as both arguments of
		// loadTableDefine. A single call to readFullDownEntryBFRows then returns the downstream
		// rows, with the dirt-link flag forwarded.
		if (!StringUtils.isBlank(srcEntityNumber) && srcBillIds != null && srcBillIds.length != 0) {
			// 1.根据实体编码取值mainTableId
			CtConvertDataService reader = new CtConvertDataService();
			TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
			Long myMainTableId = mainTableDefine.getTableId();
			boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			return getBillTrackReader().readFullDownEntryBFRows(myMainTableId, srcBillIds, onlyDirtLink);
		}
		return new ArrayList<>();
	}

	/**
	 * 加载最深目标分录的追踪关系
	 */
	public List<CtBFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option) {
		if (!StringUtils.isBlank(srcEntityNumber) && srcEntryIds != null && srcEntryIds.length != 0) {
			// 1.根据实体编码取值mainTableId
			CtConvertDataService reader = new CtConvertDataService();
			TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
			Long myMainTableId = mainTableDefine.getTableId();
			// The entry key resolves the entry table. The entry ids are copied into a set, so
			// repeats collapse before the reader receives them.
			TableDefine entryTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
			Long myEntryTableId = entryTableDefine.getTableId();
			// 2.查询所有下游分录
			Set<Long> myEntryIds = new HashSet<>(srcEntryIds.length);
			for (Long entryId : srcEntryIds) {
				myEntryIds.add(entryId);
			}
			boolean onlyDirtLink = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
			boolean searchEntry = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_entry", BOOLEAN_FALSE));
			return getBillTrackReader().readFullDownEntryBFRows(myMainTableId, myEntryTableId, srcBillIds, myEntryIds, onlyDirtLink, searchEntry);
		}
		return new ArrayList<>();
	}

	/**
	 * 加载查询单据的上游单据行
	 *
	 * @param tTenantId 目标租户
	 * @param tAccountId 目标账套ID
	 * @param entityNumber 目标单据实体编码
	 * @param billIds 目标单据ID
	 * @param onlyDirtSource 是否仅查询直接上游
	 *
	 * @return List<CtBFRow> 整单行关系
	 */
	public List<CtBFRow> loadBillLinkUp(String tTenantId, String tAccountId, String entityNumber, Long[] billIds, boolean onlyDirtSource) {
		// A blank entity or no ids gives an empty list. Both reads return a Set that is copied
		// into a new list, so rows equal under CtBFRow equality appear once, in the set's
		// iteration order.
		if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
			return new ArrayList<>(0);
		}
		if (onlyDirtSource) {
			return new ArrayList<>(getEntryTrackReader().readUpBillBFRows(tTenantId, tAccountId, entityNumber, billIds));
		} else {
			return new ArrayList<>(getEntryTrackReader().readFullUpBillBFRows(tTenantId, tAccountId, entityNumber, billIds));
		}
	}

	/**
	 * 加载查询单据分录的下游单据行
	 * @param sTenantCode 源单租户
	 * @param sAccountId  源单账套ID
	 * @param entityNumber 源单实体标识
	 * @param billIds 源单单据ID
	 */
	public List<CtBFRow> loadBillLinkDown(String sTenantCode, String sAccountId, String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
		if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
			return new ArrayList<>(0);
		}
		// The bill reader works by main table id, so the entity number is resolved first.
		// onlyDirtTarget chooses between readDownBillBFRows and readFullDownBillBFRows, and tenant
		// and account pass through unchanged.
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
		Long mainTableId = mainTableDefine.getTableId();
		if (onlyDirtTarget) {
			return getBillTrackReader().readDownBillBFRows(sTenantCode, sAccountId, mainTableId, billIds);
		} else {
			return getBillTrackReader().readFullDownBillBFRows(sTenantCode, sAccountId, mainTableId, billIds);
		}
	}

	/**
	 * 查询所有关联单据
	 */
	public Map<String, HashSet<Long>> findLinkBills(String entityNumber, Long[] billIds) {
		// Upstream bills are inserted first and downstream bills second into a LinkedHashMap. If
		// an entity number appears in both, putAll replaces its set with the downstream set while
		// the key keeps its earlier position.
		if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
			return new HashMap<>();
		}
		Map<String, HashSet<Long>> sourceBills = this.findSourceBills(entityNumber, billIds);
		Map<String, HashSet<Long>> targetBills = this.findTargetBills(entityNumber, billIds);
		// 顺序排序，上游单据在前，目标单据在后
		Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
		linkBills.putAll(sourceBills);
		linkBills.putAll(targetBills);
		return linkBills;
	}

	/**
	 * 查询所有上游单据
	 */
	public Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
			return new HashMap<>();
		}
		// Walks upward level by level by main table id, at most 100 rounds, reading upward bill
		// rows with empty tenant and account strings. The starting bills are queued but never
		// recorded in allLinkBills, so they reach the result only if an upward row leads back to
		// them.
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
		Long myMainTableId = mainTableDefine.getTableId();
		HashSet<Long> myBillIds = new HashSet<>();
		for (Long billId : billIds) {
			myBillIds.add(billId);
		}
		if (myBillIds.size() == 0) {
			return new LinkedHashMap<>();
		}
		// 已查询的所有上游单据；待查询上游单据的单据
		Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
		Map<Long, Set<Long>> srcBillIds = new HashMap<>();
		srcBillIds.put(myMainTableId, myBillIds);
		int count = 0;
		Set<CtBFRow> allBillLinkRows = new HashSet<>();
		while (srcBillIds.size() > 0 && count < 100) {
			count++;
			// The row set is reused and cleared at the start of each round. A row's source pair is
			// queued for the next round only when addToMap reports it new to allLinkBills.
			allBillLinkRows.clear();
			for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
				Long targetMainTableId = entry.getKey();
				Long[] targetBillIds = entry.getValue().toArray(new Long[0]);
				// 在targetFormNumber的billIds的集合下查询上游单据
				Set<CtBFRow> billLinkRows = getEntryTrackReader().readUpBillBFRows("", "", targetMainTableId, targetBillIds);
				allBillLinkRows.addAll(billLinkRows);
			}
			srcBillIds.clear();
			for (CtBFRow billLinkRow : allBillLinkRows) {
				Long sMainTableId = billLinkRow.getSId().getMainTableId();
				Long sBillId = billLinkRow.getSId().getBillId();
				// 查询所有非重复的数据
				if (getEntryTrackReader().addToMap(allLinkBills, sMainTableId, sBillId)) {
					getEntryTrackReader().addToMap(srcBillIds, sMainTableId, sBillId);
				}
			}
		}
		// 将Map的key由mainTableId转换为entityNumber并写入LinkedHashMap保证顺序
		Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
		// Table ids for which loadTableDefine returns null are dropped from the result; the rest
		// are keyed by entity number in discovery order.
		for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
			Long sMainTableId = item.getKey();
			TableDefine tableDefine = reader.loadTableDefine(sMainTableId);
			if (tableDefine != null) {
				HashSet<Long> sBillIds = new HashSet<>(item.getValue());
				linkBills.put(tableDefine.getEntityNumber(), sBillIds);
			}
		}
		return linkBills;
	}

	/**
	 * 查询所有目标单据
	 */
	public Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
			return new HashMap<>();
		}
		// Downward mirror of findSourceBills. It calls readDownBillBFRowIds per pending table,
		// records and queues pairs by getTableId and getBillId through addToMap, and runs at most
		// 100 rounds. Table ids are then mapped back to entity numbers.
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
		Long myMainTableId = mainTableDefine.getTableId();
		Set<Long> myBillIds = new HashSet<>(16);
		for (Long billId : billIds) {
			myBillIds.add(billId);
		}
		if (myBillIds.size() == 0) {
			return new LinkedHashMap<>();
		}
		// 已查询的所有下游单据；待查询下游单据的单据
		Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		tgtBillIds.put(myMainTableId, myBillIds);
		int count = 0;
		while (tgtBillIds.size() > 0 && count < 100) {
			count++;
			// A new list per round collects the row ids of all pending tables before the pending
			// map is cleared and refilled.
			List<CtBFRowId> allBillRowIds = new ArrayList<>();
			for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
				Long sMainTableId = entry.getKey();
				Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
				List<CtBFRowId> billRowIds = getBillTrackReader().readDownBillBFRowIds(sMainTableId, sBillIds);
				allBillRowIds.addAll(billRowIds);
			}
			tgtBillIds.clear();
			for (CtBFRowId billRowId : allBillRowIds) {
				if (getEntryTrackReader().addToMap(allLinkBills, billRowId.getTableId(), billRowId.getBillId())) {
					getEntryTrackReader().addToMap(tgtBillIds, billRowId.getTableId(), billRowId.getBillId());
				}
			}
		}
		// 将Map的key由mainTableId转换为entityNumber并写入LinkedHashMap保证顺序
		Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
		for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
			Long mainTableId = item.getKey();
			TableDefine tableDefine = reader.loadTableDefine(mainTableId);
			if (tableDefine != null) {
				// readExistsBillIds filters each entity's ids. For {7, 8} with only 8 existing the
				// entry is [8]; if none exist, the entity number is left out.
				HashSet<Long> existBillIds = getEntryTrackReader().readExistsBillIds(tableDefine.getEntityNumber(), item.getValue().toArray(new Long[0]));
				if (!existBillIds.isEmpty()) {
					// 仅保留仍存在的单据
					linkBills.put(tableDefine.getEntityNumber(), existBillIds);
				}
			}
		}
		return linkBills;
	}

	/**
	 * 查询所有目标单据[直接下游单据]
	 */
	public Map<Long, List<CtBFRow>> findDirtTargetBills(String srcEntityNumber, Long[] srcBillIds) {
		// Collects, for each requested bill, the upstream bill rows of its immediate downstream
		// bills that point back to it. Downstream row ids are grouped by target main table, each
		// group's upward rows are read, and only rows whose source is one of the requested bills
		// in this entity's main table are kept, keyed by source bill id. srcBillIds must be
		// non-null; bills with no such rows have no key.
		Map<Long, List<CtBFRow>> result = new HashMap<>(srcBillIds.length);
		Set<Long> myBillIds = new HashSet<>(10);
		for (Long billId : srcBillIds) {
			myBillIds.add(billId);
		}
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
		Long myMainTableId = mainTableDefine.getTableId();
		List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, srcBillIds);
		if (targetBillRowIds.isEmpty()) return result;
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		for (CtBFRowId rowId : targetBillRowIds) {
			Long tMainTableId = rowId.getMainTableId();
			Long tBillId = rowId.getBillId();
			getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
		}
		for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
			Long tMainTableId = entry.getKey();
			Long[] tBillIds = entry.getValue().toArray(new Long[0]);
			Set<CtBFRow> linkRows = getEntryTrackReader().readUpBillBFRows("", "", tMainTableId, tBillIds);
			for (CtBFRow linkRow : linkRows) {
				Long srcBillId = linkRow.getSId().getBillId();
				// Long.compare compares the boxed main table ids by value rather than by
				// reference. Example: requested {1, 2} and upstream rows of target 10 with sources
				// (this table, 1) and (other, 5) give {1 → [row]}.
				if (Long.compare(myMainTableId, linkRow.getSId().getMainTableId()) == 0 && myBillIds.contains(srcBillId)) {
					if (!result.containsKey(srcBillId)) {
						result.put(srcBillId, new ArrayList<>());
					}
					result.get(srcBillId).add(linkRow);
				}
			}
		}
		return result;
	}

	/**
	 * 查询所有源单单据[直接上游单据]
	 */
	public Map<Long, List<CtBFRow>> findDirtSourceBills(String targetEntityNumber, Long[] targetBillIds) {
		// Groups the bills' own entry link rows by target bill id. computeIfAbsent creates each
		// list on first use, so a bill without rows has no key.
		if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
			return new HashMap<>(0);
		}
		List<CtBFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);
		Map<Long, List<CtBFRow>> result = new HashMap<>(targetBillIds.length);
		for (CtBFRow myRow : myEntryBFRows) {
			List<CtBFRow> bfRows = result.computeIfAbsent(myRow.getId().getBillId(), s -> new ArrayList<>());
			bfRows.add(myRow);
		}
		return result;
	}

	/**
	 * Returns false when the bill has no downstream row ids. Otherwise it groups the targets by
	 * main table and returns true on the first table whose bills have at least one upstream bill
	 * row, from any source, not only this bill.
	 */
	public boolean isPush(String srcEntityNumber, Long srcBillId) {
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
		Long myMainTableId = mainTableDefine.getTableId();
		List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[]{srcBillId});
		if (targetBillRowIds.isEmpty()) return false;
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		for (CtBFRowId rowId : targetBillRowIds) {
			getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
		}
		for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
			Long targetMainTableId = entry.getKey();
			Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
			Set<CtBFRow> bfRows = getEntryTrackReader().readUpBillBFRows("", "", targetMainTableId, targetBillIds);
			if (!bfRows.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With an entry key, the entry's bill is read first and the four-argument overload runs with
	 * it. If readBillIds returns several ids, only the first from the set's iterator is used, and
	 * an empty set gives false. Without an entry key the id is treated as a bill id.
	 */
	@Deprecated
	public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcEntryId) {
		boolean isEntry = StringUtils.isNotBlank(srcEntryKey);
		if (isEntry) {
			HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, new Long[]{srcEntryId});
			if (myBillIds.isEmpty()) return false;
			return isPush(srcEntityNumber, srcEntryKey, myBillIds.iterator().next(), srcEntryId);
		} else {
			return isPush(srcEntityNumber, srcEntryId);
		}
	}

	/**
	 * Same first step as the bill version: no downstream rows gives false. Then, for each target
	 * main table, the entry table id and srcEntryId go to isExistsEntryTracker with true as the
	 * third argument, returning true on the first table that reports a tracker.
	 */
	public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcBillId, Long srcEntryId) {
		CtConvertDataService reader = new CtConvertDataService();
		TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
		Long myMainTableId = mainTableDefine.getTableId();
		List<CtBFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[]{srcBillId});
		if (targetBillRowIds.isEmpty()) return false;
		TableDefine tableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
		Long myEntryTableId = tableDefine.getTableId();
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		for (CtBFRowId rowId : targetBillRowIds) {
			getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
		}
		for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
			Long targetMainTableId = entry.getKey();
			Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
			boolean existEntryTracker = getEntryTrackReader().isExistsEntryTracker(myEntryTableId, srcEntryId, true, targetMainTableId, targetBillIds);
			if (existEntryTracker) {
				return true;
			}
		}
		return false;
	}

}
