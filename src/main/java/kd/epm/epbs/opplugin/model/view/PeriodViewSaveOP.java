/*
 * Extends view saving so that a period view also gets half-year, quarter and month members under
 * the root that the parent creates. It handles each non-group view whose member tree has no member
 * below level 1. It picks the levels to build from the period type and the half-year and quarter
 * flags, and hangs each new member under the nearest level already built. It then saves halves,
 * quarters and months in that order. setPeriodMember sets each member's number and date range from
 * the view's start date, and the caches of the models touched are invalidated at the end.
 */
package kd.epm.epbs.opplugin.model.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.MonthPeriodMemberEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateBean;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.opplugin.model.member.MemberSaveOp;

/**
 * 期间视图保存
 *
 */
public class PeriodViewSaveOP extends ViewSaveOP {

    /**
     * Adds nothing beyond the parent's validators, so period views go through the same view save
     * validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * The parent fills a missing model from the view's dimension; nothing period-specific is
     * needed before the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The parent must run first: it creates the level 1 root member queried below, and it
        // skips views that already have any tree member.
        super.endOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects != null) {
            // Model ids from the whole batch; the set collapses duplicates so each model cache is
            // invalidated once after the loop.
            final Set<Long> modelSet = new HashSet<>( 16);

            for (DynamicObject viewObj : dynamicObjects) {
                if (viewObj.getBoolean("isgroup")) {
                    continue;
                }
                // Fresh lists per view, so each view's members go out in that view's own save
                // calls; the batch length is only a capacity hint.
                List<DynamicObject> hySaves = new ArrayList<>(dynamicObjects.length);
                List<DynamicObject> qSaves = new ArrayList<>(dynamicObjects.length);
                List<DynamicObject> mSaves = new ArrayList<>(dynamicObjects.length);
                long modelId = viewObj.getLong("model_id");

                modelSet.add(modelId);

                long dimensionId = viewObj.getLong("dimension_id");
                long viewId = viewObj.getLong("id");

                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                // The dimension type id is read through the model's own metadata entity for
                // dimensions, and that type names the member tree entity the period members are
                // stored in.
                DynamicObject dimension = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_dimension"), "dtypeid", new QFilter("id", "=", dimensionId).toArray());
                DimTypeBean dimTypeBean = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dtypeid"));
                String memberTreeModel = dimTypeBean.getMemberTreemodel();
                // A member below level 1 means the period members were built on an earlier save,
                // so the view is left alone; a view holding only its root still gets them.
                if (QueryServiceHelper.exists(memberTreeModel, new QFilter("view", "=", viewId).and("level", ">", 1).toArray())) {
                    continue;
                }

                String periodType = viewObj.getString("periodtype");
                boolean isCreHalf = viewObj.getBoolean("iscrehalf");
                boolean isCreQuarter = viewObj.getBoolean("iscrequarter");
                // 默认作为根节点
                DynamicObject root = QueryServiceHelper.queryOne(memberTreeModel, "id", new QFilter("view", "=", viewId)
                        .and("level", "=", 1).toArray());
                // 按所选项依次生成半年、季度、月份成员，并挂到已生成的上一级成员下，没有上一级时挂到根节点
                if (PeriodTypeEnum.MONTH.getValue().equals(periodType)
                    || PeriodTypeEnum.QUARTER.getValue().equals(periodType)
                    || PeriodTypeEnum.HALF_YEAR.getValue().equals(periodType)) {
                    // Every parent id starts at the root, so a skipped level makes the next one
                    // hang from the root: with halves off and quarters on, Q1 to Q4 sit under the
                    // root; with both off, M01 to M12 do.
                    long rootId = root.getLong("id");
                    long hy1Id = rootId;
                    long hy2Id = rootId;
                    long q1Id = rootId;
                    long q2Id = rootId;
                    long q3Id = rootId;
                    long q4Id = rootId;
                    // Halves are built for any of the three period types when the flag is set, and
                    // each half becomes the default parent of its two quarters, so without
                    // quarters M01 to M06 land under HY1 and M07 to M12 under HY2.
                    if (isCreHalf) {
                        DynamicObject hy1 = setPeriodMember(MonthPeriodMemberEnum.HY1, rootId, memberTreeModel, viewObj);
                        hySaves.add(hy1);
                        hy1Id = hy1.getLong("id");
                        q1Id = hy1Id;
                        q2Id = hy1Id;
                        DynamicObject hy2 = setPeriodMember(MonthPeriodMemberEnum.HY2, rootId, memberTreeModel, viewObj);
                        hySaves.add(hy2);
                        hy2Id = hy2.getLong("id");
                        q3Id = hy2Id;
                        q4Id = hy2Id;
                    }
                    // Quarters are skipped for a half-year view even when the quarter flag is set,
                    // because that view keeps no level below the half year.
                    if (isCreQuarter && (PeriodTypeEnum.MONTH.getValue().equals(periodType)
                            || PeriodTypeEnum.QUARTER.getValue().equals(periodType))) {
                        DynamicObject q1 = setPeriodMember(MonthPeriodMemberEnum.Q1, hy1Id, memberTreeModel, viewObj);
                        qSaves.add(q1);
                        q1Id = q1.getLong("id");
                        DynamicObject q2 = setPeriodMember(MonthPeriodMemberEnum.Q2, hy1Id, memberTreeModel, viewObj);
                        qSaves.add(q2);
                        q2Id = q2.getLong("id");
                        DynamicObject q3 = setPeriodMember(MonthPeriodMemberEnum.Q3, hy2Id, memberTreeModel, viewObj);
                        qSaves.add(q3);
                        q3Id = q3.getLong("id");
                        DynamicObject q4 = setPeriodMember(MonthPeriodMemberEnum.Q4, hy2Id, memberTreeModel, viewObj);
                        qSaves.add(q4);
                        q4Id = q4.getLong("id");
                    }
                    // Months are built only for a month view, three under each quarter id,
                    // whatever those ids resolved to above.
                    if (PeriodTypeEnum.MONTH.getValue().equals(periodType)) {
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M01, q1Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M02, q1Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M03, q1Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M04, q2Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M05, q2Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M06, q2Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M07, q3Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M08, q3Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M09, q3Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M10, q4Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M11, q4Id, memberTreeModel, viewObj));
                        mSaves.add(setPeriodMember(MonthPeriodMemberEnum.M12, q4Id, memberTreeModel, viewObj));
                    }
                }
                // Same option values as the parent uses when it saves the root member.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("validPreset", "0");
                // Parents are saved before children, halves then quarters then months, each group
                // in one save call, so every child's parent id refers to a member already stored
                // in this view's tree.
                if (!hySaves.isEmpty()) {
                    OperationResultUtil.executeOperate("save", memberTreeModel, hySaves.toArray(new DynamicObject[0]), option);
                }
                if (!qSaves.isEmpty()) {
                    OperationResultUtil.executeOperate("save", memberTreeModel, qSaves.toArray(new DynamicObject[0]), option);
                }
                if (!mSaves.isEmpty()) {
                    OperationResultUtil.executeOperate("save", memberTreeModel, mSaves.toArray(new DynamicObject[0]), option);
                }
            }
            // Cleared after all views are processed so later reads of these models see the new
            // members.
            for (Long modelId : modelSet) {
                EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            }
        }
    }

    /**
     * 设置期间成员
     *
     */
    private DynamicObject setPeriodMember(MonthPeriodMemberEnum memberEnum, Long parent, String memberTreeModel,
                                          DynamicObject viewObj) {
        // The member is created under the given parent with the enum's number and localized name,
        // and its id is what the next level uses as parent.
        DynamicObject member = MemberSaveOp.newMember(viewObj, memberEnum.getNumber(), memberEnum.getBridge()
                .getLocaleString(), parent, memberTreeModel);
        boolean isDefault = viewObj.getBoolean("isdefault");
        String viewNumber = viewObj.getString("number");
        // A non-default view prefixes its own number to both number and show number so members of
        // different views don't collide: for view PV2 a member number N becomes PV2N.
        if (!isDefault) {
            member.set("number", viewNumber + member.getString("number"));
            member.set("shownumber", viewNumber + member.getString("shownumber"));
        }
        int startYear = viewObj.getInt("startyear");
        int startMonth = viewObj.getInt("startmonth");
        int startDay = viewObj.getInt("startday");
        // Both bounds come from this member's enum, computed from the view's start year, month and
        // day, so a view starting mid-year shifts every member's range with it.
        DateBean startDayBean = memberEnum.getStartDay(startYear, startMonth, startDay);
        DateBean endDayBean = memberEnum.getEndDay(startYear, startMonth, startDay);
        member.set("startyear", startDayBean.getYear());
        member.set("startmonth", startDayBean.getMonth());
        member.set("startday", startDayBean.getDay());

        member.set("endyear", endDayBean.getYear());
        member.set("endmonth", endDayBean.getMonth());
        member.set("endday", endDayBean.getDay());
        return member;
    }
}
