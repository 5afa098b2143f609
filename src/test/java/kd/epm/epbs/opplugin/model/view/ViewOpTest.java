/*
 * Checks what saving a view or period view builds in the member tree tables, and what deleting a
 * view removes or refuses. Every test starts from Fixture.reset. The tree helper flattens a view's
 * rows into a sorted "number<parent," string, so one equality compares a whole tree's shape. The
 * dates helper reads a period member's range and checks it against the base member it refers to.
 * All period views span an April-to-March year, 2024-04-01 to 2025-03-31, with half years and
 * quarters switched on or off.
 */
package kd.epm.epbs.opplugin.model.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** View and period view save (root and preset members) and view delete. */
class ViewOpTest {

    private static final String TREE = "epbs_membertree";
    /**
     * Period views keep their members in a tree table separate from that of ordinary views.
     */
    private static final String PTREE = "epbs_periodmembertree";
    private static final String VIEW = "epbs_struct_view";

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /** The view's tree as "number<parent number", sorted; the root has an empty parent. */
    private static String tree(String entity, long viewId) {
        // TreeMap sorts by number, so the string does not depend on query order; a repeated number
        // would keep only one entry.
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number,parent.number",
                new QFilter("view", "=", viewId).toArray())) {
            rows.put(row.getString("number"), row.getString("parent.number"));
        }
        StringBuilder sb = new StringBuilder();
        // Each entry ends with a comma, the last one included, so a view without rows gives "".
        rows.forEach((number, parent) -> sb.append(number).append('<').append(parent).append(','));
        return sb.toString();
    }

    private static long viewId(long dimTypeId, String dimension, String shortNumber, String view) {
        // Each call creates a new dimension of the given type and a view of it, and returns only
        // the view id.
        return Fixture.view(Fixture.dimension(dimTypeId, dimension, shortNumber), view).getLong("id");
    }

    private static DynamicObject newPeriodView(String number, boolean half, boolean quarter) {
        // The view is built but not saved, so one test can save several in a single operation.
        DynamicObject view = Fixture.obj("epbs_periodview", number, number);
        // The dimension's number and short number come from the view number; "FY" gives "PeriodFY"
        // and "PDFY", so each period view gets its own dimension.
        view.set("dimension", Fixture.dimension(Fixture.PERIOD, "Period" + number, "PD" + number));
        view.set("isdefault", true);
        view.set("periodtype", "4");
        view.set("iscrehalf", half);
        view.set("iscrequarter", quarter);
        view.set("startyear", 2024);
        view.set("startmonth", 4);
        view.set("startday", 1);
        view.set("endyear", 2025);
        view.set("endmonth", 3);
        view.set("endday", 31);
        return view;
    }

    private static DynamicObject periodView(String number, boolean half, boolean quarter) {
        DynamicObject view = newPeriodView(number, half, quarter);
        OperationResult result = Fixture.run("save", "epbs_periodview", view);
        assertTrue(result.isSuccess(), Fixture.messages(result));
        return view;
    }

    private static String dates(long viewId, String number) {
        // Reads the tree row's own dates together with its base member's start year and end day,
        // through the member reference.
        DynamicObject row = QueryServiceHelper.queryOne(PTREE, "startyear,startmonth,startday,endyear,endmonth,endday,"
                        + "member.startyear,member.endday",
                new QFilter("view", "=", viewId).and("number", "=", number).toArray());
        // The tree row and its base member must agree; only the start year and end day are
        // compared.
        assertEquals(row.getInt("startyear"), row.getInt("member.startyear"));
        assertEquals(row.getInt("endday"), row.getInt("member.endday"));
        // For example, 2024, 4, 1 and 2024, 4, 30 format as "2024-04-01..2024-04-30".
        return String.format("%d-%02d-%02d..%d-%02d-%02d", row.getInt("startyear"), row.getInt("startmonth"),
                row.getInt("startday"), row.getInt("endyear"), row.getInt("endmonth"), row.getInt("endday"));
    }

    private static String refused(OperationResult result) {
        // Failure is asserted here, so callers only need to check the message text.
        assertFalse(result.isSuccess());
        return Fixture.messages(result);
    }

    @Test
    void saveCreatesRootAndPresetMembers() {
        long version = viewId(Fixture.VERSION, "Version", "V", "VV");
        // Version dimension with short number V gives root VV and a preset VNone under it.
        assertEquals("VNone<VV,VV<,", tree(TREE, version));
        DynamicObject root = QueryServiceHelper.queryOne(TREE, "level,name,sourcetype,member.sourcetype",
                new QFilter("view", "=", version).and("number", "=", "VV").toArray());
        // The root sits at level 1.
        assertEquals(1, root.getInt("level"));
        assertEquals("Version name", root.getString("name"));
        assertEquals("1", root.getString("member.sourcetype"));
        assertEquals("PNone<PV,PV<,", tree(TREE, viewId(Fixture.CUSTOM, "Product", "P", "PV")));
        // A currency view gets two preset children, CNY and DC.
        assertEquals("CNY<CV,CV<,DC<CV,", tree(TREE, viewId(Fixture.CURRENCY, "Currency", "C", "CV")));
        long dataTypeDim = Fixture.dimension(Fixture.DATA_TYPE, "DataType", "D");
        long dataType = Fixture.view(dataTypeDim, "DV").getLong("id");
        // Data type view: Actual and Budget sit under the root, DataEntry and BgControl under
        // Actual, and Execute and Occupation under BgControl.
        assertEquals("Actual<DV,BgControl<Actual,Budget<DV,DV<,DataEntry<Actual,Execute<BgControl,Occupation<BgControl,",
                tree(TREE, dataType));
        // A second view of the dimension gets the same tree of references to the first view's members.
        DynamicObject second = Fixture.obj(VIEW, "DV2", "DV2");
        second.set("dimension", dataTypeDim);
        OperationResult result = Fixture.run("save", VIEW, second);
        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertEquals("Actual<DV2,BgControl<Actual,Budget<DV2,DV2<,DataEntry<Actual,Execute<BgControl,Occupation<BgControl,",
                tree(TREE, second.getLong("id")));
        // The second view has seven rows, and six of them carry reftype "1".
        assertEquals(6, QueryServiceHelper.query(TREE, "id", new QFilter("view", "=", second.getLong("id"))
                .and("reftype", "=", "1").toArray()).size());

        DynamicObject group = Fixture.obj(VIEW, "G", "G");
        group.set("dimension", Fixture.dimension(Fixture.CUSTOM, "Other", "O"));
        group.set("isgroup", true);
        assertTrue(Fixture.run("save", VIEW, group).isSuccess());
        // A view saved as a group gets no member rows, so its tree string is empty.
        assertEquals("", tree(TREE, group.getLong("id")));
    }

    @Test
    void viewsOfTwoDimensionsWithOneNumberKeepTheirOwnBaseMembers() {
        // Both views are numbered "Base"; each root's base member must point back to its own
        // dimension rather than to one member shared by number.
        long aa = Fixture.dimension(Fixture.CUSTOM, "AA", "AA");
        long bb = Fixture.dimension(Fixture.CUSTOM, "BB", "BB");
        long aaView = Fixture.view(aa, "Base").getLong("id");
        long bbView = Fixture.view(bb, "Base").getLong("id");
        assertEquals(aa, BusinessDataServiceHelper.loadSingle(Fixture.root(TREE, aaView), TREE).getLong("member.dimension"));
        assertEquals(bb, BusinessDataServiceHelper.loadSingle(Fixture.root(TREE, bbView), TREE).getLong("member.dimension"));
    }

    @Test
    void saveRefusesDuplicateNumberInDimension() {
        long dim = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        Fixture.view(dim, "V1");
        DynamicObject again = Fixture.obj(VIEW, "V1", "again");
        again.set("dimension", dim);
        assertTrue(refused(Fixture.run("save", VIEW, again)).contains("维度已存在编码为V1的视图"));
        // Only V1 exists; the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query(VIEW, "id", null).size());
    }

    @Test
    void periodViewSaveCreatesHalfYearsQuartersAndMonths() {
        long view = periodView("FY", true, true).getLong("id");
        StringBuilder expected = new StringBuilder("FY<,HY1<FY,HY2<FY,");
        for (int m = 1; m <= 12; m++) {
            // Month m goes under quarter (m + 2) / 3 by integer division: M01 to M03 give Q1, M04
            // gives 6/3 = 2, and M12 gives 14/3 = 4.
            expected.append(String.format("M%02d<Q%d,", m, (m + 2) / 3));
        }
        // Keys sort as strings, so FY and the half years come before the months, and the quarters
        // come after M12.
        expected.append("Q1<HY1,Q2<HY1,Q3<HY2,Q4<HY2,");
        assertEquals(expected.toString(), tree(PTREE, view));
        // M01 is the first month of the year, which starts in month 4, so it is April 2024.
        assertEquals("2024-04-01..2024-04-30", dates(view, "M01"));
        // M11 is February 2025, which ends on the 28th.
        assertEquals("2025-02-01..2025-02-28", dates(view, "M11"));
        // Q4 covers M10 to M12, January to March 2025.
        assertEquals("2025-01-01..2025-03-31", dates(view, "Q4"));
        // HY2 holds Q3 and Q4, October 2024 to March 2025.
        assertEquals("2024-10-01..2025-03-31", dates(view, "HY2"));
    }

    @Test
    void periodViewWithoutHalfYearsOrQuarters() {
        StringBuilder quarters = new StringBuilder();
        StringBuilder months = new StringBuilder();
        for (int m = 1; m <= 12; m++) {
            quarters.append(String.format("M%02d<Q%d,", m, (m + 2) / 3));
            months.append(String.format("M%02d<NN,", m));
        }
        // Without half years, the quarters hang directly off the root NH.
        quarters.append("NH<,Q1<NH,Q2<NH,Q3<NH,Q4<NH,");
        assertEquals(quarters.toString(), tree(PTREE, periodView("NH", false, true).getLong("id")));
        long neither = periodView("NN", false, false).getLong("id");
        // Without either, all twelve months sit directly under the root NN.
        assertEquals(months + "NN<,", tree(PTREE, neither));
        // M04 is three months after April, so July 2024.
        assertEquals("2024-07-01..2024-07-31", dates(neither, "M04"));
    }

    @Test
    void periodViewsSavedTogetherEachGetTheirTree() {
        // FY is saved once already and then saved again with B and C; each view must hold exactly
        // 13 rows, the root plus twelve months, so resaving FY must not add a second set.
        DynamicObject saved = periodView("FY", false, false);
        DynamicObject b = newPeriodView("B", false, false);
        DynamicObject c = newPeriodView("C", false, false);
        OperationResult result = Fixture.run("save", "epbs_periodview", saved, b, c);
        assertTrue(result.isSuccess(), Fixture.messages(result));
        for (DynamicObject view : new DynamicObject[]{saved, b, c}) {
            assertEquals(13, QueryServiceHelper.query(PTREE, "id", new QFilter("view", "=", view.getLong("id")).toArray()).size(),
                    view.getString("number"));
        }
    }

    @Test
    void deleteRemovesViewAndItsMembers() {
        long dim = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        DynamicObject v1 = Fixture.view(dim, "V1");
        DynamicObject v2 = Fixture.view(dim, "V2");
        DynamicObject x = Fixture.member(TREE, v2, Fixture.root(TREE, v2.getLong("id")), "X");
        assertTrue(Fixture.run("save", TREE, x).isSuccess());
        // Base member id of V1's preset PNone, used to check that deleting V2 leaves it in place.
        long noneBase = QueryServiceHelper.queryOne(TREE, "member", new QFilter("number", "=", "PNone")
                .and("view", "=", v1.getLong("id")).toArray()).getLong("member");

        OperationResult result = Fixture.run("delete", VIEW, v2.getLong("id"));
        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertEquals("", tree(TREE, v2.getLong("id")));
        assertNull(BusinessDataServiceHelper.loadSingle(v2.getLong("id"), VIEW));
        // X's base member is deleted together with V2's tree.
        assertNull(BusinessDataServiceHelper.loadSingle(x.getLong("member_id"), "epbs_member"));
        assertEquals("PNone<V1,V1<,", tree(TREE, v1.getLong("id")));
        assertNotNull(BusinessDataServiceHelper.loadSingle(noneBase, "epbs_member"));
        // Only two base members remain in all.
        assertEquals(2, QueryServiceHelper.query("epbs_member", "id", null).size());
    }

    @Test
    void deleteKeepsLastViewAndLastGroupAndGroupWithViews() {
        long dim = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        long only = Fixture.view(dim, "V1").getLong("id");
        // A dimension's only view cannot be deleted.
        assertTrue(refused(Fixture.run("delete", VIEW, only)).contains("不允许删除唯一视图。"));

        DynamicObject g1 = Fixture.obj(VIEW, "G1", "G1");
        g1.set("dimension", dim);
        g1.set("isgroup", true);
        assertTrue(Fixture.run("save", VIEW, g1).isSuccess());
        // G1 is the dimension's only group, so its delete is refused even though it holds no view.
        assertTrue(refused(Fixture.run("delete", VIEW, g1.getLong("id"))).contains("不允许删除唯一视图组"));

        DynamicObject g2 = Fixture.obj(VIEW, "G2", "G2");
        g2.set("dimension", dim);
        g2.set("isgroup", true);
        assertTrue(Fixture.run("save", VIEW, g2).isSuccess());
        DynamicObject inGroup = Fixture.obj(VIEW, "V2", "V2");
        inGroup.set("dimension", dim);
        inGroup.set("parent", g1.getLong("id"));
        // Setting parent to G1 places V2 in G1.
        assertTrue(Fixture.run("save", VIEW, inGroup).isSuccess());
        // With a second group present, G1 is now refused because it holds V2.
        assertTrue(refused(Fixture.run("delete", VIEW, g1.getLong("id"))).contains("视图组下存在视图"));
        // V1, G1, G2 and V2 all survive the refusals.
        assertEquals(4, QueryServiceHelper.query(VIEW, "id", null).size());
        // G2 is not the last group and holds no view, so it may be deleted.
        assertTrue(Fixture.run("delete", VIEW, g2.getLong("id")).isSuccess());
    }
}
