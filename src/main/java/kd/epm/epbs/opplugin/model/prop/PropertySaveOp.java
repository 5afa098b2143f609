/*
 * Save operation plug-in whose only added behaviour is registering PropertySaveValidator to check
 * number uniqueness and changes to referenced properties before saving.
 */
package kd.epm.epbs.opplugin.model.prop;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.epm.epbs.opplugin.model.prop.validator.PropertySaveValidator;

public class PropertySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PropertySaveValidator());
    }
}
