/*
 * Validates property deletion. For each entity it reloads the property with its model, dimension
 * and value rows, then blocks deletion in two stages. First MemberRefHelper checks whether any of
 * the property's value rows are referenced, and if so one error carrying the helper's message is
 * added. Otherwise it queries the model's member-property-value entity for members that hold this
 * property and reports them by number and name through the member cache. At most one error is
 * added per entity.
 */
package kd.epm.epbs.opplugin.model.prop.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class PropertyDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // A null array means there is nothing to check.
        if (extendedDataEntities != null) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                validate(extendedDataEntity);
            }
        }
    }

    private void validate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Reloads the stored property by primary key to get its model, dimension and value rows.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getDynamicObjectType().getName(), "model,dimension,propvalues", new QFilter("id", "=", dataEntity.getPkValue()).toArray());
        long modelId = dynamicObject.getLong("model_id");
        long dimensionId = dynamicObject.getLong("dimension_id");
        DynamicObjectCollection propValues = dynamicObject.getDynamicObjectCollection("propvalues");
        // Sized to the value count; when the property has no values, an empty list is passed to
        // hasRef.
        List<Long> propValueIds = new ArrayList<>(propValues.size());
        for (DynamicObject object : propValues) {
            propValueIds.add(object.getLong("id"));
        }
        MemberRefHelper memberRefHelper = MemberRefHelper.getInstance(modelId, dimensionId);
        // Enables the helper's property-value mode before hasRef is called with the value ids.
        memberRefHelper.setPropValue(true);
        MemberRefResult memberRefResult = memberRefHelper.hasRef(propValueIds);
        // Label of the form "number name", used in both error messages.
        String name = dataEntity.getString("number") + " " + dataEntity.getString("name");
        if (memberRefResult.isHasRef()) {
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s %2$s不允许删除。", "PropertyDeleteValidator_3", "epm-epbs-opplugin", new Object[0]), name, memberRefResult.getMsg()));
        } else {
            // This branch runs only when no value reference was found, so the two errors never
            // appear together.
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            // Matches member rows that carry this property definition, whatever value they hold.
            QFilter qFilter = new QFilter("propertydefined", "=", dataEntity.getPkValue());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"), "memberid", qFilter.toArray());
            if(!dynamicObjects.isEmpty()){
                List<Long> memberIds = dynamicObjects.stream().map(o->o.getLong("memberid")).collect(Collectors.toList());
                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
                // Resolves base member ids into member beans from the cache of the same model and
                // dimension.
                List<MemberBean> members = epbsMemberCache.getMembersByBaseMemberIds(memberIds, null);
                // A set collapses duplicate labels, so a member with several rows is listed once
                // in the comma-joined message.
                Set<String> memberSet = members.stream().map(o -> o.getNumber() + " " + o.getNameString()).collect(Collectors.toSet());
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”已经被成员“%2$s”引用，不允许删除。", "PropertyDeleteValidator_2", "epm-epbs-opplugin", new Object[0]), name, String.join(",",memberSet)));
            }

        }
    }
}
