/*
 * Checks the delete operation on epbs_model. In the first test, a model with a dimension, a struct
 * view, a business domain, a dimmodelref row and permission rows is removed together with all of
 * them, while a second model's rows survive. In the second test, a model that an epbs_bizmodel row
 * points at is refused and keeps its dimension. Fixture.modelId is switched to the second model
 * before that model's dimension and domain are made, so those rows are expected to belong to M2.
 */
package kd.epm.epbs.opplugin.bd.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelDeleteOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    @Test
    void deleteCascadesDimensionsDomainsRangesAndPermissions() {
        // Captured before Fixture.modelId is reassigned below, so this still holds the model to be
        // deleted.
        long model = Fixture.modelId;
        long dimension = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        DynamicObject view = Fixture.view(dimension, "PV");
        long domain = Fixture.row("epbs_businessdomain", "D1", "model", model);
        long ref = Fixture.row("epbs_dimmodelref", "R1", "model", model, "businessdomain", domain, "dimension", dimension);
        // A second model keeps its own rows.
        long otherModel = Fixture.save(Fixture.obj("epbs_model", "M2", "other"));
        // The assertions below treat otherDimension and otherDomain as M2's, which holds only
        // because this reassignment comes before they are made.
        Fixture.modelId = otherModel;
        long otherDimension = Fixture.dimension(Fixture.CUSTOM, "Entity", "E");
        long otherDomain = Fixture.row("epbs_businessdomain", "D2", "model", otherModel);
        DynamicObject otherPerm = BusinessDataServiceHelper.newDynamicObject("epbs_modelperm");
        otherPerm.set("model", otherModel);
        Fixture.save(otherPerm);

        OperationResult result = Fixture.run("delete", "epbs_model", model);

        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertFalse(QueryServiceHelper.exists("epbs_model", model));
        assertFalse(QueryServiceHelper.exists("epbs_dimension", dimension));
        assertFalse(QueryServiceHelper.exists("epbs_struct_view", view.getPkValue()));
        // Tree rows are matched by view id, so every member tree row of the deleted view must be
        // gone, not just one.
        assertFalse(Fixture.any("epbs_membertree", "view", view.getLong("id")));
        assertFalse(QueryServiceHelper.exists("epbs_businessdomain", domain));
        assertFalse(QueryServiceHelper.exists("epbs_dimmodelref", ref));
        assertFalse(Fixture.any("epbs_modelperm", "model", model));
        assertTrue(QueryServiceHelper.exists("epbs_model", otherModel));
        assertTrue(QueryServiceHelper.exists("epbs_dimension", otherDimension));
        assertTrue(QueryServiceHelper.exists("epbs_businessdomain", otherDomain));
        assertTrue(Fixture.any("epbs_modelperm", "model", otherModel));
    }

    @Test
    void modelWithBusinessModelIsKept() {
        long dimension = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        DynamicObject bizModel = Fixture.obj("epbs_bizmodel", "BM1", "Sales");
        bizModel.set("model", Fixture.modelId);
        Fixture.save(bizModel);

        OperationResult result = Fixture.run("delete", "epbs_model", Fixture.modelId);

        assertFalse(result.isSuccess());
        String messages = Fixture.messages(result);
        // The message quotes the business model as its number followed by its name, here BM1
        // Sales.
        assertTrue(messages.contains("模型被多维模型“BM1 Sales”引用，不允许删除。"), messages);
        assertTrue(QueryServiceHelper.exists("epbs_model", Fixture.modelId));
        // The model's dimension survives the refused delete, which shows the check runs before any
        // cascade.
        assertTrue(QueryServiceHelper.exists("epbs_dimension", dimension));
    }
}
