/*
 * Exercises the delete operation of epbs_basedataobject. The first test builds two objects, each
 * with centryentity rows, plus relation rows keyed by those entry ids and data rows keyed by
 * object id; it deletes one object and checks that only that object's rows go. The second test
 * checks that an enabled object, and objects referenced from emr_dimension or
 * emr_relationmodelentity, are each refused with one error and stay stored. Each test starts from
 * Fixture.reset, and every row is written through Fixture.save before the operation runs.
 */
package kd.epm.epbs.opplugin.bd.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseObjectDeleteOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * Saves an object whose number and name are both the given number, with enable set as given
     * and one centryentity row per field, named f0, f1 and so on. A fields value of 0 gives an
     * object with no entry rows.
     */
    private static DynamicObject object(String number, String enable, int fields) {
        DynamicObject obj = Fixture.obj("epbs_basedataobject", number, number);
        obj.set("enable", enable);
        for (int i = 0; i < fields; i++) {
            obj.getDynamicObjectCollection("centryentity").addNew().set("fieldname", "f" + i);
        }
        Fixture.save(obj);
        return obj;
    }

    /**
     * Creates one row of the given entity with a single field set, and returns the id that
     * Fixture.save yields for it.
     */
    private static long row(String entity, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(field, value);
        return Fixture.save(row);
    }

    @Test
    void deleteRemovesRelationsDataAndObject() {
        DynamicObject obj = object("O1", "0", 2);
        DynamicObject other = object("O2", "0", 1);
        // The id of O2's entry row keys the relation that must survive, which shows the cascade
        // matches only on the deleted object's own field ids.
        long otherField = other.getDynamicObjectCollection("centryentity").get(0).getLong("id");
        for (DynamicObject field : obj.getDynamicObjectCollection("centryentity")) {
            row("epbs_basedatarelation", "fieldid", field.getLong("id"));
        }
        long keptRelation = row("epbs_basedatarelation", "fieldid", otherField);
        row("epbs_basedata", "objectid", obj.getLong("id"));
        long keptData = row("epbs_basedata", "objectid", other.getLong("id"));

        OperationResult result = Fixture.run("delete", "epbs_basedataobject", obj.getLong("id"));

        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertFalse(QueryServiceHelper.exists("epbs_basedataobject", obj.getLong("id")));
        assertTrue(QueryServiceHelper.exists("epbs_basedataobject", other.getLong("id")));
        // Two relation rows were made for O1's fields and one for O2's, so a count of 1 means both
        // of O1's went and nothing else did.
        assertEquals(1, QueryServiceHelper.query("epbs_basedatarelation", "id", null).size());
        assertTrue(QueryServiceHelper.exists("epbs_basedatarelation", keptRelation));
        assertEquals(1, QueryServiceHelper.query("epbs_basedata", "id", null).size());
        assertTrue(QueryServiceHelper.exists("epbs_basedata", keptData));
    }

    @Test
    void enabledOrReferencedObjectsAreKept() {
        long enabled = object("Enabled", "1", 0).getLong("id");
        long dimRef = object("DimRef", "0", 0).getLong("id");
        long modelRef = object("ModelRef", "0", 0).getLong("id");
        row("emr_dimension", "basedataid", dimRef);
        row("emr_relationmodelentity", "basedataid", modelRef);

        // All three ids go in one batch, so the error count of 3 shows that each refused object
        // gets exactly one message and the batch does not stop at the first refusal.
        OperationResult result = Fixture.run("delete", "epbs_basedataobject", enabled, dimRef, modelRef);

        assertFalse(result.isSuccess());
        String messages = Fixture.messages(result);
        assertTrue(messages.contains("实体”Enabled”已启用"), messages);
        assertTrue(messages.contains("实体”DimRef”被维度引用"), messages);
        assertTrue(messages.contains("实体”ModelRef”被多维模型引用"), messages);
        assertEquals(3, result.getAllErrorInfo().size(), messages);
        for (long id : new long[]{enabled, dimRef, modelRef}) {
            assertTrue(QueryServiceHelper.exists("epbs_basedataobject", id));
        }
    }
}
