package kd.epm.epbs.common.model.bean;

/**
 * One row of a member tree (a member as placed in a view).
 */
public class MemberBean extends BaseBean {

    private Long parentId;

    /**
     * A dimension's cache holds the rows of all its views, so this tells them apart.
     */
    private Long viewId;

    /**
     * Id of the base member this tree row stands for.
     */
    private Long memberId;

    /**
     * Depth in the view's tree; Fixture finds a view's root as its level 1 row.
     */
    private int level;

    private boolean enable;

    private String refType;

    private String sourceType;

    /**
     * The name text.
     */
    public String getNameString() {
        return getName();
    }

    /**
     * 0 for a root member.
     */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
