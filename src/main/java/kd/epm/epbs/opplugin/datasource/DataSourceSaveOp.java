/*
 * Save operation plugin for data source records. It registers DataSourceValidator and encrypts
 * each entity's password at the start of the transaction. Once the transaction has run, it
 * decrypts the password again. The validator therefore sees the entered password, the database
 * gets AES cipher text, and the entities hold the entered value again after the save.
 */
package kd.epm.epbs.opplugin.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class DataSourceSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DataSourceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each password is encrypted just before the transaction writes it, so the stored value
        // is the cipher text.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("password", EncrypterFactory.getAesEncrypter()
                    .encrypt(dataEntity.getString("password")));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Reverses the encryption done in beginOperationTransaction with the same AES encrypter,
        // so code that reads these entities after the save gets the entered password rather than
        // the cipher text.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("password", EncrypterFactory.getAesEncrypter()
                    .decrypt(dataEntity.getString("password")));
        }
    }
}
