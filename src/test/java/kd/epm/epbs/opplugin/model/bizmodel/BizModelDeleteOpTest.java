/*
 * Covers delete on epbs_businessdomain and on epbs_bizmodel. Deleting a domain takes its
 * dimmodelref rows with it, but the domain numbered Default_Business_Domain, and any domain that
 * still has business models, are refused. Deleting a business model removes its relation fields,
 * dimension refs and property definitions, its own struct views with their tree rows, members used
 * only by those views together with their property values, and its cube table in the epm database.
 * Enabled models and models that another model's field refers to are refused. Rows are made
 * through Fixture.row from field-value pairs, all under Fixture.modelId.
 */
package kd.epm.epbs.opplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BizModelDeleteOpTest {

    /**
     * Route to the epm database, where the test creates the cube table and later checks by name
     * that it is gone.
     */
    private static final DBRoute EPM = new DBRoute("epm");

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * cubenumber is cube_ followed by the number, so BM1 owns the table cube_BM1. As the tests use
     * it, enable is "1" for an enabled model and "0" otherwise.
     */
    private static long bizModel(String number, long domain, String enable) {
        return Fixture.row("epbs_bizmodel", number, "model", Fixture.modelId, "businessdomainid", domain,
                "enable", enable, "cubenumber", "cube_" + number);
    }

    @Test
    void deleteDomainRemovesItsDimensionRanges() {
        // Two domains in one model, each with its own ref, so the delete must remove only the refs
        // whose businessdomain matches.
        long domain = Fixture.row("epbs_businessdomain", "D1", "model", Fixture.modelId);
        long other = Fixture.row("epbs_businessdomain", "D2", "model", Fixture.modelId);
        long ref = Fixture.row("epbs_dimmodelref", "R1", "model", Fixture.modelId, "businessdomain", domain);
        long otherRef = Fixture.row("epbs_dimmodelref", "R2", "model", Fixture.modelId, "businessdomain", other);

        OperationResult result = Fixture.run("delete", "epbs_businessdomain", domain);

        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertFalse(QueryServiceHelper.exists("epbs_businessdomain", domain));
        assertFalse(QueryServiceHelper.exists("epbs_dimmodelref", ref));
        assertTrue(QueryServiceHelper.exists("epbs_businessdomain", other));
        assertTrue(QueryServiceHelper.exists("epbs_dimmodelref", otherRef));
    }

    @Test
    void defaultDomainAndDomainWithBusinessModelsAreKept() {
        // Only its number marks this domain as the default. It has no business models, so its
        // refusal comes from the number alone.
        long preset = Fixture.row("epbs_businessdomain", "Default_Business_Domain", "model", Fixture.modelId);
        long used = Fixture.row("epbs_businessdomain", "D1", "model", Fixture.modelId);
        // BM1 is disabled, so D1's refusal comes from its having a business model and not from
        // BM1's state.
        bizModel("BM1", used, "0");

        // Each domain is deleted in its own run, so each result carries only its own message.
        OperationResult presetResult = Fixture.run("delete", "epbs_businessdomain", preset);
        OperationResult usedResult = Fixture.run("delete", "epbs_businessdomain", used);

        assertTrue(Fixture.messages(presetResult).contains("不允许删除默认业务模型。"), Fixture.messages(presetResult));
        assertTrue(Fixture.messages(usedResult).contains("业务模型下存在其他模型，不允许删除。"), Fixture.messages(usedResult));
        assertTrue(QueryServiceHelper.exists("epbs_businessdomain", preset));
        assertTrue(QueryServiceHelper.exists("epbs_businessdomain", used));
    }

    @Test
    void deleteBizModelRemovesItsRowsViewsMembersAndStorage() {
        long dimension = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        long domain = Fixture.row("epbs_businessdomain", "D1", "model", Fixture.modelId);
        long bizModel = bizModel("BM1", domain, "0");
        long keptBizModel = bizModel("BM2", domain, "0");
        // A relation field pointing at its own business model does not block the delete.
        long field = Fixture.row("epbs_relationmodelentity", "F1", "model", Fixture.modelId, "bizmodel", bizModel, "refbizmodel", bizModel);
        // The ref and the property definition point at bizModel through their bizmodel field,
        // which is how the cascade must reach them.
        long ref = Fixture.row("epbs_dimmodelref", "R1", "model", Fixture.modelId, "bizmodel", bizModel, "dimension", dimension);
        long prop = Fixture.row("epbs_propertydefined", "P1", "model", Fixture.modelId, "bizmodel", bizModel, "dimension", dimension);
        long view = Fixture.row("epbs_struct_view", "V1", "model", Fixture.modelId, "dimension", dimension, "bizmodel", bizModel);
        // V2 has no bizmodel, so it is not the business model's view and must survive.
        long otherView = Fixture.row("epbs_struct_view", "V2", "model", Fixture.modelId, "dimension", dimension);
        long own = Fixture.row("epbs_member", "Own", "dimension", dimension);
        // Own appears only in V1's tree, while Shared appears in both V1 and V2. Own's base member
        // must go, and Shared's must stay because V2 still uses it.
        long shared = Fixture.row("epbs_member", "Shared", "dimension", dimension);
        long ownTree = Fixture.row("epbs_membertree", "Own", "view", view, "member", own, "dimension", dimension, "model", Fixture.modelId);
        // This V1 row of Shared is not kept in a variable; the view-wide check below covers it.
        Fixture.row("epbs_membertree", "Shared", "view", view, "member", shared, "dimension", dimension, "model", Fixture.modelId);
        long sharedTree = Fixture.row("epbs_membertree", "Shared", "view", otherView, "member", shared, "dimension", dimension, "model", Fixture.modelId);
        DynamicObject propVal = BusinessDataServiceHelper.newDynamicObject("epbs_membpropval");
        // The property value hangs on Own's base member and is expected to go with it.
        propVal.set("memberid", own);
        long propValId = Fixture.save(propVal);
        // The cube table is created by hand so the delete has real storage to drop. IF NOT EXISTS
        // lets the statement succeed when the table is already there.
        DB.execute(EPM, "CREATE TABLE IF NOT EXISTS \"cube_BM1\" (\"Product\" VARCHAR(50))");

        OperationResult result = Fixture.run("delete", "epbs_bizmodel", bizModel);

        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertFalse(QueryServiceHelper.exists("epbs_bizmodel", bizModel));
        assertFalse(QueryServiceHelper.exists("epbs_relationmodelentity", field));
        assertFalse(QueryServiceHelper.exists("epbs_dimmodelref", ref));
        assertFalse(QueryServiceHelper.exists("epbs_propertydefined", prop));
        assertFalse(QueryServiceHelper.exists("epbs_struct_view", view));
        assertFalse(Fixture.any("epbs_membertree", "view", view));
        assertFalse(QueryServiceHelper.exists("epbs_membertree", ownTree));
        assertFalse(QueryServiceHelper.exists("epbs_member", own));
        assertFalse(QueryServiceHelper.exists("epbs_membpropval", propValId));
        assertTrue(QueryServiceHelper.exists("epbs_member", shared));
        assertTrue(QueryServiceHelper.exists("epbs_membertree", sharedTree));
        assertTrue(QueryServiceHelper.exists("epbs_struct_view", otherView));
        // BM2 shares the domain and model but must be untouched.
        assertTrue(QueryServiceHelper.exists("epbs_bizmodel", keptBizModel));
        assertFalse(DB.exitsTable(EPM, "cube_BM1"));
    }

    @Test
    void enabledOrReferencedBizModelIsKept() {
        long domain = Fixture.row("epbs_businessdomain", "D1", "model", Fixture.modelId);
        long enabled = bizModel("BM1", domain, "1");
        long referenced = bizModel("BM2", domain, "0");
        long referencing = bizModel("BM3", domain, "0");
        // BM3's field F1 points at BM2, so BM2 is referenced by another model, unlike the
        // self-reference in the test above.
        Fixture.row("epbs_relationmodelentity", "F1", "model", Fixture.modelId, "bizmodel", referencing, "refbizmodel", referenced);

        // Only BM1 and BM2 are deleted; BM3 stays as the referrer and must not be listed.
        OperationResult result = Fixture.run("delete", "epbs_bizmodel", enabled, referenced);

        assertFalse(result.isSuccess());
        String messages = Fixture.messages(result);
        assertTrue(messages.contains("模型”BM1 name”已启用，不可删除。"), messages);
        // As the assertions show, the enabled message quotes only the model's name, while this
        // message quotes number and name for both the referring model and its field.
        assertTrue(messages.contains("模型被多维模型“BM3 BM3 name”的字段“F1 F1 name”引用，不允许删除。"), messages);
        assertTrue(QueryServiceHelper.exists("epbs_bizmodel", enabled));
        assertTrue(QueryServiceHelper.exists("epbs_bizmodel", referenced));
    }
}
