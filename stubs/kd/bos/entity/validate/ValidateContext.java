package kd.bos.entity.validate;

import kd.bos.entity.BasedataEntityType;

/** Stand-in for the host's validation context. */
public class ValidateContext {

    private final BasedataEntityType billEntityType;

    public ValidateContext(BasedataEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public BasedataEntityType getBillEntityType() {
        return billEntityType;
    }
}
