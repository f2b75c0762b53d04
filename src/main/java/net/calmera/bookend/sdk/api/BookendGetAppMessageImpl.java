/*
 * Builds a list of app messages. exec reads every stored record, converts each one to a
 * MessageInfo, drops those the filters reject, and then optionally sorts the remainder by
 * notice_date. Each call returns a new list, built from scratch.
 */
package net.calmera.bookend.sdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.MessageInfo;
import net.calmera.bookend.sdk.api.param.GetAppMessageParam;
import net.calmera.bookend.sdk.db.table.MessageRecord;
import net.calmera.bookend.sdk.db.table.MessageTable;
import net.calmera.bookend.sdk.util.StringUtil;

/**
 * Lists the stored app messages. filter_type 1 keeps the unread ones (no view date); created_after
 * keeps those stored at or after that time; sort_type 1 is newest notice first, 2 oldest first,
 * 0 the stored order.
 */
public class BookendGetAppMessageImpl {
    private static void checkParameter(GetAppMessageParam param) throws BookendException {
        if (param == null)
            throw new BookendException(2, "Parameter error: param is required.");
        // filter_type must be 0 or 1 and sort_type 0 to 2; anything else is code 2.
        if (param.filter_type < 0 || param.filter_type > 1)
            throw new BookendException(2, "Parameter error: invalid filter_type value.");
        if (param.sort_type < 0 || param.sort_type > 2)
            throw new BookendException(2, "Parameter error: invalid sort_type value.");
    }

    public static List<MessageInfo> exec(GetAppMessageParam param) throws BookendException {
        try {
            checkParameter(param);
            ApiCommon.checkInitSDK();

            List<MessageInfo> result = new ArrayList<>();
            for (MessageRecord record : MessageTable.selectAll(AppSetting.getInstance().app_context)) {
                MessageInfo info = toMessageInfo(record);
                // With filter_type 1, any message with a non-empty view_date counts as read and is
                // skipped.
                if (param.filter_type == 1 && StringUtil.isNotEmpty(info.view_date))
                    continue;
                // Dates are all "yyyy-MM-dd HH:mm:ss" (DateUtil), so text order is time order.
                if (param.created_after != null && info.created != null && info.created.compareTo(param.created_after) < 0)
                    continue;
                result.add(info);
            }

            // With sort_type 0 the order is whatever selectAll returned.
            if (param.sort_type != 0) {
                // A sign of -1 reverses the ascending text order, giving newest first for
                // sort_type 1.
                final int sign = (param.sort_type == 1) ? -1 : 1;
                Collections.sort(result, new Comparator<MessageInfo>() {
                    @Override
                    public int compare(MessageInfo a, MessageInfo b) {
                        // String.valueOf turns a null notice_date into the text "null" instead of
                        // throwing, and Collections.sort is stable, so equal dates keep their
                        // stored order.
                        return sign * String.valueOf(a.notice_date).compareTo(String.valueOf(b.notice_date));
                    }
                });
            }
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }

    /**
     * Copies the record field by field, so a new MessageRecord column reaches callers only once it
     * is added here.
     */
    private static MessageInfo toMessageInfo(MessageRecord record) {
        MessageInfo info = new MessageInfo();
        info.message_id = record.getMessage_id();
        info.title = record.getTitle();
        info.text = record.getMessage_text();
        info.navigation_url = record.getNavigation_url();
        info.navigation_title = record.getNavigation_title();
        info.image1_url = record.getImage1_url();
        info.image1_link = record.getImage1_link();
        info.image2_url = record.getImage2_url();
        info.image2_link = record.getImage2_link();
        info.image3_url = record.getImage3_url();
        info.image3_link = record.getImage3_link();
        info.image4_url = record.getImage4_url();
        info.image4_link = record.getImage4_link();
        info.image5_url = record.getImage5_url();
        info.image5_link = record.getImage5_link();
        info.notice_date = record.getNotice_date();
        info.priority = record.getPriority();
        info.view_date = record.getView_date();
        info.created = record.getCreated();
        info.updated = record.getUpdated();
        return info;
    }
}
