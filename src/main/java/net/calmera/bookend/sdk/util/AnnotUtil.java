/*
 * Keeps each download's annotation files (bookmarks.xml, state.xml and data.baff) in a directory
 * whose path is stored on its AnnotationRecord, and syncs that directory with the server as a zip
 * archive. Local writes and server downloads first call createOrUpdateAnnotationRecordToUpdated,
 * which makes sure a record exists and marks it updated with a fresh UTC last-modify string.
 * sendAnnotationDataToServer later uploads every flagged record and clears the flag. Both sync
 * directions stage the archive in the same fixed temp file.
 */
package net.calmera.bookend.sdk.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.db.table.AnnotationRecord;
import net.calmera.bookend.sdk.db.table.AnnotationTable;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookend.sdk.server.api.GetAnnotationData;
import net.calmera.bookend.sdk.server.api.UpdateAnnotationData;
import net.calmera.bookendlib.Logput;

public class AnnotUtil {

	private final static String ANNOT_DIR_NAME        = "annot";
	private final static String ANNOT_BACKUP_DIR_NAME = "annot_backup";
	
	private final static String BAFF_FILE_NAME                     = "data.baff";
	
	private final static String EPUB_CONTENT_INFO_FILE_NAME        = "content-info.json";
	
	/**
	 * Returns <external files>/annot/<download_id> without creating it; new records get this as
	 * their data path.
	 */
	public static File getAnnotDir(Context context, String download_id) {
		
		File dir = new File(context.getExternalFilesDir(null), ANNOT_DIR_NAME);
		dir = new File(dir, download_id);
		
		return dir;
	}
	
	/**
	 * Same layout as getAnnotDir but under annot_backup; backupBAFFFile creates it on demand.
	 */
	public static File getAnnotBackupDir(Context context, String download_id) {
		
		File dir = new File(context.getExternalFilesDir(null), ANNOT_BACKUP_DIR_NAME);
		dir = new File(dir, download_id);
		
		return dir;
	}
	
	/**
	 * Fixed name, so every caller gets the same path and a later zip or download overwrites an
	 * earlier one.
	 */
	public static File getTempFileForAnnotData(Context context) {
		
		return new File(context.getExternalFilesDir(null).getPath() + "/annotData.bin");
	}

	public static File getBAFFFileDirPath(Context context) {
		
		return context.getExternalFilesDir(null);
	}
	
