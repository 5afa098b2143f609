/*
 * Operation plugin whose only job is to register MemberAddNewValidator, so that new-member checks
 * run before the add operation's transaction.
 */
package kd.epm.epbs.opplugin.model.member;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.epbs.opplugin.model.member.validator.MemberAddNewValidator;

public class MemberAddNewOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MemberAddNewValidator());
    }
}
