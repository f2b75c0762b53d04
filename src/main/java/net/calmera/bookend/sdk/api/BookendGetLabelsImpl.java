/*
 * Returns the stored labels as LabelInfo objects, led by the two pseudo labels "__ALL__" and
 * "__UNLABELED__" whose display names come from string resources, after checking the parameter and
 * that the SDK is initialized.
 */
package net.calmera.bookend.sdk.api;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.LabelInfo;
import net.calmera.bookend.sdk.api.param.GetLabelsParam;
import net.calmera.bookend.sdk.db.table.LabelRecord;
import net.calmera.bookend.sdk.db.table.LabelTable;

public class BookendGetLabelsImpl {
    static void checkParameter(GetLabelsParam param) throws BookendException
    {
        if( param == null )
            throw new BookendException(2, "Parameter error: param is required.");

        // Values 1 to 6 are accepted, but only 1 and 2 choose an order below; 3 to 6 keep the
        // NAME_ASC default.
        if( param.sort_type < 1 || param.sort_type > 6  )
            throw new BookendException(2, "Parameter error: invalid sort_type value.");
    }

    public static List<LabelInfo> exec( GetLabelsParam param ) throws BookendException {
        try {
            AppSetting setting = AppSetting.getInstance();
            checkParameter(param);
            ApiCommon.checkInitSDK();

            LabelTable.OrderType order = LabelTable.OrderType.NAME_ASC;
            switch(param.sort_type)
            {
                case 1:
                    order = LabelTable.OrderType.NAME_DESC;
                    break;
                case 2:
                    order = LabelTable.OrderType.NAME_ASC;
                    break;
            }

            ArrayList<LabelRecord> records = LabelTable.select(setting.app_context
                    , order, true);


            List<LabelInfo> result = new ArrayList<>();

            // The pseudo IDs are always put first, before any stored label, and their IDs are the
            // same strings that BookendGetContentsImpl.checkReturnByLabelID treats as all contents
            // and unlabeled contents.
            result.add( new LabelInfo( "__ALL__" , setting.app_context.getString(R.string.be_label_all ) ) );
            result.add( new LabelInfo( "__UNLABELED__" , setting.app_context.getString(R.string.be_label_unlabeled ) ) );

            for(LabelRecord record: records) {
                result.add(ApiCommon.getLabelInfoFromLabelRecord(record));
            }
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }


}
