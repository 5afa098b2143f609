/*
 * Tests the enable operation of import schemes for a data model backed by table t_sales, which is
 * created in the EPM.EPDM route before each test. The scheme helper saves a disabled scheme with
 * one attachment of a given file type and its column mapping entries. The enable helper expects
 * the operation to fail and confirms the scheme stayed disabled. It then returns the messages, so
 * each test can look for the rule its scheme broke.
 */
package kd.epm.epdm.opplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EPDMImportSchemeEnableOpTest {

    private long dataModel;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // IF NOT EXISTS keeps the statement from failing when the table is already there; the
        // column types are what direct values are checked against.
        DB.execute(new DBRoute("EPM.EPDM"), "CREATE TABLE IF NOT EXISTS t_sales"
                + " (fid BIGINT, region VARCHAR(10), amount DECIMAL(18,2), bizdate DATE)");
        // The data model's number is the table name.
        dataModel = Fixture.save(Fixture.obj("epdm_datamodel", "t_sales", "sales"));
    }

    /**
     * A scheme with one attachment of the type; each entry is fieldname, colname, value,
     * iscandidatekey and optionally isrequired, defaultvalue.
     */
    private long scheme(String number, String type, String sheet, String startCol, Object[]... entries) {
        // The attachment number joins the scheme number and type, such as "S1.csv"; the type
        // decides which start column rule applies.
        DynamicObject attachment = Fixture.obj("bd_attachment", number + "." + type, "file");
        attachment.set("type", type);
        DynamicObject scheme = Fixture.obj("epdm_importscheme", number, number);
        scheme.set("datamodel", dataModel);
        scheme.set("sheet", sheet);
        scheme.set("startcol", startCol);
        // The enable helper later asserts that this "0" is still stored after a refused enable.
        scheme.set("enable", "0");
        scheme.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", Fixture.save(attachment));
        for (Object[] values : entries) {
            DynamicObject entry = scheme.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fieldname", values[0]);
            entry.set("colname", values[1]);
            entry.set("value", values[2]);
            entry.set("iscandidatekey", values[3]);
            // An entry with four values leaves isrequired and defaultvalue unset; a longer entry
            // must have six values, because index 5 is read.
            if (values.length > 4) {
                entry.set("isrequired", values[4]);
                entry.set("defaultvalue", values[5]);
            }
        }
        return Fixture.save(scheme);
    }

    private static Object[] entry(String field, String col, String value, boolean key) {
        return new Object[]{field, col, value, key};
    }

    private static String enable(long scheme) {
        OperationResult result = Fixture.run("enable", "epdm_importscheme", scheme);
        assertFalse(result.isSuccess());
        assertEquals("0", QueryServiceHelper.queryOne("epdm_importscheme", "enable",
                new QFilter("id", "=", scheme).toArray()).getString("enable"));
        return Fixture.messages(result);
    }

    @Test
    void enableValidScheme() {
        // Valid scheme: csv with numeric start column "2", region as candidate key on column B,
        // amount given 12.50, which fits DECIMAL(18,2), and bizdate required with a default date.
        long scheme = scheme("S1", "csv", "", "2", entry("region", "B", "", true),
                entry("amount", "", "12.50", false), new Object[]{"bizdate", "C", "", false, true, "2024-01-31"});

        OperationResult result = Fixture.run("enable", "epdm_importscheme", scheme);

        assertTrue(result.isSuccess(), Fixture.messages(result));
    }

    @Test
    void startColumnMustFitTheFileType() {
        // An xlsx file with start column "2" fails because excel needs letters; a csv with "B"
        // fails because other types need a number.
        assertTrue(enable(scheme("X1", "xlsx", "Sheet1", "2", entry("region", "B", "", true)))
                .contains("X1：附件为excel表时，数据起始列应只含大写字母。"));
        assertTrue(enable(scheme("C1", "csv", "", "B", entry("region", "B", "", true)))
                .contains("C1：附件不为excel表时，数据起始列应为数字。"));
    }

    @Test
    void columnMappingsAreChecked() {
        // The first scheme has no candidate key at all; the next has a key with an empty column
        // name.
        assertTrue(enable(scheme("K0", "csv", "", "1", entry("region", "A", "", false)))
                .contains("K0：列映射至少设置一个候选键。"));
        assertTrue(enable(scheme("K1", "csv", "", "1", entry("region", "", "", true)))
                .contains("K1： region作为候选键模板列名不能为空。"));
        // Both errors come back in one result: "abc" is not a decimal, and "much too long" has 13
        // characters against VARCHAR(10).
        String messages = enable(scheme("V1", "csv", "", "1", entry("region", "A", "", true),
                entry("amount", "", "abc", false), entry("region", "", "much too long", false)));
        assertTrue(messages.contains("V1： 字段amount直接赋值abc不满足字段类型。"), messages);
        assertTrue(messages.contains("V1： 字段region直接赋值much too long不满足字段类型。"), messages);
    }
}
