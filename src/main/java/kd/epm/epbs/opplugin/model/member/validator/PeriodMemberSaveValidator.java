/*
 * Rejects period members whose start date falls after their end date, comparing both dates as
 * single integers built from year, month and day.
 */
package kd.epm.epbs.opplugin.model.member.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PeriodMemberSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null) {
            for (ExtendedDataEntity e : dataEntities) {
                DynamicObject dataEntity = e.getDataEntity();
                int startYear = dataEntity.getInt("startyear");
                int startMonth = dataEntity.getInt("startmonth");
                int startDay = dataEntity.getInt("startday");
                int endYear = dataEntity.getInt("endyear");
                int endMonth = dataEntity.getInt("endmonth");
                int endDay = dataEntity.getInt("endday");
                // For months 1–12 and days 1–31, month*50+day stays below 1000 and day below 50,
                // so the order is kept. For example, 2023-03-15 gives 2023000+150+15 = 2023165.
                int startDate = startYear * 1000 + startMonth * 50 + startDay;
                int endDate = endYear * 1000 + endMonth * 50 + endDay;
                // Equal dates pass, so a one-day period is accepted.
                if (startDate > endDate) {
                    addErrorMessage(e, ResManager.loadKDString("结束日期必须晚于开始日期。", "PeriodMemberSaveValidator_1", "epm-epbs-opplugin"));
                }

            }
        }
    }
}
