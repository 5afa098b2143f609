/*
 * Blocks deletion of base data objects that are enabled, referenced by a dimension, or referenced
 * by a model relation entity. For each entity in the batch it runs three single-row queries by id.
 * It records each failing entity's name and the entity itself in a pair of parallel lists per
 * check. It then emits one error per recorded hit, so an entity failing two checks gets two
 * separate messages.
 */
package kd.epm.epbs.opplugin.bd.manager.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseObjectDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] extendedDataEntities = getDataEntities();

        //已启用时不允许删除
        List<String> statusList = new ArrayList<>(16);
        // Entry i here is the entity whose name is at index i of statusList. The message loop
        // below relies on the two lists staying the same length and order.
        List<ExtendedDataEntity> dyStatusList = new ArrayList<>();
        //如果被维度引用时不允许删除
        List<String> refDimlist = new ArrayList<>(16);
        // Parallel to refDimlist in the same way.
        List<ExtendedDataEntity> dyRefDimlist = new ArrayList<>();
        //如果被多维模型引用时不允许删除
        List<String> refBizModellist = new ArrayList<>(16);
        // Parallel to refBizModellist in the same way.
        List<ExtendedDataEntity> dyRefBizModellist = new ArrayList<>();

        if (extendedDataEntities != null) {
            for (int i = 0; i < dataEntities.length; ++i) {
                // Every check reads the id field of the row, so three queries run per entity: a
                // batch of 5 costs 15 queries.
                DynamicObject dot = dataEntities[i].getDataEntity();

                //校验启用状态
                if (isEnabled(dot.getLong("id"))) {
                    statusList.add(dot.getString("name"));
                    dyStatusList.add(dataEntities[i]);
                }
                //校验维度引用
                if (isRefDim(dot.getLong("id"))) {
                    refDimlist.add(dot.getString("name"));
                    dyRefDimlist.add(dataEntities[i]);
                }
                //校验模型被引用
                if (isRefBizModel(dot.getLong("id"))) {
                    refBizModellist.add(dot.getString("name"));
                    dyRefBizModellist.add(dataEntities[i]);
                }
            }
        }


        // Each message fills the name into the localized template and attaches it to the entity at
        // the same index.
        if(statusList.size() > 0){
            for (int i = 0; i < statusList.size(); i++){
                addErrorMessage(dyStatusList.get(i), String.format(ResManager.loadKDString("实体”%s”已启用，不允许删除。",
                        "BaseObjectDeleteValidator_1",
                        "epm-epbs-opplugin"), statusList.get(i)));
            }
        }

        // Dimension-reference errors come after all enabled-status errors.
        if(refDimlist.size() > 0){
            for (int i = 0; i < refDimlist.size(); i++){
                addErrorMessage(dyRefDimlist.get(i), String.format(ResManager.loadKDString("实体”%s”被维度引用，不允许删除。",
                        "BaseObjectDeleteValidator_2",
                        "epm-epbs-opplugin"), refDimlist.get(i)));
            }
        }

        // Model-reference errors come last.
        if(refBizModellist.size() > 0){
            for (int i = 0; i < refBizModellist.size(); i++){
                addErrorMessage(dyRefBizModellist.get(i), String.format(ResManager.loadKDString("实体”%s”被多维模型引用，不允许删除。",
                        "BaseObjectDeleteValidator_3",
                        "epm-epbs-opplugin"), refBizModellist.get(i)));
            }
        }

    }

    /**
     * 校验启用状态
     * @return  true - 已启用，不允许删除； false - 未启用，可以删除。
     */
    private boolean isEnabled(long id){

        // Reads the object's row by id. If no row exists, the object is treated as not enabled.
        DynamicObject baseDataObject = QueryServiceHelper.queryOne("epbs_basedataobject","id,number,enable,name",
                new QFilter("id", "=",id).toArray());
        if(baseDataObject == null){
            return false;
        }

        String enable = baseDataObject.getString("enable");
        // Only the exact string "1" counts as enabled; any other value, including null, allows
        // deletion.
        if("1".equals(enable)){
            return true;
        }
        return false;
    }

    /**
     * 校验维度引用
     * @return  true - 被维度引用，不允许删除； false - 没被维度引用，可以删除。
     */
    private boolean isRefDim(long id){

        // The mere existence of one dimension row whose basedataid equals the id blocks deletion.
        // Only the id column is fetched for the existence test.
        DynamicObject refFrom = QueryServiceHelper.queryOne("emr_dimension","id",
                new QFilter("basedataid", "=", id).toArray());
        if(refFrom != null){
            return true;
        }
        return false;
    }

    /**
     * 校验模型的引用
     * @return  true - 被模型引用，不允许删除； false - 没被模型引用，可以删除。
     */
    private boolean isRefBizModel(long id){

        // This is the same existence test, run against emr_relationmodelentity.
        DynamicObject refFrom = QueryServiceHelper.queryOne("emr_relationmodelentity","id",
                new QFilter("basedataid", "=", id).toArray());
        if(refFrom != null){
            return true;
        }
        return false;
    }
}
