/*
 * Saves views and builds the root of each new view's member tree. Before the transaction, a view
 * with no model takes the model of its dimension. After the transaction, each non-group view whose
 * member tree is still empty gets a root member named after its dimension, saved through a save
 * operation and followed by preset members from MemberPresetFactory. Period views also get a fixed
 * root name and the view's date range. Model caches of every processed view are invalidated last.
 */
package kd.epm.epbs.opplugin.model.view;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.member.MemberSaveOp;
import kd.epm.epbs.opplugin.model.member.preset.MemberPresetFactory;
import kd.epm.epbs.opplugin.model.view.validator.ViewSaveValidator;

/**
 * 视图保存
 *
 */
public class ViewSaveOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // ViewSaveValidator is added after whatever validators the parent registers.
        e.addValidator(new ViewSaveValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        final DynamicObject[] dynamicObjects = e.getDataEntities();
        // 未传模型时从维度加载模型
        for (final DynamicObject viewObj : dynamicObjects) {
            // The dimension must be set on every view, because its key is what loads the model
            // when the model is missing.
            DynamicObject dimension = viewObj.getDynamicObject("dimension");
            DynamicObject model =viewObj.getDynamicObject("model");
            if(model == null) {
                // Only the model field is loaded, and it is copied onto the view so the view is
                // saved with a model.
                dimension = BusinessDataServiceHelper.loadSingle(dimension.getPkValue(), dimension.getDataEntityType().getName(), "model");
                viewObj.set("model", dimension.get("model"));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();

        if (dynamicObjects == null) {
            return;
        }

        final Set<Long> modelSet = new HashSet<>( 16);
        for (DynamicObject viewObj : dynamicObjects) {
            // Model ids are collected before the group check, so group views also have their model
            // cache cleared.
            long modelId = viewObj.getLong("model_id");

            modelSet.add(modelId);

            if (viewObj.getBoolean("isgroup")) {
                continue ;
            }
            DynamicObject dimension = viewObj.getDynamicObject("dimension");
            // The dimension is loaded in full so that dtypeid.id and name can be read from it, and
            // it is put back on the view for later steps such as the preset factory.
            dimension = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(),
                dimension.getDataEntityType().getName());
            // 用完整加载的维度替换视图上的维度
            viewObj.set("dimension", dimension);
            DimTypeBean dimTypeBean = DimTypeCacheHelper.get()
                .getDimTypeById(dimension.getLong("dtypeid.id"));
            String memberTreeModel = dimTypeBean.getMemberTreemodel();
            // 视图对应的树已经存在，则不需要生成
            if (QueryServiceHelper.exists(memberTreeModel, new QFilter[]{new QFilter(
                "view", "=", viewObj.get("id"))})) {
                continue;
            }
            ILocaleString name = dimension.getLocaleString("name");

            // A parent of 0 makes this the root of the tree; it takes the view's number and the
            // dimension's name, and its aggregation is set to skip.
            DynamicObject rootMember = MemberSaveOp.newMember(viewObj, viewObj.getString("number"), name, 0L, memberTreeModel);
            rootMember.set("aggoprt", AggoprtEnum.SKIP.getValue());
            //如果是期间视图设置一些固定值
            if (DimTypeEnum.Period.getValue().equals(dimTypeBean.getType())) {
                rootMember.set("name", ResManager.getLocaleString("年",
                    "ViewSaveOP_1", "epm-epbs-opplugin"));
                rootMember.set("startyear", viewObj.getString("startyear"));
                rootMember.set("startmonth", viewObj.getString("startmonth"));
                rootMember.set("startday", viewObj.getString("startday"));
                rootMember.set("endyear", viewObj.getString("endyear"));
                rootMember.set("endmonth", viewObj.getString("endmonth"));
                rootMember.set("endday", viewObj.getString("endday"));
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("validPreset", "0");

            // Any failure, including the exception raised for an unsuccessful result, is rethrown
            // as a KDBizException carrying the stack trace text, so presets are never built
            // without a saved root.
            try {
                OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "save", memberTreeModel, new DynamicObject[]{rootMember}, option);
                if (!operationResult.isSuccess()) {
                    OperationResultUtil.throwOperationResult(operationResult);
                }
            } catch (Exception ex) {
                throw new KDBizException(CommonServiceHelper.getStackTraceStr(ex));
            }

            //生成预置节点
            MemberPresetFactory.doCreatePreset(viewObj, dimTypeBean,
                rootMember, option, this.operationResult);

        }

        // Cleared after the whole batch, so each model is invalidated once even when several views
        // share it.
        for (Long modelId : modelSet) {
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        }
    }
}
