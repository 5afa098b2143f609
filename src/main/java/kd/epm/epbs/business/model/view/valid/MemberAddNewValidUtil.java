package kd.epm.epbs.business.model.view.valid;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Checks whether a member may get a new child.
 */
public class MemberAddNewValidUtil {

    /**
     * Returns a message when the parent is missing from the dimension, is disabled, or (when
     * checkIspreset) is a reference member or a preset member other than the root; null otherwise.
     */
    public static String check(EpbsModelCache modelCache, EpbsMemberCache memberCache, Long parentId, boolean checkIspreset) {
        // The checks run in order and return the first failure: missing parent, reference member,
        // disabled, preset. An id from another dimension counts as missing.
        MemberBean parent = memberCache.getMemberMap().get(parentId);
        if (parent == null) {
            return ResManager.loadKDString("上级成员不存在。", "MemberAddNewValidUtil_1", "epm-epbs-opplugin");
        }
        // Every message names the parent as number and name joined by a space.
        String parentName = parent.getNumber() + " " + parent.getNameString();
        // The preset trees of a second view hang under reference members (the data type tree under
        // Actual), and they are saved without the preset check.
        if (checkIspreset && MemberRefTypeEnum.REF.getValue().equals(parent.getRefType())) {
            return String.format(ResManager.loadKDString("上级成员“%s”为引用成员，不允许新增下级成员。", "MemberAddNewValidUtil_2",
                    "epm-epbs-opplugin"), parentName);
        }
        // Applies whether or not checkIspreset is set.
        if (!parent.isEnable()) {
            return String.format(ResManager.loadKDString("上级成员“%s”已禁用，不允许新增下级成员。", "MemberAddNewValidUtil_3",
                    "epm-epbs-opplugin"), parentName);
        }
        // The root of a preset tree may take children; the other preset members may not.
        if (checkIspreset && MemberSourceTypeEnum.PRESET.getValue().equals(parent.getSourceType()) && parent.getLevel() != 1) {
            return String.format(ResManager.loadKDString("上级成员“%s”为预置成员，不允许新增下级成员。", "MemberAddNewValidUtil_4",
                    "epm-epbs-opplugin"), parentName);
        }
        // Null means the child may be added.
        return null;
    }
}
