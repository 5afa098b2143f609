/*
 * Builds test data in the stub store. reset wipes the store, saves a user and makes it the current
 * user, then saves one model and a permission row joining the two. The other helpers save rows,
 * dimensions, views and members and read them back. Call reset first, since dimension uses modelId
 * and the operations run as the current user.
 */
package kd.epm.epbs;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Seeds a fresh store: a signed-in user with the member-edit permission on one model. */
public final class Fixture {

    /**
     * Dimension type ids for tests to pass to dimension; reset saves no rows for them.
     */
    public static final long PERIOD = 1L;
    public static final long VERSION = 2L;
    public static final long CURRENCY = 3L;
    public static final long CUSTOM = 5L;
    public static final long DATA_TYPE = 6L;

    /**
     * Set by each reset; static, so every test reads the values of the last reset.
     */
    public static long userId;
    public static long modelId;

    private Fixture() {
    }

    public static void reset() {
        // Wiping first means rows from an earlier test never leak into the next one.
        Store.reset();
        userId = save(obj("bos_user", "admin", "admin"));
        // Operations run after this act as the saved user, the same user the permission row names.
        RequestContext.get().setCurrUserId(userId);
        modelId = save(obj("epbs_model", "M1", "model"));
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epbs_modelperm");
        perm.set("user", userId);
        perm.set("model", modelId);
        perm.set("appid", "epbs");
        perm.set("entity", "epbs_dimension_manager");
        perm.set("permitem", "49Y+E201HT1O");
        save(perm);
    }

    public static DynamicObject obj(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        // The name is stored as a LocaleString, not plain text.
        obj.set("name", new LocaleString(name));
        return obj;
    }

    /** Saves a row of the entity with the number and the given field, value pairs. */
    public static long row(String entity, String number, Object... fieldValues) {
        DynamicObject obj = obj(entity, number, number + " name");
        // Fields and values alternate, so an odd count throws ArrayIndexOutOfBoundsException;
        // row("x", "N1", "model", 7L) sets model to 7.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(obj);
    }

    /** Whether some row of the entity has the value in the field. */
    public static boolean any(String entity, String field, Object value) {
        return QueryServiceHelper.exists(entity, new QFilter(field, "=", value).toArray());
    }

    public static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    public static long dimension(long dimTypeId, String number, String shortNumber) {
        DynamicObject dimension = obj("epbs_dimension", number, number + " name");
        dimension.set("model", modelId);
        dimension.set("dtypeid", dimTypeId);
        dimension.set("shortnumber", shortNumber);
        return save(dimension);
    }

    /** Saves a view of the dimension through the view-save operation. */
    public static DynamicObject view(long dimensionId, String number) {
        DynamicObject view = obj("epbs_struct_view", number, number);
        view.set("dimension", dimensionId);
        // Going through the save operation runs that operation's own steps; a failure ends the
        // test with the result's message.
        OperationResult result = run("save", "epbs_struct_view", view);
        if (!result.isSuccess()) {
            throw new AssertionError(result.getMessage());
        }
        return view;
    }

    /** A new, unsaved tree member of the view under the parent. */
    public static DynamicObject member(String entity, DynamicObject view, long parentId, String number) {
        DynamicObject member = obj(entity, number, number);
        // The member takes its model and dimension from the view object, so it lands in the same
        // model and dimension as its view.
        member.set("view", view);
        member.set("model", view.get("model"));
        member.set("dimension", view.get("dimension"));
        member.set("parent", parentId);
        return member;
    }

    public static long root(String entity, long viewId) {
        // queryOne gives null when the view has no level-1 member, so getLong then throws
        // NullPointerException.
        return QueryServiceHelper.queryOne(entity, "id",
                new QFilter("view", "=", viewId).and("level", "=", 1).toArray()).getLong("id");
    }

    public static OperationResult run(String operationKey, String entity, Object... objects) {
        // Unlike OperationResultUtil.executeOperate, this returns the result even on failure, so
        // tests can check it.
        return OperationServiceHelper.executeOperate(operationKey, entity, objects, null);
    }

    /** The result's messages, for assertions. */
    public static String messages(OperationResult result) {
        // A missing message shows as "null"; each error message follows a '|', so message "fail"
        // with one error "bad" gives "fail|bad".
        StringBuilder sb = new StringBuilder(String.valueOf(result.getMessage()));
        result.getAllErrorInfo().forEach(e -> sb.append('|').append(e.getMessage()));
        return sb.toString();
    }
}
