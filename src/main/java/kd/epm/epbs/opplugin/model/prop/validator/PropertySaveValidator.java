/*
 * Validates property saves. It runs the base checks, then handles each entity as either new or
 * existing. A new record (null id, or an id with no stored row) must have a number unique within
 * its dimension. For an existing record it loads the stored version and compares. A change of
 * datatype, of the referenced dimension for dimension properties, or of the time type for time
 * properties is refused when any member-property-value row points at the property. For types with
 * value lists, removing values that members use is refused.
 */
package kd.epm.epbs.opplugin.model.prop.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.opplugin.model.BaseSaveValidator;

public class PropertySaveValidator extends BaseSaveValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities != null) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String number = dataEntity.getString("number");
                Object pk = dataEntity.get("id");
                // isNew is also true when an id is set but no row with that id exists.
                boolean isNew = pk == null || !QueryServiceHelper.exists(getEntityKey(), pk);
                if (isNew) {
                    QFilter numberFilter = new QFilter("number", "=", number);
                    // The number and dimension filters are combined, so the same number may exist
                    // in another dimension.
                    boolean exists = QueryServiceHelper.exists(getEntityKey(), new QFilter[]{numberFilter, new QFilter("dimension", "=", dataEntity.getLong("dimension.id"))});
                    if (exists) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("维度内已存在编码为%s的属性。", "PropertySaveValidator_1", "epm-epbs-opplugin", new Object[0]), number));
                    }
                } else {
                    // Loads the stored version with only the fields compared below; dataEntity
                    // holds the edited values.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), getEntityKey(),
                            "datatype,timetype,model,refdimension,propvalues,propvalues.sourcename");
                    EpbsModelCache modelCache = EpbsModelCacheHelper.get(dynamicObject.getLong("model_id"));
                    String datatype = dynamicObject.getString("datatype");
                    // The type comes from the stored datatype, so the branches below follow the
                    // existing type.
                    PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(datatype);
                    // A datatype change is checked on its own; the dimension, time and value
                    // checks run only when the type is unchanged.
                    if (!Objects.equals(dataEntity.getString("datatype"), datatype)) {
                        if (existsMemberPropValRef(modelCache, pk)) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s已经被成员引用，不允许修改属性类别。", "PropertySaveValidator_2", "epm-epbs-opplugin", new Object[0]), dataEntity.getString("name")));
                        }
                    } else {
                        if (PropTypeEnum.DIMENSION == propTypeEnum) {
                            // Objects.equals tolerates null on either side, and the &&
                            // short-circuit runs the reference query only when the dimension
                            // actually differs.
                            if (!Objects.equals(dataEntity.get("refdimension"), dynamicObject.get("refdimension"))
                                    && existsMemberPropValRef(modelCache, pk)) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s已经被成员引用，不允许修改维度。", "PropertySaveValidator_4", "epm-epbs-opplugin", new Object[0]), dataEntity.getString("name")));
                            }
                        }
                        if (PropTypeEnum.TIME == propTypeEnum) {
                            if (!Objects.equals(dataEntity.getString("timetype"), dynamicObject.getString("timetype"))
                                    && existsMemberPropValRef(modelCache, pk)) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s已经被成员引用，不允许修改时间类型。", "PropertySaveValidator_3", "epm-epbs-opplugin", new Object[0]), dataEntity.getString("name")));
                            }
                        }
                        // Only types whose enum reports value lists compare removed values.
                        if (propTypeEnum.isHasPropValue()) {
                            // Ids of the value rows still present in the edited entity.
                            Set<String> ids = dataEntity.getDynamicObjectCollection("propvalues").stream().map(o -> o.getString("id")).collect(Collectors.toSet());
                            // Maps each stored value row id to its source name; on duplicate ids
                            // the later entry wins.
                            Map<String, String> dbMap = dynamicObject.getDynamicObjectCollection("propvalues").stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getLocaleString("sourcename").toString(), (o1, o2) -> o2));
                            // 复制键集合，避免移除时连带删除dbMap中的名称
                            Set<String> dbIds = new HashSet<>(dbMap.keySet());
                            // Leaves the stored values removed by this edit; for example, stored
                            // {1,2,3} and edited {1,3} give {2}.
                            dbIds.removeAll(ids);
                            if(!dbIds.isEmpty()){
                                // Looks only for member rows using a removed value of this
                                // property.
                                QFilter qFilter = new QFilter("propertydefined", "=", pk).and("propval", "in", dbIds);
                                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_membpropval"), "propval", qFilter.toArray());
                                // Each matching member row adds a name, so a value used by two
                                // members appears twice.
                                List<String>names = dynamicObjects.stream().map(o-> dbMap.get(o.getString("propval"))).collect(Collectors.toList());
                                if(!names.isEmpty()){
                                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s已经被成员引用，不允许删除。", "PropertySaveValidator_5", "epm-epbs-opplugin", new Object[0]), String.join(",", names)));
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断属性定义是否存在成员属性值引用
     */
    private boolean existsMemberPropValRef(EpbsModelCache modelCache, Object pkId) {
        // True when any member-property-value row points at the definition, regardless of which
        // value it holds.
        return QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_membpropval"), new QFilter("propertydefined", "=", pkId).toArray());
    }
}
