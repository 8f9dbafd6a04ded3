/*
 * Tests the cycle-clearing methods of CtClearCircleDataService on small hand-built node graphs.
 * Every id uses tenant t1, account a1, main table 100 and entry table 101. Trees are rendered as
 * entryId(children), with children sorted, so a cut shows as a missing child. The first test cuts
 * a two-node loop where it returns to an ancestor. The second shows that a cut depends only on the
 * current path, not on rows visited elsewhere. The map variants keep the caller's keys, and the
 * list variants keep the input order.
 */
package kd.bos.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

import org.junit.jupiter.api.Test;

class CtClearCircleDataServiceTest {

    private static CtBFRowId id(long n) {
        // Bill id and entry id are both n, so rendering by entry id prints n.
        return new CtBFRowId("t1", "a1", 100L, n, 101L, n);
    }

    private static CtBFRowLinkUpNode up(long n, CtBFRowLinkUpNode... sources) {
        CtBFRowLinkUpNode node = new CtBFRowLinkUpNode(id(n));
        // Children are stored under their own row id, the same key the tests use when they close
        // loops by hand.
        Arrays.stream(sources).forEach(s -> node.getSNodes().put(s.getRowId(), s));
        return node;
    }

    private static CtBFRowLinkDownNode down(long n, CtBFRowLinkDownNode... targets) {
        CtBFRowLinkDownNode node = new CtBFRowLinkDownNode(id(n));
        Arrays.stream(targets).forEach(t -> node.getTNodes().put(t.getRowId(), t));
        return node;
    }

    // Renders a tree as entryId(children sorted).
    private static String ru(CtBFRowLinkUpNode n) {
        // A leaf renders as "n()", because joining with a prefix and suffix adds the brackets even
        // when there are no children.
        return n.getRowId().getEntryId() + n.getSNodes().values().stream()
                .map(CtClearCircleDataServiceTest::ru).sorted().collect(Collectors.joining(",", "(", ")"));
    }

    private static String rd(CtBFRowLinkDownNode n) {
        return n.getRowId().getEntryId() + n.getTNodes().values().stream()
                .map(CtClearCircleDataServiceTest::rd).sorted().collect(Collectors.joining(",", "(", ")"));
    }

    @Test
    void cutsTheLinkBackToAnAncestorUpAndDown() {
        CtBFRowLinkUpNode a = up(1);
        CtBFRowLinkUpNode b = up(2, a);
        // Closes the loop 1 -> 2 -> 1.
        a.getSNodes().put(id(2), b);
        // From root 1 the result keeps 2 but drops 2's link back to 1.
        assertEquals("1(2())", ru(CtClearCircleDataService.doClearCircleDataForUp(Collections.singletonMap(7L, a)).get(7L)));
        // Each list element is cut from its own start: from 2, the path 2 -> 1 loses 1's link back
        // to 2.
        assertEquals(Arrays.asList("1(2())", "2(1())"), CtClearCircleDataService.doClearCircleDataForEntryUp(Arrays.asList(a, b))
                .stream().map(CtClearCircleDataServiceTest::ru).collect(Collectors.toList()));

        CtBFRowLinkDownNode c = down(1);
        CtBFRowLinkDownNode d = down(2, c);
        c.getTNodes().put(id(2), d);
        assertEquals("1(2())", rd(CtClearCircleDataService.doClearCircleDataForDown(Collections.singletonMap(7L, c)).get(7L)));
        assertEquals(Arrays.asList("1(2())", "2(1())"), CtClearCircleDataService.doClearCircleDataForEntryDown(Arrays.asList(c, d))
                .stream().map(CtClearCircleDataServiceTest::rd).collect(Collectors.toList()));
    }

    // Only the current path counts: siblings 2 and 3 both keep shared row 4, and a second root
    // is not cut by what the first root visited.
    @Test
    void siblingsKeepSharedRowsAndEachRootHasItsOwnPath() {
        CtBFRowLinkUpNode a = up(1);
        CtBFRowLinkUpNode d = up(4, a);
        // Takes the children of a throwaway node 0, so node 1 gets sources 2 and 3. Both of those
        // have source 4, and 4 has source 1.
        a.getSNodes().putAll(up(0, up(2, d), up(3, d)).getSNodes());
        Map<Long, CtBFRowLinkUpNode> roots = new HashMap<>();
        roots.put(1L, a);
        roots.put(4L, d);
        Map<Long, CtBFRowLinkUpNode> ups = CtClearCircleDataService.doClearCircleDataForUp(roots);
        // Both 2 and 3 keep 4, since 4 is not on either one's path from 1; only 4's link back to 1
        // is cut.
        assertEquals("1(2(4()),3(4()))", ru(ups.get(1L)));
        // From root 4 the link from 2 and 3 back to 4 is cut, and root 1's walk has no effect on
        // this result.
        assertEquals("4(1(2(),3()))", ru(ups.get(4L)));

        CtBFRowLinkDownNode e = down(1);
        CtBFRowLinkDownNode h = down(4, e);
        e.getTNodes().putAll(down(0, down(2, h), down(3, h)).getTNodes());
        assertEquals(Arrays.asList("1(2(4()),3(4()))", "4(1(2(),3()))"), CtClearCircleDataService.doClearCircleDataForEntryDown(
                Arrays.asList(e, h)).stream().map(CtClearCircleDataServiceTest::rd).collect(Collectors.toList()));
    }
}
