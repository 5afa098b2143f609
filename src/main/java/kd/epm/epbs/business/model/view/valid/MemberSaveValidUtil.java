package kd.epm.epbs.business.model.view.valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.model.MonthPeriodMemberEnum;

/**
 * Number checks for saving members. Each returns a message when the number is rejected, null
 * when it passes.
 */
public class MemberSaveValidUtil {

    /**
     * Same rule as the base save validator: starts with a letter or digit, then letters, digits,
     * underscores, dots or hyphens, and never two dots in a row.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[A-Za-z0-9][\\w.-]*$");

    /**
     * Counted in Java chars. The pattern admits only ASCII, because \w without the
     * UNICODE_CHARACTER_CLASS flag is [A-Za-z0-9_].
     */
    private static final int MAX_NUMBER_LENGTH = 50;

    /**
     * Numbers that preset members use: the period members (HY1, Q1, M01, ...), the data type tree
     * and the preset currencies.
     */
    private static final List<String> PRESET_NUMBERS;

    static {
        // The initial capacity of 32 leaves room for 26 numbers: 18 period members plus 6 data
        // type and 2 currency numbers.
        List<String> numbers = new ArrayList<>(32);
        for (MonthPeriodMemberEnum memberEnum : MonthPeriodMemberEnum.values()) {
            numbers.add(memberEnum.getNumber());
        }
        // 数据类型预置成员
        numbers.addAll(Arrays.asList("Budget", "Actual", "DataEntry", "BgControl", "Occupation", "Execute"));
        // 币种预置成员
        numbers.addAll(Arrays.asList("DC", "CNY"));
        // Read-only, so the shared list cannot change after class initialisation.
        PRESET_NUMBERS = Collections.unmodifiableList(numbers);
    }

    /**
     * Rejects an empty number, one over 50 characters, or one that breaks the number rule.
     */
    public static String checkBaseNumber(String number) {
        // A null number gets the same message as an empty one.
        if (number == null || number.isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "MemberSaveValidUtil_1", "epm-epbs-opplugin");
        }
        if (number.length() > MAX_NUMBER_LENGTH) {
            return ResManager.loadKDString("编码最多录入50个字符。", "MemberSaveValidUtil_2", "epm-epbs-opplugin");
        }
        // The pattern allows dots anywhere after the first character, so ".." is tested
        // separately. "a..b" fails and "a.b.c" passes.
        if (!NUMBER_PATTERN.matcher(number).matches() || number.contains("..")) {
            return ResManager.loadKDString("编码：1、只能使用半角字符；2、只能使用数字、字母需要区分大小写、小数点、下划线和减号组成，" +
                            "并且只能由数字、字母需要区分大小写开头；3、两个小数点之间必须由其他字符隔开。",
                    "MemberSaveValidUtil_3", "epm-epbs-opplugin");
        }
        return null;
    }

    /**
     * Rejects a number reserved for preset members, ignoring case, so "m01" is refused as well.
     */
    public static String checkNumber(String number) {
        // A null number matches nothing and passes, because equalsIgnoreCase returns false for
        // null.
        if (PRESET_NUMBERS.stream().anyMatch(n -> n.equalsIgnoreCase(number))) {
            return String.format(ResManager.loadKDString("编码“%s”为预置成员保留编码，不允许使用。", "MemberSaveValidUtil_4",
                    "epm-epbs-opplugin"), number);
        }
        return null;
    }
}
