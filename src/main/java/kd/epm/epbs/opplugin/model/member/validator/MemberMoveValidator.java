/*
 * Applies exactly the base edit checks to member moves: permission, existence and preset root.
 */
package kd.epm.epbs.opplugin.model.member.validator;

/**
 * 成员移动校验器
 */
public class MemberMoveValidator extends BaseMemberEditValidator {

    @Override
    public void validate() {
        super.validate();
    }

}
