package kd.epm.epbs.common.enums.model;

import java.time.LocalDate;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.DateBean;

/**
 * The preset half-year, quarter and month members of a period view. Each one covers a number of
 * months counted from the start of the view's fiscal year: a view starting on 2024-04-01 has M01
 * from 2024-04-01 to 2024-04-30 and HY2 from 2024-10-01 to 2025-03-31.
 */
public enum MonthPeriodMemberEnum {

    /**
     * Offset and count tile the fiscal year. The halves, the quarters and the months each cover
     * months 0 to 11 exactly once.
     */
    HY1(new MultiLangEnumBridge("上半年", "MonthPeriodMemberEnum_1", "epm-epbs-common"), 0, 6),
    HY2(new MultiLangEnumBridge("下半年", "MonthPeriodMemberEnum_2", "epm-epbs-common"), 6, 6),

    Q1(new MultiLangEnumBridge("第一季度", "MonthPeriodMemberEnum_3", "epm-epbs-common"), 0, 3),
    Q2(new MultiLangEnumBridge("第二季度", "MonthPeriodMemberEnum_4", "epm-epbs-common"), 3, 3),
    Q3(new MultiLangEnumBridge("第三季度", "MonthPeriodMemberEnum_5", "epm-epbs-common"), 6, 3),
    Q4(new MultiLangEnumBridge("第四季度", "MonthPeriodMemberEnum_6", "epm-epbs-common"), 9, 3),

    /**
     * M01 is the first fiscal month, whatever calendar month the view starts in.
     */
    M01(new MultiLangEnumBridge("1月", "MonthPeriodMemberEnum_7", "epm-epbs-common"), 0, 1),
    M02(new MultiLangEnumBridge("2月", "MonthPeriodMemberEnum_8", "epm-epbs-common"), 1, 1),
    M03(new MultiLangEnumBridge("3月", "MonthPeriodMemberEnum_9", "epm-epbs-common"), 2, 1),
    M04(new MultiLangEnumBridge("4月", "MonthPeriodMemberEnum_10", "epm-epbs-common"), 3, 1),
    M05(new MultiLangEnumBridge("5月", "MonthPeriodMemberEnum_11", "epm-epbs-common"), 4, 1),
    M06(new MultiLangEnumBridge("6月", "MonthPeriodMemberEnum_12", "epm-epbs-common"), 5, 1),
    M07(new MultiLangEnumBridge("7月", "MonthPeriodMemberEnum_13", "epm-epbs-common"), 6, 1),
    M08(new MultiLangEnumBridge("8月", "MonthPeriodMemberEnum_14", "epm-epbs-common"), 7, 1),
    M09(new MultiLangEnumBridge("9月", "MonthPeriodMemberEnum_15", "epm-epbs-common"), 8, 1),
    M10(new MultiLangEnumBridge("10月", "MonthPeriodMemberEnum_16", "epm-epbs-common"), 9, 1),
    M11(new MultiLangEnumBridge("11月", "MonthPeriodMemberEnum_17", "epm-epbs-common"), 10, 1),
    M12(new MultiLangEnumBridge("12月", "MonthPeriodMemberEnum_18", "epm-epbs-common"), 11, 1);

    private final MultiLangEnumBridge bridge;

    /**
     * Months from the start of the fiscal year to the member's first month.
     */
    private final int monthOffset;

    /**
     * Length in months. Offset plus count never exceeds 12.
     */
    private final int monthCount;

    MonthPeriodMemberEnum(MultiLangEnumBridge bridge, int monthOffset, int monthCount) {
        this.bridge = bridge;
        this.monthOffset = monthOffset;
        this.monthCount = monthCount;
    }

    /**
     * The member number, the same as the constant's name (HY1, Q1, M01, ...).
     */
    public String getNumber() {
        // Renaming a constant changes the stored member number and the numbers reserved by the
        // member save check.
        return name();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * First day of the member in a view whose fiscal year starts on the given date.
     */
    public DateBean getStartDay(int startYear, int startMonth, int startDay) {
        // Each start is offset from the fiscal start date, not from the previous member. A start
        // on the 31st therefore clamps per month: 2024-01-31 gives M02 a start of 2024-02-29.
        // LocalDate.of throws for an impossible start date.
        return toDateBean(LocalDate.of(startYear, startMonth, startDay).plusMonths(monthOffset));
    }

    /**
     * Last day of the member: the day before the start of the month after its last month.
     */
    public DateBean getEndDay(int startYear, int startMonth, int startDay) {
        // Q4 of a view starting 2024-04-01: plus 12 months is 2025-04-01, minus one day is
        // 2025-03-31. Starts and ends share the same base, so each end is the day before the next
        // member's start.
        return toDateBean(LocalDate.of(startYear, startMonth, startDay).plusMonths(monthOffset + monthCount).minusDays(1));
    }

    private static DateBean toDateBean(LocalDate date) {
        return new DateBean(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }
}
