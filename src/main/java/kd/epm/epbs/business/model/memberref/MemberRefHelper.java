package kd.epm.epbs.business.model.memberref;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Finds member property values of a model that still hold given ids: tree member ids (a
 * dimension property pointing at a member) or, after setPropValue(true), property value ids.
 */
public class MemberRefHelper {

    private final long modelId;

    /**
     * True when the ids checked are property values rather than members; only the message
     * changes.
     */
    private boolean propValue;

    private MemberRefHelper(long modelId) {
        this.modelId = modelId;
    }

    /**
     * The dimension is that of the members or property checked. It does not narrow the search:
     * a member is referenced from the property values of other dimensions.
     */
    public static MemberRefHelper getInstance(long modelId, long dimensionId) {
        return new MemberRefHelper(modelId);
    }

    /**
     * Set before hasRef. It changes only the wording of the message, never the query.
     */
    public void setPropValue(boolean propValue) {
        this.propValue = propValue;
    }

    /**
     * The message names the member holding the first referencing value, and is meant to be
     * followed by a "not allowed to delete" text.
     */
    public MemberRefResult hasRef(List<Long> ids) {
        // Returns early, before an "in" filter with no values is built.
        if (ids.isEmpty()) {
            return new MemberRefResult(false, null);
        }
        // propval is a string column, so the ids are compared as strings.
        List<String> values = ids.stream().map(String::valueOf).collect(Collectors.toList());
        // Limited to this model. Values of every dimension and property are searched.
        QFilter filter = new QFilter("model", "=", modelId).and("propval", "in", values);
        // Only the first matching value is read, so the message names one member.
        DynamicObject propVal = QueryServiceHelper.queryOne(EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_membpropval"),
                "memberid,dimension", filter.toArray());
        if (propVal == null) {
            return new MemberRefResult(false, null);
        }
        // memberid is a base member id of the holder's own dimension, which for a dimension
        // property is not the dimension checked here.
        long memberId = propVal.getLong("memberid");
        // Uses the cache of the holder's dimension, taken from the value row, not the dimension
        // given to getInstance.
        List<MemberBean> members = EpbsMemberCacheHelper.get(modelId, propVal.getLong("dimension"))
                .getMembersByBaseMemberIds(Collections.singletonList(memberId), null);
        // When the cache has no member for the id, the message shows the id itself.
        String memberName = members.isEmpty() ? String.valueOf(memberId)
                : members.get(0).getNumber() + " " + members.get(0).getNameString();
        // The two modes differ only in the message. The query is the same.
        if (propValue) {
            return new MemberRefResult(true, String.format(ResManager.loadKDString("属性值被成员“%s”引用，",
                    "MemberRefHelper_1", "epm-epbs-opplugin"), memberName));
        }
        return new MemberRefResult(true, String.format(ResManager.loadKDString("成员被成员“%s”的属性值引用，",
                "MemberRefHelper_2", "epm-epbs-opplugin"), memberName));
    }
}
