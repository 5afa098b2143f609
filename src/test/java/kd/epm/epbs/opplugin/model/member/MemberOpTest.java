/*
 * Each test builds a custom dimension Product with view PV and that view's root tree row. Members
 * are added by saving epbs_membertree rows built through Fixture.member, so hierarchy fields,
 * dseq, enable state and base epbs_member rows all come from the operations under test. The
 * helpers ok and refused turn results into assertions; refused also checks the exact error count,
 * so a batch is shown to report each bad member once. Rows are read by id through row or by number
 * through id. PNone is a tree row present after setup that the tests treat as preset.
 */
package kd.epm.epbs.opplugin.model.member;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import olapserver.OlapServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Member tree operations: add-new check, save, period save, delete, enable/disable, move. */
class MemberOpTest {

    private static final String TREE = "epbs_membertree";
    private static final String PTREE = "epbs_periodmembertree";

    /**
     * Set afresh in setUp for each test. root holds the id of the view's root tree row.
     */
    private long dim;
    private DynamicObject view;
    private long root;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        dim = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        view = Fixture.view(dim, "PV");
        root = Fixture.root(TREE, view.getLong("id"));
    }

    /**
     * Saves a new member under parentId, asserts the save succeeded, and returns the id the save
     * put on the object.
     */
    private long add(long parentId, String number) {
        DynamicObject member = Fixture.member(TREE, view, parentId, number);
        ok(Fixture.run("save", TREE, member));
        return member.getLong("id");
    }

    private static void ok(OperationResult result) {
        assertTrue(result.isSuccess(), Fixture.messages(result));
    }

    /**
     * errors is matched against all error infos, and each text only has to appear somewhere in the
     * joined messages, so there may be fewer texts than errors.
     */
    private static void refused(OperationResult result, int errors, String... texts) {
        String messages = Fixture.messages(result);
        assertFalse(result.isSuccess());
        assertEquals(errors, result.getAllErrorInfo().size(), messages);
        for (String text : texts) {
            assertTrue(messages.contains(text), text + " not in " + messages);
        }
    }

    private static DynamicObject row(long id) {
        return BusinessDataServiceHelper.loadSingle(id, TREE);
    }

    /**
     * Looks up a number across the whole tree table. For a number with no row, queryOne returns
     * null and this call throws.
     */
    private long id(String number) {
        return QueryServiceHelper.queryOne(TREE, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    private static String enable(long id) {
        return row(id).getString("enable");
    }

    /**
     * Reads the dseq value that saves assign and moves swap.
     */
    private static int dseq(long id) {
        return row(id).getInt("dseq");
    }

    /** A stored reference member (reftype "1") under the root. */
    private long refMember() {
        DynamicObject ref = Fixture.member(TREE, view, root, "Ref");
        ref.set("reftype", "1");
        ok(Fixture.run("save", TREE, ref));
        return ref.getLong("id");
    }

    @Test
    void addNewAllowsRootAndPlainParent() {
        long a = add(root, "A");
        // Both the root and a plain enabled member are accepted as addnew parents in the same
        // batch.
        ok(Fixture.run("addnew", TREE, root, a));
    }

    @Test
    void addNewRefusesPresetDisabledAndReferenceParents() {
        long off = add(root, "Off");
        ok(Fixture.run("disable", TREE, off));
        long ref = refMember();
        // PNone, the disabled Off and the reference member give one error each, three in all.
        refused(Fixture.run("addnew", TREE, id("PNone"), off, ref), 3, "为预置成员", "已禁用", "为引用成员");
    }

    @Test
    void saveSetsHierarchyAndCreatesBaseMember() {
        // The model's data source points at an OLAP server, which receives the dimension's members.
        DynamicObject source = Fixture.obj("epbs_datasource", "DS", "DS");
        source.set("dataconnect", "olap://members");
        source.set("username", "olap");
        // The source stores the password AES-encrypted, while the OLAP server is started with the
        // plain password it must match.
        source.set("password", EncrypterFactory.getAesEncrypter().encrypt("secret"));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Fixture.modelId, "epbs_model");
        model.set("datasource", Fixture.save(source));
        Fixture.save(model);
        OlapServer.start("olap://members", "olap", "secret");
        DynamicObject a = Fixture.member(TREE, view, root, "A");
        DynamicObject b = Fixture.member(TREE, view, root, "B");
        ok(Fixture.run("save", TREE, a, b));
        long aId = a.getLong("id");
        DynamicObject stored = row(aId);
        // Level 2 and long number PV!A follow from the root at level 1, whose number PV heads the
        // path, with parts joined by !.
        assertEquals(2, stored.getInt("level"));
        assertEquals("PV!A", stored.getString("longnumber"));
        // A comes right after PNone in dseq, and B, saved in the same batch, right after A, so one
        // batch numbers its members in order.
        assertEquals(dseq(id("PNone")) + 1, stored.getInt("dseq"));
        assertEquals(stored.getInt("dseq") + 1, dseq(b.getLong("id")));
        assertEquals("1", stored.getString("enable"));
        DynamicObject base = BusinessDataServiceHelper.loadSingle(stored.getLong("member"), "epbs_member");
        assertEquals("A", base.getString("number"));
        assertEquals(dim, base.getLong("dimension"));
        // The OLAP dimension carries the dimension's name Product and receives the view root PV
        // and both new members.
        assertTrue(OlapServer.connect("olap://members", "olap", "secret").getMembers("Product").containsAll(Arrays.asList("PV", "A", "B")));

        long a1 = add(aId, "A1");
        assertEquals(3, row(a1).getInt("level"));
        assertEquals("PV!A!A1", row(a1).getString("longnumber"));
        // Adding A1 under A turns A from a leaf into a non-leaf.
        assertEquals(Boolean.FALSE, row(aId).get("isleaf"));

        // Editing keeps the row's place and updates the same base member.
        DynamicObject edit = row(aId);
        edit.set("name", new LocaleString("renamed"));
        ok(Fixture.run("save", TREE, edit));
        assertEquals("renamed", BusinessDataServiceHelper.loadSingle(stored.getLong("member"), "epbs_member").getString("name"));
        assertEquals(stored.getInt("dseq"), dseq(aId));
        // Equal row counts, one base member per tree row, show the edit reused A's base member
        // instead of making a second one.
        assertEquals(QueryServiceHelper.query(TREE, "id", null).size(), QueryServiceHelper.query("epbs_member", "id", null).size());
    }

    @Test
    void saveRefusesBadReservedAndDuplicateNumbersAndPresetParent() {
        add(root, "ABC");
        DynamicObject reservedShow = Fixture.member(TREE, view, root, "X1");
        reservedShow.set("shownumber", "Q1");
        OperationResult result = Fixture.run("save", TREE,
                Fixture.member(TREE, view, root, "_a"),
                Fixture.member(TREE, view, root, "a..b"),
                Fixture.member(TREE, view, root, "A123456789A123456789A123456789A123456789A123456789X"),
                Fixture.member(TREE, view, root, "M01"),
                reservedShow,
                Fixture.member(TREE, view, root, "abc"),
                Fixture.member(TREE, view, id("PNone"), "Child"),
                Fixture.member(TREE, view, root, "New"),
                Fixture.member(TREE, view, root, "new"));
        // Eight of the nine are refused with one error each: _a, a..b, the 51-character number,
        // the reserved M01, the reserved show number Q1, abc clashing with the stored ABC
        // regardless of case, Child under the preset PNone, and new clashing with New from the
        // same batch.
        refused(result, 8, "只能使用半角字符", "最多录入50个字符", "“M01”为预置成员保留编码", "“Q1”为预置成员保留编码",
                "已存在编码(不区分大小写)为abc的成员", "上级成员“PNone", "已存在编码(不区分大小写)为new的成员");
        // Only the first of two new members with one number is saved.
        assertEquals(4, QueryServiceHelper.query(TREE, "id", null).size());
    }

    @Test
    void periodSaveWritesDatesOnBaseMember() {
        // Period members use their own view and tree entities, and the view is saved through its
        // own operation before any member goes under its root.
        long periodDim = Fixture.dimension(Fixture.PERIOD, "Period", "PD");
        DynamicObject periodView = Fixture.obj("epbs_periodview", "FY", "FY");
        periodView.set("dimension", periodDim);
        ok(Fixture.run("save", "epbs_periodview", periodView));
        DynamicObject member = Fixture.member(PTREE, periodView, Fixture.root(PTREE, periodView.getLong("id")), "Adj");
        setDates(member, 2024, 4, 1, 2025, 3, 31);
        ok(Fixture.run("save", PTREE, member));
        // The period tree row refers to its base member through member_id, not through member as
        // in the custom tree.
        DynamicObject base = BusinessDataServiceHelper.loadSingle(member.getLong("member_id"), "epbs_periodmember");
        assertEquals("Adj", base.getString("number"));
        // Dates are stored as six integer fields, which are joined here so one assertion checks
        // all six, for example 2024-4-1..2025-3-31.
        assertEquals("2024-4-1..2025-3-31", base.getInt("startyear") + "-" + base.getInt("startmonth") + "-" + base.getInt("startday")
                + ".." + base.getInt("endyear") + "-" + base.getInt("endmonth") + "-" + base.getInt("endday"));

        DynamicObject backwards = Fixture.member(PTREE, periodView, Fixture.root(PTREE, periodView.getLong("id")), "Back");
        // An end of April 30 before a start of May 1 is refused, and the refused row is never
        // stored.
        setDates(backwards, 2024, 5, 1, 2024, 4, 30);
        refused(Fixture.run("save", PTREE, backwards), 1, "结束日期必须晚于开始日期");
        assertNull(QueryServiceHelper.queryOne(PTREE, "id", new QFilter("number", "=", "Back").toArray()));
    }

    /**
     * Sets the start and the end date, each as separate year, month and day fields.
     */
    private static void setDates(DynamicObject member, int y1, int m1, int d1, int y2, int m2, int d2) {
        member.set("startyear", y1);
        member.set("startmonth", m1);
        member.set("startday", d1);
        member.set("endyear", y2);
        member.set("endmonth", m2);
        member.set("endday", d2);
    }

    @Test
    void deleteRemovesSubtreeAndUnusedBaseMembers() {
        long a = add(root, "A");
        long a1 = add(a, "A1");
        long a11 = add(a1, "A11");
        long a1x = add(a, "A1X");
        // Base member ids are read before the delete, because the tree rows holding them are about
        // to be removed.
        long base1 = row(a1).getLong("member");
        long base11 = row(a11).getLong("member");
        // Another row still uses A11's base member; a property value hangs on A1's.
        DynamicObject user = Fixture.obj(TREE, "A11ref", "A11ref");
        user.set("view", view.getLong("id"));
        user.set("dimension", dim);
        user.set("member", base11);
        Fixture.save(user);
        DynamicObject propVal = Fixture.obj("epbs_membpropval", "", "");
        propVal.set("model", Fixture.modelId);
        propVal.set("dimension", dim);
        propVal.set("memberid", base1);
        propVal.set("propval", "x");
        Fixture.save(propVal);

        // Deleting A1 takes its child A11 but not its sibling A1X. A1's base member goes as unused
        // and takes its property value with it, while A11's base member stays because A11ref still
        // uses it.
        ok(Fixture.run("delete", TREE, a1));
        assertNull(row(a1));
        assertNull(row(a11));
        assertNotNull(row(a1x));
        assertNull(BusinessDataServiceHelper.loadSingle(base1, "epbs_member"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(base11, "epbs_member"));
        assertTrue(QueryServiceHelper.query("epbs_membpropval", "id", null).isEmpty());
        // A still has A1X as a child, so it stays a non-leaf until that child is deleted too.
        assertFalse(row(a).getBoolean("isleaf"));

        ok(Fixture.run("delete", TREE, a1x));
        assertTrue(row(a).getBoolean("isleaf"));
    }

    @Test
    void deleteRefusesPresetAndReferencedMembers() {
        long none = id("PNone");
        long a = add(root, "A");
        long a1 = add(a, "A1");
        long holder = add(root, "H");
        // H holds a dimension property value pointing at A1, so A's subtree may not go.
        DynamicObject propVal = Fixture.obj("epbs_membpropval", "", "");
        propVal.set("model", Fixture.modelId);
        propVal.set("dimension", dim);
        propVal.set("memberid", row(holder).getLong("member"));
        // The property value stores A1's tree row id as text, so deleting A is refused because its
        // subtree contains A1.
        propVal.set("propval", String.valueOf(a1));
        Fixture.save(propVal);
        // PNone and A give one error each in the same batch, and neither is removed.
        refused(Fixture.run("delete", TREE, none, a), 2, "不允许删除预置成员", "成员被成员“H H”的属性值引用");
        assertNotNull(row(none));
        assertNotNull(row(a1));
    }

    @Test
    void disableCoversSubtreeAndEnableOnlyTheMember() {
        long a = add(root, "A");
        long a1 = add(a, "A1");
        // Disabling A also disables A1, but enabling A later leaves A1 disabled, so only disable
        // cascades.
        ok(Fixture.run("disable", TREE, a));
        assertEquals("0", enable(a));
        assertEquals("0", enable(a1));
        ok(Fixture.run("enable", TREE, a));
        assertEquals("1", enable(a));
        assertEquals("0", enable(a1));
    }

    @Test
    void enableAndDisableRefuseWrongStates() {
        long on = add(root, "On");
        long off = add(root, "Off");
        long offChild = add(off, "OffChild");
        ok(Fixture.run("disable", TREE, off));
        long ref = refMember();
        // On is already enabled, and OffChild sits under the disabled Off, so both are refused.
        refused(Fixture.run("enable", TREE, on, offChild), 2, "成员状态不允许启用", "上级成员为禁用状态");
        // Off is already disabled, and the reference member may only be changed in its source
        // view.
        refused(Fixture.run("disable", TREE, off, ref), 2, "成员状态不允许禁用", "只能在源视图对成员进行操作");
        refused(Fixture.run("disable", TREE, root), 1, "不允许禁用根节点");
        // A refused root does not let the other member skip the status checks.
        refused(Fixture.run("enable", TREE, root, offChild), 2, "不允许启用根节点", "上级成员为禁用状态");
        // The final states show that no refused run changed anything: On, the reference member and
        // the root stay enabled, and OffChild stays disabled.
        assertEquals("1", enable(on));
        assertEquals("0", enable(offChild));
        assertEquals("1", enable(ref));
        assertEquals("1", enable(root));
    }

    @Test
    void moveSwapsDseqWithNeighbour() {
        long a = add(root, "A");
        long a1 = add(a, "A1");
        long a2 = add(a, "A2");
        int s1 = dseq(a1);
        int s2 = dseq(a2);
        // move_down swaps A1's dseq with that of A2, its next sibling under A, and move_up swaps
        // the two back.
        ok(Fixture.run("move_down", TREE, a1));
        assertEquals(s2, dseq(a1));
        assertEquals(s1, dseq(a2));
        ok(Fixture.run("move_up", TREE, a1));
        assertEquals(s1, dseq(a1));
        assertEquals(s2, dseq(a2));
    }

    @Test
    void moveRefusedAtFirstAndLastRow() {
        long a = add(root, "A");
        long a1 = add(a, "A1");
        long a2 = add(a, "A2");
        long a3 = add(a, "A3");
        int s1 = dseq(a1);
        int s2 = dseq(a2);
        int s3 = dseq(a3);
        // The batch's first member moves before the last one is refused; the refusal undoes the move.
        OperationResult up = Fixture.run("move_up", TREE, a3, a1);
        assertFalse(up.isSuccess());
        assertTrue(Fixture.messages(up).contains("当前行已经是该层次第一行"), Fixture.messages(up));
        // Mirrors the up case: A1 moves down first, then A3 is refused as the last child, and the
        // refusal undoes A1's move.
        OperationResult down = Fixture.run("move_down", TREE, a1, a3);
        assertFalse(down.isSuccess());
        assertTrue(Fixture.messages(down).contains("当前行已经是该层次最后一行"), Fixture.messages(down));
        // Unchanged dseq values on all three siblings show that both refused batches left no move
        // behind.
        assertEquals(s1, dseq(a1));
        assertEquals(s2, dseq(a2));
        assertEquals(s3, dseq(a3));
    }
}
