/*
 * Exercises the property save and delete operations against a fresh fixture model that has one
 * custom dimension, rebuilt before each test. Helpers build properties and save them through the
 * save operation, so the operation's checks apply. Other helpers write member property values
 * straight to storage, which marks a property as used, and reload a property by id. Each test then
 * checks the Chinese messages the operations return and what is left in storage afterwards.
 */
package kd.epm.epbs.opplugin.model.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Property save and delete. */
class PropertyOpTest {

    private static final String PROP = "epbs_propertydefined";

    /**
     * Id of the custom dimension "Product" that every property in a test belongs to; setUp assigns
     * it again, so no two tests share it.
     */
    private long dim;

    @BeforeEach
    void setUp() {
        // Reset runs first, so the dimension and every count asserted below start from empty
        // storage.
        Fixture.reset();
        dim = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
    }

    /** A saved property; an enum ("2") gets the given values. */
    private DynamicObject property(String number, String datatype, String... values) {
        // The number is also used as the name, so a property's name equals its number.
        DynamicObject prop = Fixture.obj(PROP, number, number);
        prop.set("model", Fixture.modelId);
        prop.set("dimension", dim);
        prop.set("datatype", datatype);
        // With no values the loop adds nothing; the "Free" property relies on this to be an enum
        // property with no values.
        for (String value : values) {
            DynamicObject row = prop.getDynamicObjectCollection("propvalues").addNew();
            row.set("number", value);
            row.set("sourcename", new LocaleString(value));
        }
        // The save goes through the operation so its checks run; on failure the test stops and
        // shows the operation's messages.
        OperationResult result = Fixture.run("save", PROP, prop);
        assertTrue(result.isSuccess(), Fixture.messages(result));
        return prop;
    }

    /** A member property value of the property, held by a member with that base member id. */
    private static void propVal(DynamicObject prop, long memberId, String propVal) {
        // The row is stored with Fixture.save rather than through an operation, so it becomes a
        // member reference that the property's own save and delete checks must then respect.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_membpropval");
        row.set("model", Fixture.modelId);
        row.set("dimension", prop.get("dimension"));
        row.set("memberid", memberId);
        row.set("propertydefined", prop.getLong("id"));
        // For an enum property the tests pass the id of one of its propvalues rows here.
        row.set("propval", propVal);
        Fixture.save(row);
    }

    private static DynamicObject load(DynamicObject prop) {
        // Reloading gives the stored state, including the row ids the save assigned; the delete
        // test expects null here once the property is gone.
        return BusinessDataServiceHelper.loadSingle(prop.getLong("id"), PROP);
    }

    @Test
    void saveStoresPropertyAndRefusesDuplicateNumberInDimension() {
        property("Color", "2", "red", "blue");
        // Same number "Color" in the same dimension; a different name and datatype do not make it
        // distinct.
        DynamicObject again = Fixture.obj(PROP, "Color", "again");
        again.set("model", Fixture.modelId);
        again.set("dimension", dim);
        again.set("datatype", "1");
        OperationResult result = Fixture.run("save", PROP, again);
        assertFalse(result.isSuccess());
        assertTrue(Fixture.messages(result).contains("维度内已存在编码为Color的属性"), Fixture.messages(result));
        // Only the first property exists, so the refused save wrote nothing.
        assertEquals(1, QueryServiceHelper.query(PROP, "id", null).size());
    }

    @Test
    void saveRefusesChangesThatMemberValuesUse() {
        DynamicObject color = property("Color", "2", "red", "blue");
        DynamicObject free = property("Free", "2");
        // Row 0 is "red", as the refusal to drop red below confirms; the member value stores this
        // row's id.
        String redId = load(color).getDynamicObjectCollection("propvalues").get(0).getString("id");
        // Member 1 now uses red, which locks both red and Color's enum datatype.
        propVal(color, 1L, redId);

        DynamicObject retyped = load(color);
        retyped.set("datatype", "1");
        OperationResult result = Fixture.run("save", PROP, retyped);
        assertFalse(result.isSuccess());
        assertTrue(Fixture.messages(result).contains("不允许修改属性类别"), Fixture.messages(result));
        // The refused save left the stored datatype unchanged.
        assertEquals("2", load(color).getString("datatype"));

        DynamicObject withoutRed = load(color);
        withoutRed.getDynamicObjectCollection("propvalues").removeIf(v -> "red".equals(v.getString("number")));
        result = Fixture.run("save", PROP, withoutRed);
        assertFalse(result.isSuccess());
        assertTrue(Fixture.messages(result).contains("red已经被成员引用，不允许删除"), Fixture.messages(result));

        DynamicObject withoutBlue = load(color);
        withoutBlue.getDynamicObjectCollection("propvalues").removeIf(v -> "blue".equals(v.getString("number")));
        // No member uses blue, so dropping it succeeds and only red remains.
        assertTrue(Fixture.run("save", PROP, withoutBlue).isSuccess());
        assertEquals(1, load(color).getDynamicObjectCollection("propvalues").size());

        // Free has no values and no member uses it, so it may change from "2" to "1".
        DynamicObject freeRetyped = load(free);
        freeRetyped.set("datatype", "1");
        assertTrue(Fixture.run("save", PROP, freeRetyped).isSuccess());
    }

    @Test
    void deleteRemovesPropertyWithItsValuesAndRefusesUsedOne() {
        DynamicObject size = property("Size", "1");
        DynamicObject used = property("Used", "1");
        // Size gets two value rows and used gets one, so there are three rows before the delete.
        for (DynamicObject prop : new DynamicObject[]{size, size, used}) {
            DynamicObject value = Fixture.obj("epbs_propertydefinedvalue", "v", "v");
            value.set("property", prop.getLong("id"));
            Fixture.save(value);
        }
        DynamicObject view = Fixture.view(dim, "PV");
        DynamicObject member = Fixture.member("epbs_membertree", view, Fixture.root("epbs_membertree", view.getLong("id")), "Shirt");
        // Saving through the membertree operation gives the member a base member id, and the used
        // property's member value points to that id.
        assertTrue(Fixture.run("save", "epbs_membertree", member).isSuccess());
        propVal(used, member.getLong("member_id"), "L");

        // Both properties go into one delete; size is removed while used is refused, with a single
        // error between them.
        OperationResult result = Fixture.run("delete", PROP, size.getLong("id"), used.getLong("id"));
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertTrue(Fixture.messages(result).contains("已经被成员“Shirt Shirt”引用"), Fixture.messages(result));
        assertNull(load(size));
        assertNotNull(load(used));
        // Size's two value rows were removed with it; only used's one row remains.
        assertEquals(1, QueryServiceHelper.query("epbs_propertydefinedvalue", "id", null).size());
        assertEquals(1, QueryServiceHelper.query("epbs_propertydefinedvalue", "id",
                new QFilter("property", "=", used.getLong("id")).toArray()).size());
    }
}
