/*
 * Returns one page of stored contents as ContentInfo objects, after checking the parameters and
 * that the SDK is initialized. exec maps sort_type to a table order and reads one page with the
 * index as offset and size as limit. It looks up the names of the requested labels once, then runs
 * every row through the download filter and the label filter. Paging is done in the query before
 * filtering, so a page can hold fewer than size items. BookendException passes through unchanged,
 * and any other exception becomes error code 1.
 */
package net.calmera.bookend.sdk.api;

import java.util.ArrayList;
import java.util.List;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.api.param.GetContentsParam;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.LabelRecord;
import net.calmera.bookend.sdk.db.table.LabelTable;
import net.calmera.bookend.sdk.db.table.RefContentsLabelRecord;
import net.calmera.bookend.sdk.db.table.RefContentsLabelTable;
import net.calmera.bookend.sdk.util.FileUtil;

public class BookendGetContentsImpl {
    /**
     * Rejects bad input with error code 2: index must be at least 0, sort_type 1 to 6 and
     * filter_type 0 to 2; size is not checked because a negative size means no limit in exec.
     */
    static void checkParameter(GetContentsParam param) throws BookendException
    {
        if( param == null )
            throw new BookendException(2, "Parameter error: param is required.");

        if( param.index < 0 )
            throw new BookendException(2, "Parameter error: invalid index value.");

        if( param.sort_type < 1 || param.sort_type > 6  )
            throw new BookendException(2, "Parameter error: invalid sort_type value.");

        if( param.filter_type < 0 || param.filter_type > 2  )
            throw new BookendException(2, "Parameter error: invalid filter_type value.");
    }

    /**
     * A content counts as downloaded only while a file exists at its stored file path, so a
     * deleted file makes it count as not downloaded.
     */
    private static boolean isDownloadedContents(ContentsRecord record )
    {
        if( FileUtil.isExist(record.getFile_path()) )
            return true;
        else
            return false;
    }

