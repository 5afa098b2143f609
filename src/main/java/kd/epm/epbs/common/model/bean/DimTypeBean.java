package kd.epm.epbs.common.model.bean;

/**
 * A dimension type: its type value and the entities that hold its tree members and base members.
 */
public class DimTypeBean extends BaseBean {

    private String type;

    /**
     * Entity of the tree member rows; EpbsMemberCacheHelper queries this entity for a dimension's
     * members.
     */
    private String memberTreemodel;

    private String baseMemberModel;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public void setMemberTreemodel(String memberTreemodel) {
        this.memberTreemodel = memberTreemodel;
    }

    public String getBaseMemberModel() {
        return baseMemberModel;
    }

    public void setBaseMemberModel(String baseMemberModel) {
        this.baseMemberModel = baseMemberModel;
    }
}