	/**
	 * Copies the record's data.baff to annot_backup/<download_id>/<UTC time as
	 * yyyyMMddHHmmssSSS>.baff, so repeated backups keep separate files. Returns quietly when there
	 * is no record, and any Throwable, such as a missing source file, is only printed.
	 */
	public static void backupBAFFFile(Context context, String download_id) {
		
		try {
			AnnotationRecord record = AnnotationTable.selectByDownloadID(context, download_id);
			if(record == null)
				return;
			
			File file_src = new File(record.getData(), BAFF_FILE_NAME);
			
			File dir_dest = getAnnotBackupDir(context, download_id);
			FileUtil.mkdir_p(dir_dest);
			
			String now = DateUtil.dateToString(new Date(), TimeZone.getTimeZone("UTC"), "yyyyMMddHHmmssSSS");
			File file_dest = new File(dir_dest, now + ".baff");
			
			FileUtil.copyFile(file_src, file_dest);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the content file's name with its extension changed to .baff and places it directly in
	 * the external files root, dropping the content file's own directory.
	 */
	public static File getBAFFFilePathForMuPDFViewer(Context context, ContentInfo content_info) throws IOException {
		
		File content_file = new File(content_info.file_path);
		File baff_file = FileUtil.changeFileExtention(content_file, ".baff");
		
		File dir = AnnotUtil.getBAFFFileDirPath(context);
		
		return new File(dir, baff_file.getName());
	}
	
	public static File getContentInfoFilePathForEPUBViewer(Context context, ContentInfo content_info) throws IOException {
		
		return new File(getAnnotDir(context, content_info.download_id), EPUB_CONTENT_INFO_FILE_NAME);
	}
	
	/**
	 * Returns null both when no record exists and when the named file is missing, so callers
	 * cannot tell these cases apart.
	 */
	private static byte[] readAnnotationData(String download_id, String file_name) throws IOException {
		
		AnnotationRecord record = AnnotationTable.selectByDownloadID(AppSetting.getInstance().app_context, download_id);
		if(record == null) {
			return null;
		}
		
		File data_file = new File(record.getData(), file_name);
		if(!data_file.exists()) {
			return null;
		}
		
		return FileUtil.readFileData(data_file);
	}

	public static byte[] readBookmarkData(String download_id) throws IOException {
		
		return readAnnotationData(download_id, "bookmarks.xml");
	}
	
	public static byte[] readStateData(String download_id) throws  IOException {
		
		return readAnnotationData(download_id, "state.xml");
	}
	
	public static byte[] readBAFFData(String download_id) throws IOException {
		
		return readAnnotationData(download_id, BAFF_FILE_NAME);
	}
	
	/**
	 * The record is created or flagged before the lookup, so record is never null here, and every
	 * write queues the download for the next upload.
	 */
	private static void writeAnnotationData(String download_id, String file_name, byte[] data) throws IOException {
		
		AppSetting app_setting = AppSetting.getInstance();
		
		createOrUpdateAnnotationRecordToUpdated(download_id);
		
		AnnotationRecord record = AnnotationTable.selectByDownloadID(app_setting.app_context, download_id);
		
		FileUtil.mkdir_p(record.getData());
		
		FileUtil.write(new File(record.getData(), file_name), data);
	}
	
	public static void writeBookmarkData(String download_id, byte[] data) throws IOException {
		
		writeAnnotationData(download_id, "bookmarks.xml", data);
	}
	
	public static void writeStateData(String download_id, byte[] data) throws IOException {
		
		writeAnnotationData(download_id, "state.xml", data);
	}
	
	public static void writeBAFFData(String download_id, byte[] data) throws IOException {
		
		writeAnnotationData(download_id, BAFF_FILE_NAME, data);
	}
	
	/**
	 * Sends the record's last-modify string as lastSyncDate, or null when there is no record yet.
	 * Only an ANNOT_DATA response changes local state; any exception is logged and swallowed.
	 */
	public static void getAnnotationDataFromServer(String download_id) {
		
		AppSetting app_setting = AppSetting.getInstance();
        Preferences preferences = Preferences.getInstance(app_setting.app_context);

		AnnotationRecord record_temp = AnnotationTable.selectByDownloadID(app_setting.app_context, download_id);
		
		String last_modify = null;
		if(record_temp != null) {
			last_modify = record_temp.getLast_modify();
		}
		
		try {
			GetAnnotationData.Param param = new GetAnnotationData.Param();
			param.libraryID    = preferences.getLibraryID();
            param.accessCode   = preferences.getAccessCode();
            param.downloadID   = download_id;
            param.lastSyncDate = last_modify;
            
            GetAnnotationData.Response res = GetAnnotationData.exec(param, app_setting.environment, app_setting.network_setting);
            if(res.dataType == GetAnnotationData.ResponseDataType.ANNOT_DATA) { 
            	
            	byte[] data = res.annotData;
            	
            	// This also flags the record, so the freshly downloaded data is included in the
            	// next upload.
            	createOrUpdateAnnotationRecordToUpdated(download_id);
            	AnnotationRecord record = AnnotationTable.selectByDownloadID(app_setting.app_context, download_id);
            	
            	File temp = AnnotUtil.getTempFileForAnnotData(app_setting.app_context);
            	FileUtil.write(temp, data);
            	
            	FileUtil.mkdir_p(record.getData());
            	ZipUtil.unzip(temp.getAbsolutePath(), record.getData());
            	temp.delete();
            }
            
		} catch(Exception e) {
			Logput.e("Ignore Error: GetAnnotationData failed.", e);
		}
	}
	
	/**
	 * For each flagged record, zips its data directory into the temp file, reads the bytes back
	 * and sends them with the record's last-modify string; a failure is logged and the loop moves
	 * on.
	 */
	public static void sendAnnotationDataToServer() {
		
		AppSetting app_setting = AppSetting.getInstance();
        Preferences preferences = Preferences.getInstance(app_setting.app_context);

		ArrayList<AnnotationRecord> records = AnnotationTable.selectByUpdated(app_setting.app_context);
		if(records == null)
			return;
		
		for(int i = 0; i < records.size(); i++) {
			AnnotationRecord record = records.get(i);
			
			try {
				File temp = AnnotUtil.getTempFileForAnnotData(app_setting.app_context);
				
				ZipUtil.zip(record.getData(), temp.getAbsolutePath());
				byte[] data = FileUtil.readFileData(temp);
				temp.delete();
				
				UpdateAnnotationData.Param param = new UpdateAnnotationData.Param();
				param.libraryID  = preferences.getLibraryID();
		        param.accessCode = preferences.getAccessCode();
		        param.downloadID = record.getDownload_id();
		        param.updated    = record.getLast_modify();
				
				UpdateAnnotationData.exec(param, data, app_setting.environment, app_setting.network_setting);
				
				//（自立更新処理設定→false）
				record.setUpdated(false);
				AnnotationTable.update(app_setting.app_context, record);
			} catch(Exception e) {
				Logput.e("Ignore Error: GetAnnotationData failed.", e);
			}
		}
	}
	
	/**
	 * A new record gets getAnnotDir as its data path; an existing record keeps its stored path and
	 * only gets the flag and the current UTC time.
	 */
	public static void createOrUpdateAnnotationRecordToUpdated(String download_id) {

		AppSetting app_setting = AppSetting.getInstance();

		AnnotationRecord record = AnnotationTable.selectByDownloadID(app_setting.app_context, download_id);
		if(record == null) {
			String data_path = getAnnotDir(app_setting.app_context, download_id).getAbsolutePath();
			
			AnnotationRecord record_temp = new AnnotationRecord();
			record_temp.setDownload_id(download_id);
			record_temp.setData(data_path);
			record_temp.setUpdated(true);
			record_temp.setLast_modify(DateUtil.calendarToString(DateUtil.getNowUTC()));
			
			AnnotationTable.insertOrUpdate(app_setting.app_context, record_temp);
		} else {
			record.setUpdated(true);
			record.setLast_modify(DateUtil.calendarToString(DateUtil.getNowUTC()));
			
			AnnotationTable.update(app_setting.app_context, record);
		}
	}
}