    /**
     * filter_type 0 keeps every row, 1 keeps only downloaded rows and 2 keeps only rows that are
     * not downloaded; the break cases fall through to false.
     */
    static boolean checkReturnByFilter(int filter_type, ContentsRecord record )
    {
        switch (filter_type) {
            // Any value outside 0 to 2 is treated like 0, although checkParameter already rejects
            // such values before exec gets here.
            default:
            case 0:
                return true;

            case 1:
                if( isDownloadedContents(record) == true ) {
                    return true;
                }
                break;

            case 2:
                if( isDownloadedContents(record) == false ) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A list whose first element is null counts as empty even when later elements are set, which
     * turns label filtering off.
     */
    static boolean isEmptyList(List<String> list)
    {
        if( list == null )
            return true;

        if( list.size() == 0 )
            return true;

        if( list.get(0) == null )
            return true;

        return false;
    }

    /**
     * Returns true when no label filter is given; otherwise it checks the selection's first entry
     * for the two pseudo IDs, then tries ID matches and then name-prefix matches against the one
     * label reference stored for the record's download ID.
     */
    static boolean checkReturnByLabelID( List<String> label_ids_list, List<String> label_ids_name_list, ContentsRecord record ) throws BookendException {

        if( isEmptyList(label_ids_list) == false )
        {
            // "__ALL__" is honoured only as the first entry and, compared without case, accepts
            // every record whatever the other entries are.
            if (label_ids_list.get(0).compareToIgnoreCase("__ALL__") == 0) {
                return true;
            }

            AppSetting setting = AppSetting.getInstance();
            RefContentsLabelRecord ref_contents_label = RefContentsLabelTable.selectByDownloadID(setting.app_context, record.getDownload_id());

            // With no label reference, the content is kept only if the first entry is
            // "__UNLABELED__"; an "__UNLABELED__" placed later in the list is ignored.
            if( ref_contents_label == null )
            {
                // コンテンツが、どのラベルにも属していない場合
                if( label_ids_list.get(0).compareToIgnoreCase("__UNLABELED__") == 0 )
                    return true;

                return false;
            }

            for( String item : label_ids_list )
            {
                if( item == null )
                    continue;

                // Label IDs are compared without regard to case, so "ab1" and "AB1" match.
                if( item.compareToIgnoreCase(ref_contents_label.getLabelId()) == 0 )
                    return true;
            }

            // ラベルIDで確認するとヒットしなかった
            // ラベル名と、コンテンツに設定されたラベルが結合されたラベル名
            // とが、前方一致した場合、内包しているということにする
            LabelRecord content_label = LabelTable.selectByLabelID(setting.app_context, ref_contents_label.getLabelId());

            if( content_label == null )
                return false;

            if( content_label.getName() == null )
                return false;

            // Names act as a hierarchy split by "/": selecting a label named "Books" also keeps
            // content whose label is "Books/Novels", because "Books/" is found at index 0, but not
            // content labelled "Books" itself or "Bookshelf".
            for( String label_name : label_ids_name_list )
            {
                if( label_name == null )
                    continue;

                if( content_label.getName().indexOf(label_name + "/") == 0 )
                    return true;
            }

            return false;
        }

        return true;
    }

    public static List<ContentInfo> exec( GetContentsParam param ) throws BookendException {
        try {
            AppSetting setting = AppSetting.getInstance();
            checkParameter(param);
            ApiCommon.checkInitSDK();

            // index is used directly as the row offset, so index 20 with size 10 reads rows 20 to
            // 29 before filtering.
            int offset = param.index;
            int limit = param.size;
            // A negative size is replaced by the total row count, which reads every row; a size of
            // 0 is passed on unchanged.
            if(  param.size < 0 )
                limit = ContentsTable.count(setting.app_context);


            ContentsTable.OrderType order = ContentsTable.OrderType.DOWNLOAD_DATE_DESC;
            // checkParameter has already limited sort_type to 1 to 6, so every value reaches one
            // case and the DOWNLOAD_DATE_DESC default is never left in place by an unmatched
            // value.
            switch(param.sort_type)
            {
                case 1:
                    order = ContentsTable.OrderType.DOWNLOAD_DATE_DESC;
                    break;
                case 2:
                    order = ContentsTable.OrderType.DOWNLOAD_DATE_ASC;
                    break;
                case 3:
                    order = ContentsTable.OrderType.TITLE_DESC;
                    break;
                case 4:
                    order = ContentsTable.OrderType.TITLE_ASC;
                    break;
                case 5:
                    order = ContentsTable.OrderType.AUTHOR_DESC;
                    break;
                case 6:
                    order = ContentsTable.OrderType.AUTHOR_ASC;
                    break;
            }

            ArrayList<ContentsRecord> records = ContentsTable.select(setting.app_context
                    , offset, limit, order, ContentsTable.FilterType.NONE, true);

            // 指定されたラベルIDのラベル名を取得する

            ArrayList<String> label_id_name_list = new ArrayList<>();

            // Names are fetched once here, not per record; IDs with no stored label, including the
            // two pseudo IDs, add nothing, and a label with a null name adds null, which the name
            // loop skips.
            if( param.label_ids != null )
            {
                for( String item: param.label_ids ) {

                    if (item == null)
                        continue;

                    LabelRecord label_record = LabelTable.selectByLabelID(setting.app_context, item);
                    if (label_record != null)
                        label_id_name_list.add(label_record.getName());
                }
            }

            List<ContentInfo> result = new ArrayList<>();
            for(ContentsRecord record: records) {

                if( checkReturnByFilter(param.filter_type, record ) == false )
                    continue;

                // The label check runs only for rows that passed the download filter, which saves
                // its table lookups for rows that are already dropped.
                if( checkReturnByLabelID( param.label_ids, label_id_name_list , record ) == false )
                        continue;

                result.add(ApiCommon.getContentInfoFromContentsRecord(record));
            }
            return result;
        } catch (BookendException e) {
            throw e;
        } catch (Exception e) {
            throw new BookendException(1, "Unknown error: " + e.getMessage(), e);
        }
    }
}
