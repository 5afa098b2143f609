/*
 * Save validator that checks each entity's number field against a code format and attaches one
 * localized error to every entity whose number fails.
 */
package kd.epm.epbs.opplugin.model;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BaseSaveValidator extends AbstractValidator {
    /**
     * Requires one leading ASCII letter or digit, then any number of letters, digits, underscores,
     * dots or hyphens; for example "A1.b-c" matches, while ".ab" and "_ab" fail on the first
     * character.
     */
    public static final String regex = "^[A-Za-z0-9][\\w.-]*$";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities=this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String number = dataEntity.getString("number");
            // The pattern alone accepts "a..b", so consecutive dots are rejected by the contains
            // test; a code failing either test gets the same single message.
            if (!Pattern.compile(regex).matcher(number).matches() || number.contains("..")) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("编码：1、只能使用半角字符；2、只能使用数字、字母需要区分大小写、小数点、下划线和减号组成，" +
                                        "并且只能由数字、字母需要区分大小写开头；3、两个小数点之间必须由其他字符隔开；4、最多录入50个字符。",
                                "BaseSaveValidator_2", "epm-epbs-opplugin", new Object[0]));
            }
        }
    }
}
