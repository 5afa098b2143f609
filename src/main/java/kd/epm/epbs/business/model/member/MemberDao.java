package kd.epm.epbs.business.model.member;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries on one member tree entity (epbs_membertree, epbs_periodmembertree, ...).
 */
public class MemberDao {

    /**
     * The entity name is used as given for every query, so one instance serves one member tree.
     */
    private final String entity;

    public MemberDao(String entity) {
        this.entity = entity;
    }

    /**
     * Largest "dseq" among the view's members, 0 when the view has none.
     */
    public int getMaxSeq(long viewId) {
        // Every member row of the view is read, and the maximum is taken in memory.
        return QueryServiceHelper.query(entity, "dseq", new QFilter("view", "=", viewId).toArray()).stream()
                .mapToInt(o -> o.getInt("dseq"))
                .max()
                .orElse(0);
    }
}
