/*
 * Fills in tree-member rows before saving and keeps each row's linked base member record in step.
 * The same code handles new and existing rows. For a new row it derives level and long number from
 * the parent and gives it the next dseq in its view. It also copies view group, dimension and
 * model from the view, and links the row to an existing tree member with the same number in the
 * view group. For every row it then creates or reloads the base member, copies a fixed set of
 * fields onto it, and saves the updated parents and the base members. After the transaction it
 * invalidates the member cache and refreshes the OLAP base per dimension. Static helpers build
 * unsaved member objects for callers.
 */
package kd.epm.epbs.opplugin.model.member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.MemberDao;
import kd.epm.epbs.common.enums.DataTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.opplugin.model.member.validator.MemberSaveValidator;

/**
 * 成员保存
 * 不用实现是增加还是修改
 * 需要参数
 * 1、父节点的id，如果没有值将其parent设为0--父节点的id
 * 2、所属视图id
 * 3、可以保存多条数据--支持批量加成员
 */
public class MemberSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Only these fields are copied from the tree row to the base member; any other base-member
     * field keeps its stored value.
     */
    private final String[] MEMBER_FIELDS = {
            "dimension", "number", "shownumber", "name", "shortname", "description",
            "sourcetype", "datatype"
    };

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MemberSaveValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // With no data entities there is nothing to prepare, and nothing is saved.
        if (dynamicObjects == null) {
            return;
        }
        DynamicObject[] members = new DynamicObject[dynamicObjects.length];

        List<DynamicObject> parents = new ArrayList<>(dynamicObjects.length);
        // Holds the running highest dseq per view. Several new rows for one view in one batch
        // therefore get consecutive numbers: a stored maximum of 10 gives 11, then 12, and the
        // store is queried only once.
        Map<Long, Integer> dseqMap = new HashMap<>(16);
        // Caches each view's parent, dimension and model, so the view is queried once per view id
        // in a batch.
        Map<Long, DynamicObject> viewMap = new HashMap<>(16);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];

            String number = dynamicObject.getString("number");
            String showNumber = dynamicObject.getString("shownumber");
            // An empty shownumber falls back to number, both on the row and on the base member
            // copied below.
            if (StringUtils.isEmpty(showNumber)) {
                showNumber = number;
                dynamicObject.set("shownumber", showNumber);
            }
            DynamicObject view = dynamicObject.getDynamicObject("view");
            if (view == null) {
                throw new KDBizException("view is null");
            }
            long viewId = view.getLong("id");
            // A row counts as new when it has no id or when no stored row has that id, so a row
            // carrying a pre-generated id is still treated as new.
            boolean isNew = dynamicObject.get("id") == null
                    || !QueryServiceHelper.exists(this.billEntityType.getName(), dynamicObject.get("id"));
            if (isNew) {// 新增

                Object parentObj = dynamicObject.get("parent");
                // The parent can arrive as a Long id or as a loaded object; null or 0L makes the
                // row a root.
                if (parentObj != null && !Objects.equals(parentObj, 0L)) {
                    Object pkValue;
                    if (parentObj instanceof Long) {
                        pkValue = parentObj;
                    } else {
                        pkValue = ((DynamicObject) parentObj).getPkValue();
                    }
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(pkValue,
                            this.billEntityType.getName(), "level,isleaf,longnumber");
                    // Adding a child makes the parent a non-leaf; the parents are saved together
                    // after the loop.
                    parent.set("isleaf", false);
                    parents.add(parent);
                    // 有父，则设置他的层次，长编码
                    dynamicObject.set("level", parent.getInt("level") + 1);
                    // Example: parent long number "A!B" and number "C" give "A!B!C" at the
                    // parent's level plus one; a result longer than 2000 characters rejects the
                    // save.
                    String longnumber = parent.getString("longnumber") + "!" + dynamicObject.getString(
                            "number");
                    if (longnumber.length() > 2000) {
                        throw new KDBizException(ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。",
                                "MemberSaveOp_1", "epm-epbs-opplugin"));
                    }
                    dynamicObject.set("longnumber", longnumber);
                } else {
                    // 本身就是根节点
                    dynamicObject.set("longnumber", dynamicObject.getString("number"));
                    dynamicObject.set("level", 1);
                    dynamicObject.set("dseq", 0);
                }
                // 获取视图已有的最大排序号
                int nextSeq = dseqMap.computeIfAbsent(viewId, k -> {
                    MemberDao memberDao = new MemberDao(this.billEntityType.getName());
                    return memberDao.getMaxSeq(viewId);
                }) + 1;
                dseqMap.put(viewId, nextSeq);
                dynamicObject.set("dseq", nextSeq);

                // 创建人
                dynamicObject.set("creator", UserUtils.getUserId());
                // 视图分组
                String viewEntity = view.getDynamicObjectType().getName();
                // The view is replaced by a query result that carries parent, dimension and model,
                // which the passed-in view reference may not include.
                view = viewMap.computeIfAbsent(viewId, k -> QueryServiceHelper.queryOne(viewEntity, "parent,dimension,model",
                        new QFilter[]{new QFilter("id", "=", viewId)}));
                dynamicObject.set("viewgp", view.getLong("parent"));
                // 维度
                dynamicObject.set("dimension", view.getLong("dimension"));
                // 模型
                dynamicObject.set("model", view.getLong("model"));
                // 数据类型
                if (dynamicObject.get("datatype") == null) {
                    dynamicObject.set("datatype", DataTypeEnum.DEFAULT.getCode());
                }
                if (dynamicObject.get("reftype") == null) {
                    dynamicObject.set("reftype", "0");
                }
                // 对应的树形结构的成员
                QFilter qFilter = new QFilter("viewgp", "=", dynamicObject.getLong("viewgp.id"));
                qFilter.and("number", "=", dynamicObject.getString("number"))
                        .and("reftype", "=", "0")
                        .and("dimension", "=", dynamicObject.getLong("dimension.id"));
                DynamicObject treeMember = BusinessDataServiceHelper.loadSingle(
                        this.billEntityType.getName(), "id,member",
                        qFilter.toArray());
                if (treeMember != null) {
                    // 保持一致
                    dynamicObject.set("refmember", treeMember.get("id"));
                    dynamicObject.set("member", treeMember.get("member"));
                }
            }

            DynamicObject baseMember = dynamicObject.getDynamicObject("member");
            BasedataProp memberProperty = (BasedataProp) this.billEntityType.getProperty("member");
            // A row without a base member gets a new base-member object with a global id. An
            // existing one is reloaded in full so that only the fields in MEMBER_FIELDS are
            // overwritten.
            if (baseMember == null) {
                baseMember = DynamicObjectUtils.newDynamicObject(memberProperty.getBaseEntityId());
                baseMember.set("id", GlobalIdUtil.genGlobalLongId());
                dynamicObject.set("member", baseMember);
            } else {
                baseMember = BusinessDataServiceHelper.loadSingle(baseMember.getPkValue(),
                        memberProperty.getBaseEntityId());
            }
            // 此处只设置这几个字段，其他的不更新
            for (String memberField : MEMBER_FIELDS) {
                baseMember.set(memberField, dynamicObject.get(memberField));
            }
            // 启用
            if (dynamicObject.get("enable") == null) {
                // Enable defaults to "1" only when the caller left it unset.
                dynamicObject.set("enable", "1");
            }
            members[i] = baseMember;
        }
        // 刷新父的信息
        SaveServiceHelper.save(parents.toArray(new DynamicObject[0]));

        // 保存基础成员信息
        SaveServiceHelper.save(members);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects == null) {
            return;
        }
        // Each dimension is refreshed against its own row's model.
        Map<Long, Long> dimensionModels = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dimensionModels.put(dynamicObject.getLong("dimension_id"), dynamicObject.getLong("model_id"));
        }
        for (Map.Entry<Long, Long> dimensionModel : dimensionModels.entrySet()) {
            // 清除成员缓存
            EpbsMemberCacheHelper.invalidate(dimensionModel.getKey());
            // Refreshes the OLAP base for the model and dimension pair after the member cache has
            // been cleared.
            BizModelInitHelper.updateOLAPBase(dimensionModel.getValue(), dimensionModel.getKey());
        }
    }

    /**
     * 工具方法，创建视图下的新成员
     */
    public static DynamicObject newMember(DynamicObject viewObj, String number, ILocaleString name,
                                          Long parent, String memberTreemodel) {
        // Builds an unsaved tree member with a fresh global id. Number also fills shownumber, name
        // also fills shortname, aggregation defaults to ADD and source type is PRESET. View group,
        // dimension and model come from the view object, so it must carry parent, dimension and
        // model.
        DynamicObject memberTree = DynamicObjectUtils.newDynamicObject(memberTreemodel);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("number", number);
        memberTree.set("shownumber", number);
        memberTree.set("aggoprt", AggoprtEnum.ADD.getValue());
        memberTree.set("name", name);
        memberTree.set("shortname", name);
        memberTree.set("sourcetype", MemberSourceTypeEnum.PRESET.getValue());
        memberTree.set("view", viewObj);
        memberTree.set("viewgp", viewObj.get("parent"));
        memberTree.set("dimension", viewObj.get("dimension"));
        memberTree.set("model", viewObj.get("model"));
        memberTree.set("parent", parent);
        return memberTree;
    }

    public static DynamicObject newMemberCustomAggoprt(AggoprtEnum aggoprtEnum, DynamicObject viewObj, String number,
                                                       ILocaleString name,
                                                       Long parent, String memberTreemodel) {
        // Reuses newMember and then overwrites only the aggregation operator with the one given.
        DynamicObject memberTree = newMember(viewObj, number, name, parent, memberTreemodel);
        memberTree.set("aggoprt", aggoprtEnum.getValue());
        return memberTree;
    }
}
