/*
 * Runs as a plain program: the user, model, permission and dimensions are written with
 * SaveServiceHelper, while views and members go through OperationServiceHelper, which prints each
 * result. The current user is set right after the user is saved, before the model and permission.
 * Members are attached to the root found at level 1 of the saved view. printTree sorts rows by
 * dseq and walks them recursively from parent 0, indenting two spaces per level and adding dates
 * only where startyear is non-zero.
 */
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host: signs in a user with the member-edit permission, seeds one model with a custom
 * and a period dimension, saves a view of each, adds and moves members, and prints each
 * operation's result and the member trees.
 */
public class Example {

    public static void main(String[] args) {
        long userId = save(newObject("bos_user", "admin", "管理员"));
        RequestContext.get().setCurrUserId(userId);
        long modelId = save(newObject("epbs_model", "M1", "预算模型"));
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("epbs_modelperm");
        perm.set("user", userId);
        perm.set("model", modelId);
        perm.set("appid", "epbs");
        perm.set("entity", "epbs_dimension_manager");
        perm.set("permitem", "49Y+E201HT1O");
        save(perm);
        long customId = save(dimension(modelId, "Product", "产品", "P", 5L));
        long periodId = save(dimension(modelId, "Period", "期间", "PD", 1L));

        DynamicObject view = newObject("epbs_struct_view", "ProductView", "产品视图");
        view.set("dimension", customId);
        run("save", "epbs_struct_view", view);
        DynamicObject periodView = newObject("epbs_periodview", "FY", "财年");
        periodView.set("dimension", periodId);
        periodView.set("isdefault", true);
        periodView.set("periodtype", "4");
        periodView.set("iscrehalf", true);
        periodView.set("iscrequarter", true);
        periodView.set("startyear", 2024);
        periodView.set("startmonth", 4);
        periodView.set("startday", 1);
        periodView.set("endyear", 2025);
        periodView.set("endmonth", 3);
        periodView.set("endday", 31);
        run("save", "epbs_periodview", periodView);

        DynamicObject root = QueryServiceHelper.queryOne("epbs_membertree", "id",
                new QFilter("view", "=", view.getPkValue()).and("level", "=", 1).toArray());
        DynamicObject phone = member(view, root.getLong("id"), "Phone", "手机");
        DynamicObject laptop = member(view, root.getLong("id"), "Laptop", "笔记本");
        run("save", "epbs_membertree", phone, laptop);
        run("move_up", "epbs_membertree", laptop);

        printTree("epbs_membertree", view.getLong("id"));
        printTree("epbs_periodmembertree", periodView.getLong("id"));
    }

    private static DynamicObject newObject(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", new LocaleString(name));
        return obj;
    }

    private static DynamicObject dimension(long modelId, String number, String name, String shortNumber, long dimTypeId) {
        DynamicObject dimension = newObject("epbs_dimension", number, name);
        dimension.set("model", modelId);
        dimension.set("shortnumber", shortNumber);
        dimension.set("dtypeid", dimTypeId);
        return dimension;
    }

    private static DynamicObject member(DynamicObject view, long parentId, String number, String name) {
        DynamicObject member = newObject("epbs_membertree", number, name);
        member.set("view", view);
        member.set("model", view.get("model"));
        member.set("dimension", view.get("dimension"));
        member.set("parent", parentId);
        return member;
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    private static void run(String operationKey, String entity, DynamicObject... objects) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, objects, null);
        System.out.printf("%s %s: %s%s%n", operationKey, entity, result.isSuccess() ? "success" : "failed",
                result.getMessage() == null ? "" : " " + result.getMessage());
        for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
            System.out.println("  " + errorInfo.getMessage());
        }
    }

    private static void printTree(String entity, long viewId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,parent,number,name,level,startyear,startmonth,startday,endyear,endmonth,endday",
                new QFilter("view", "=", viewId).toArray(), "dseq");
        System.out.println("tree of view " + viewId + ":");
        printChildren(rows, 0L);
    }

    private static void printChildren(DynamicObjectCollection rows, long parentId) {
        for (DynamicObject row : rows) {
            if (row.getLong("parent") == parentId) {
                String period = row.getInt("startyear") == 0 ? "" : String.format("  %d-%02d-%02d..%d-%02d-%02d",
                        row.getInt("startyear"), row.getInt("startmonth"), row.getInt("startday"),
                        row.getInt("endyear"), row.getInt("endmonth"), row.getInt("endday"));
                System.out.printf("%s%s %s%s%n", repeat("  ", row.getInt("level")), row.getString("number"),
                        row.getString("name"), period);
                printChildren(rows, row.getLong("id"));
            }
        }
    }

    private static String repeat(String text, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(text);
        }
        return sb.toString();
    }
}
