package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * All tree members of one dimension, across its views, read from the store when it is built.
 * EpbsMemberCacheHelper keeps it until the dimension is invalidated.
 */
public class EpbsMemberCache {

    /**
     * Members by tree member id, in dseq order.
     */
    private final Map<Long, MemberBean> memberMap = new LinkedHashMap<>(16);

    /**
     * Child members by parent id, in dseq order.
     */
    private final Map<Long, List<MemberBean>> childrenMap = new LinkedHashMap<>(16);

    EpbsMemberCache(String memberTreeModel, long dimensionId) {
        // Ordering by dseq makes both maps and every children list follow dseq, which sets sibling
        // order in getAllChildIncludeSelf.
        for (DynamicObject row : QueryServiceHelper.query(memberTreeModel,
                "id,number,name,parent,view,member,level,enable,reftype,member.sourcetype",
                new QFilter("dimension", "=", dimensionId).toArray(), "dseq")) {
            MemberBean bean = new MemberBean();
            bean.setId(row.getLong("id"));
            bean.setNumber(row.getString("number"));
            bean.setName(row.getString("name"));
            bean.setParentId(row.getLong("parent"));
            bean.setViewId(row.getLong("view"));
            bean.setMemberId(row.getLong("member"));
            bean.setLevel(row.getInt("level"));
            bean.setEnable(row.getBoolean("enable"));
            bean.setRefType(row.getString("reftype"));
            bean.setSourceType(row.getString("member.sourcetype"));
            memberMap.put(bean.getId(), bean);
            // Roots sit under their parent id 0, so that list holds the roots of every view of the
            // dimension.
            childrenMap.computeIfAbsent(bean.getParentId(), k -> new ArrayList<>()).add(bean);
        }
    }

    /**
     * The member followed by all its descendants (parent before children); empty when the member
     * is not in this dimension.
     */
    public List<MemberBean> getAllChildIncludeSelf(Long id) {
        List<MemberBean> result = new ArrayList<>();
        MemberBean self = memberMap.get(id);
        if (self != null) {
            addWithChildren(self, result);
        }
        return result;
    }

    private void addWithChildren(MemberBean member, List<MemberBean> result) {
        result.add(member);
        // Parent ids must form a tree: a row that is its own ancestor would recurse without end.
        for (MemberBean child : childrenMap.getOrDefault(member.getId(), new ArrayList<>())) {
            addWithChildren(child, result);
        }
    }

    /**
     * The cached map itself, so a change here is seen by every user of this dimension's cache.
     */
    public Map<Long, MemberBean> getMemberMap() {
        return memberMap;
    }

    /**
     * The tree members standing for these base members; with a view id only those in that view.
     */
    public List<MemberBean> getMembersByBaseMemberIds(List<Long> baseMemberIds, Long viewId) {
        // Duplicate ids make no difference; a null list throws NullPointerException.
        Set<Long> ids = new HashSet<>(baseMemberIds);
        return memberMap.values().stream()
                .filter(m -> ids.contains(m.getMemberId()))
                .filter(m -> viewId == null || viewId.equals(m.getViewId()))
                .collect(Collectors.toList());
    }
}
