/*
 * Turns a newly built preset member into a reference to a member already stored, if the lookup
 * found one; a null lookup result leaves the member unchanged.
 */
package kd.epm.epbs.opplugin.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;

public class MemberPresetUtils {

    public static void fillMemberNotNull(DynamicObject memberDb,DynamicObject member){
        if(memberDb!=null){
            member.set("reftype",MemberRefTypeEnum.REF.getValue());
            member.set("refmember",memberDb.getLong("id"));
            member.set("member",memberDb.get("member"));
        }
    }
}
