/*
 * Marks an app message as read. exec validates the parameters, loads the message by ID, stores the
 * given view date on it and writes the record back.
 */
package net.calmera.bookend.sdk.api;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.EditAppMessageParam;
import net.calmera.bookend.sdk.db.table.MessageRecord;
import net.calmera.bookend.sdk.db.table.MessageTable;

/**
 * edit_type 1 stores the view date of a message, which marks it read. An unknown message ID is
 * code 101.
 */
public class BookendEditAppMessageImpl {
    private static void checkParameter(EditAppMessageParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        // Only EDIT_TYPE_SET_VIEW_DATE is accepted; any other value is code 2.
        if (param.edit_type != EditAppMessageParam.EDIT_TYPE_SET_VIEW_DATE)
            throw new BookendException(2, "Parameter error: invalid edit_type value.");
        if (param.message_id == null)
            throw new BookendException(2, "Parameter error: message_id is required.");
    }

    public static void exec(EditAppMessageParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            AppSetting appSetting = AppSetting.getInstance();
            MessageRecord record = MessageTable.selectByMessageID(appSetting.app_context, param.message_id);
            // The existence check matters because insertOrUpdate would otherwise create a new
            // message for an unknown ID.
            if (record == null)
                throw new BookendException(101, "Specified 'message_id' does not exist.");
            // view_date is stored exactly as given; its format is not checked here.
            record.setView_date(param.view_date);
            MessageTable.insertOrUpdate(appSetting.app_context, record);
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
