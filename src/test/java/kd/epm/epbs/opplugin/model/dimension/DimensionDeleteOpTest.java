/*
 * Checks delete on epbs_dimension. Removing a dimension takes all its struct views, their member
 * tree rows and its epbs_member rows, while another dimension's view and tree stay. A dimension is
 * refused when a domain's or a business model's dimmodelref row uses it, or when a property
 * definition names it as refdimension. Fixture.any answers whether any row of the given entity has
 * the given field value.
 */
package kd.epm.epbs.opplugin.model.dimension;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.Fixture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DimensionDeleteOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    @Test
    void deleteCascadesViewsAndTheirMembers() {
        long dimension = Fixture.dimension(Fixture.CUSTOM, "Product", "P");
        long first = Fixture.view(dimension, "PV1").getLong("id");
        long second = Fixture.view(dimension, "PV2").getLong("id");
        long other = Fixture.dimension(Fixture.CUSTOM, "Entity", "E");
        long otherView = Fixture.view(other, "EV").getLong("id");
        // Guards the premise: the views must come with tree rows and members, otherwise the
        // absence checks after the delete would pass without proving anything.
        assertTrue(Fixture.any("epbs_membertree", "view", first) && Fixture.any("epbs_member", "dimension", dimension));

        OperationResult result = Fixture.run("delete", "epbs_dimension", dimension);

        assertTrue(result.isSuccess(), Fixture.messages(result));
        assertFalse(QueryServiceHelper.exists("epbs_dimension", dimension));
        // Matched by the dimension field, so both PV1 and PV2 must be gone.
        assertFalse(Fixture.any("epbs_struct_view", "dimension", dimension));
        assertFalse(Fixture.any("epbs_membertree", "view", first));
        assertFalse(Fixture.any("epbs_membertree", "view", second));
        assertFalse(Fixture.any("epbs_member", "dimension", dimension));
        assertTrue(QueryServiceHelper.exists("epbs_dimension", other));
        assertTrue(QueryServiceHelper.exists("epbs_struct_view", otherView));
        assertTrue(Fixture.any("epbs_membertree", "view", otherView));
    }

    @Test
    void referencedDimensionsAreKept() {
        long byDomain = Fixture.dimension(Fixture.CUSTOM, "A", "A");
        long byBizModel = Fixture.dimension(Fixture.CUSTOM, "B", "B");
        long byProperty = Fixture.dimension(Fixture.CUSTOM, "C", "C");
        long domain = Fixture.row("epbs_businessdomain", "D1", "model", Fixture.modelId);
        long bizModel = Fixture.row("epbs_bizmodel", "BM1", "model", Fixture.modelId);
        Fixture.row("epbs_dimmodelref", "R1", "model", Fixture.modelId, "businessdomain", domain, "dimension", byDomain);
        Fixture.row("epbs_dimmodelref", "R2", "model", Fixture.modelId, "bizmodel", bizModel, "dimension", byBizModel);
        // byDomain is also P1's own dimension, while byProperty is only its refdimension, so that
        // reference alone must block byProperty.
        Fixture.row("epbs_propertydefined", "P1", "model", Fixture.modelId, "dimension", byDomain, "refdimension", byProperty);

        // All three go in one batch, and each must be refused with its own message naming the
        // referrer by number and name.
        OperationResult result = Fixture.run("delete", "epbs_dimension", byDomain, byBizModel, byProperty);

        assertFalse(result.isSuccess());
        String messages = Fixture.messages(result);
        assertTrue(messages.contains("维度被业务模型“D1 D1 name”引用，不允许删除。"), messages);
        assertTrue(messages.contains("维度被多维模型“BM1 BM1 name”引用，不允许删除。"), messages);
        assertTrue(messages.contains("维度被属性“P1 P1 name”引用，不允许删除。"), messages);
        for (long id : new long[]{byDomain, byBizModel, byProperty}) {
            assertTrue(QueryServiceHelper.exists("epbs_dimension", id));
        }
    }
}
