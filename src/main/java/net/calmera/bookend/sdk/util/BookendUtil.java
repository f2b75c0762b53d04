/*
 * Gathers stateless helpers for the content library: random hex IDs and file names, content
 * download URLs, app storage directories, and a contents-ID reader chosen by file type. It also
 * holds validity and expiry date checks, viewer package checks through PackageManager, PDF
 * decryption, a chunked stream copy with optional decryption, and mail and PIN validation. Where
 * settings matter, it reads the AppSetting and Preferences singletons.
 */
package net.calmera.bookend.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.calmera.bookend.sdk.ContentCategory;
import net.calmera.bookend.sdk.ContentType;
import net.calmera.bookend.sdk.ViewerType;
import net.calmera.bookend.sdk.api.ApiCommon;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.ContentInfo;
import net.calmera.bookend.sdk.file.InvalidFileFormatException;
import net.calmera.bookend.sdk.file.KREpubFile;
import net.calmera.bookend.sdk.file.KRPdfFile;
import net.calmera.bookend.sdk.file.LinkFile;
import net.calmera.bookend.sdk.file.PlainFile;
import net.calmera.bookend.sdk.file.VideoAudioFile;
import net.calmera.bookend.sdk.prefs.Preferences;
import net.calmera.bookendlib.Logput;
import net.calmera.cipher.CipherException;
import net.calmera.krpdflib.InvalidPdfException;
import net.calmera.krpdflib.PdfFile;
import net.calmera.krpdflib.UnsupportedPdfException;

public class BookendUtil {

	public enum DirType {
		CONTENTS,
		THUMBS,
		CACHE,
	}

	/**
	 * The local part must start with a letter or digit and the domain must end in a 2 to 6 letter
	 * label; checkMailAddress needs the whole string to match.
	 */
	public static final String MATCH_MAIL = "([a-zA-Z0-9][a-zA-Z0-9_.+\\-]*)@(([a-zA-Z0-9][a-zA-Z0-9_\\-]*\\.)+[a-zA-Z]{2,6})";

	/**
	 * 16 random bytes hex-encoded by Util.base16enc; download IDs have the same form, while label
	 * IDs use 8 bytes.
	 */
	public static String generateNewLibraryID() {
		byte[] rand = Util.genRandomData(16);
		return Util.base16enc(rand);
	}

	public static String generateNewDownloadID() {
		byte[] rand = Util.genRandomData(16);
		return Util.base16enc(rand);
	}

	public static String generateNewLabelID() {
		byte[] rand = Util.genRandomData(8);
		return Util.base16enc(rand);
	}
	
	public static String getS3URL(ContentCategory category, String contentsID, String domain, String cf_name) {
		
		String cloudfront_fqdn = cf_name + "." + domain;
		
		AppSetting app_setting = AppSetting.getInstance();
		
		if(app_setting.environment == 2) {
			if(StringUtil.isNotEmpty(app_setting.getCloudLibraryCloudFrontFQDNStg())) {
				cloudfront_fqdn = app_setting.getCloudLibraryCloudFrontFQDNStg();
			}
		} else if(app_setting.environment == 1) {
			if(StringUtil.isNotEmpty(app_setting.getCloudLibraryCloudFrontFQDN())) {
				cloudfront_fqdn = app_setting.getCloudLibraryCloudFrontFQDN();
			}
		}
		
		String sub_dir = contentsID.substring(0, 2);
		
		switch (category) {
		case CONTENT_FILE:
			return "http://" + cloudfront_fqdn + "/contents/" + sub_dir + "/" + contentsID;
		case THUMBNAIL_FILE:
			return "http://" + cloudfront_fqdn + "/contents/" + sub_dir + "/" + contentsID + "_thumb";
		case MEDIADATA_FILE:
			return "http://" + cloudfront_fqdn + "/contents/" + sub_dir + "/" + contentsID + "_data";
		default:
			throw new IllegalArgumentException("invalid category: " + category);
		}
	}
	
	public static File createNewContentFile(Context context, int file_type) {

		return new File(getAppDir(context, DirType.CONTENTS), getRandomContentFileName(file_type));
	}
	
	public static File createNewThumbnailFile(Context context, int file_type) {
		
		return new File(getAppDir(context, DirType.THUMBS), getRandomContentFileName(file_type));
	}
	
	/**
	 * True only when both the stored user ID and the access code are non-empty.
	 */
	public static boolean isAppActivated(Context context) {
		
		String library_id  = Preferences.getInstance(context).getUserID();
		String access_code = Preferences.getInstance(context).getAccessCode();
		
		if(StringUtil.isNotEmpty(library_id) && StringUtil.isNotEmpty(access_code)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Eight hex characters from 4 random bytes, plus an extension for the four listed types; any
	 * other type gets no extension.
	 */
	public static String getRandomContentFileName(int file_type) {

		String result = Util.base16enc(Util.genRandomData(4));
		
		if(file_type == ContentType.PDF_INT) {
			result = result + ".pdf";
		} else if(file_type == ContentType.MCMAGAZINE_INT) {
			result = result + ".mcm";
		} else if(file_type == ContentType.MCBOOK_INT) {
			result = result + ".epubx";
		} else if(file_type == ContentType.MCCOMIC_INT) {
			result = result + ".epubxf";
		}
		
		return result;
	}
	
	/**
	 * Calls mkdirs every time, so the directory exists on return; the result of mkdirs is not
	 * checked.
	 */
	public static File getAppDir(Context context, DirType dt) {
		
		String files_dir = DeviceUtil.getExternalFilesDir(context);
		
		File dir = null;
		switch (dt) {
		case CONTENTS:
			dir = new File(files_dir, "files");
			break;
		case THUMBS:
			dir = new File(files_dir, "thumbs");
			break;
		case CACHE:
			dir = new File(files_dir, "cache");
			break;
		}
		dir.mkdirs();
		
		return dir;
	}
	
	public static File getCacheDirPathForContentID(Context context, String contents_id) {
		
		File cache_dir = getAppDir(context, BookendUtil.DirType.CACHE);
		
		return new File(cache_dir, contents_id);
	}
	
	public static File getEPUBSCacheDirPath(Context context) {
		
		File cache_dir = getAppDir(context, BookendUtil.DirType.CACHE);
		
		return new File(cache_dir, "epubs");
	}
		
	public static File getEPUBSCacheDirPath(Context context, String download_id) {
		
		return new File(getEPUBSCacheDirPath(context), download_id);
	}
	
	/**
	 * Reads the ID from the file itself for the KRPDF and KREPUB groups, from LinkFile data for
	 * link-style types, from VideoAudioFile for the MP4 types, and through PlainFile for all
	 * others. Checked exceptions pass to the caller.
	 */
	public static String getContentsID(int file_type, File file) throws IOException, IllegalBlockSizeException, BadPaddingException, UnsupportedPdfException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidPdfException, InvalidFileFormatException {
		
		String contents_id = null;
		
		switch(file_type) {
			case ContentType.KRPDF_INT:
			case ContentType.KRPDFX_INT:
				contents_id = KRPdfFile.getContentsID(file);
				break;
			case ContentType.KREPUB_INT:
			case ContentType.KRBEC_INT:
			case ContentType.KREPA_INT:
				contents_id = KREpubFile.getContentsID(file);
				break;
			case ContentType.KRMCMS_INT:
			case ContentType.KREPUBXFS_INT:
			case ContentType.KREPUBS_INT:
			case ContentType.KRSHUNET_INT:
				contents_id = LinkFile.getFileData(file).get_contentsID();
				break;
			case ContentType.BEMP4_INT:
			case ContentType.KRMP4_INT:
				contents_id = VideoAudioFile.getContentsID(file);
				break;
			default:
				contents_id = PlainFile.getContentsID(file);
				break;
		}
		
		return contents_id;
	}

	//
	// get utc date/time string for valid_term (yyyy-MM-dd HH:mm:ss)
	//
	public static String validTermToStr(int validTerm, Calendar startTime) {
		
		// -1 means no limit and maps to a fixed year-9999 string, which isUnlimitedDate accepts
		// because its year is 9000 or more.
		if(validTerm == -1) {
			return "9999-12-31 23:59:59";
		}
		
		Calendar calendar = null;
		
		if(startTime == null) {
			calendar = DateUtil.getNowUTC();
		} else {
			// Cloned so adding minutes leaves the caller's Calendar unchanged.
			calendar = (Calendar)startTime.clone();
		}
		
		// validTerm is in minutes: 60 yields the start time plus one hour, and a null start means
		// now in UTC.
		calendar.add(Calendar.MINUTE, validTerm);
				
		return DateUtil.calendarToString(calendar);
	}
	
	public static String validTermToStr(int validTerm) {
		
		return validTermToStr(validTerm, null);
	}
	
	/**
	 * Types in the first group are always supported, the next two groups only below SDK level 30,
	 * and any unlisted type not at all.
	 */
	public static boolean isSupportedContentType(int file_type) {
		switch (file_type) {
		case 1: 
		case 2:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 14:
		case 30:
		case 31:
		case 32:
		case 33:
		case 50:
		case 51:
			break;
		case 11:
		case 12:
		case 13:
			if(Build.VERSION.SDK_INT >= 30) {
				return false;
			}
			break;
		case 22:
		case 23:
		case 24:
		case 25:
			if(Build.VERSION.SDK_INT >= 30) {
				return false;
			}
			break;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * Listed types never need blocking, types 2 and 10 are exempt only under viewer type 1, and
	 * every other type, listed or not, returns true.
	 */
	public static boolean isCaptureBlockRequired(ContentInfo content_info) {
		
		switch (content_info.file_type) {
		case 1:
		case 15:
		case 22:
		case 24:
		case 30:
		case 32:
		case 33:
		case 50:
		case 51:
			return false;
		case 6:
		case 7:
			return false;
		case 2:
		case 10:
			//
			// KRPDF / KRPDFX files are not blocked only for viewer type 1
			//
			int viewer_type = ApiCommon.getViewerType(content_info);
			if (viewer_type == 1) {
				return false;
			}
			break;
		default:
			break;
		}
		
		return true;
	}
	
	public static String getViewerPackageName(ViewerType viewer_type) {
		
		String package_name = "";
		switch (viewer_type) {
		case EPUB_VIEWER:
			package_name = "net.calmera.bookend.viewer";
			break;
		case ADOBE_READER:
			package_name = "com.adobe.reader";
			break;
		case BOOKEND_PDF_VIEWER:
			package_name = "net.calmera.bookend.bepdfviewer";
			break;
		default:
			throw new IllegalArgumentException("invalid viewerType: " + viewer_type);
		}
		
		return package_name;
	}
	
	/**
	 * NameNotFoundException means not installed; an unknown viewer type still throws
	 * IllegalArgumentException from getViewerPackageName.
	 */
	public static boolean isViewerInstalled(Context context, ViewerType viewer_type) {
		
		String package_name = getViewerPackageName(viewer_type);
		PackageManager pm = context.getPackageManager();
		
		try {
			pm.getApplicationInfo(package_name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		return true;
	}
	
	public static int getAppVersionCode(Context context, ViewerType viewer_type) throws PackageManager.NameNotFoundException {

		String package_name = getViewerPackageName(viewer_type);

		PackageManager pm = context.getPackageManager();
		return pm.getPackageInfo(package_name, 0).versionCode;
	}
	
	/**
	 * True only when the viewer is installed and its versionCode is below require_version; a
	 * missing package returns false, so installation must be checked separately.
	 */
	public static boolean isRequireViewerUpdate(Context context, ViewerType viewer_type, int require_version) {
	
		String package_name = getViewerPackageName(viewer_type);
		
		int current_version = 0;
		
		PackageManager pm = context.getPackageManager();
		try {
			current_version = pm.getPackageInfo(package_name, 0).versionCode;
			if(current_version < require_version) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not install
		}
		
		return false;
	}
	
	//
	// check the date is unlimited
	//
	public static boolean isUnlimitedDate(String date) {
		if(date == null) {
			return false;
		}
		int index = date.trim().indexOf('-');
		if(index == -1) {
			return false;
		}
		int year = Integer.parseInt(date.trim().substring(0, index));
		if(year >= 9000) {
			return true;
		}
		
		return false;
	}
	
	//
	// check the expiry_date is valid.
	//
	public static boolean checkExpiryDate(String expiry_date) {
		
		if(expiry_date == null) {
			return false;
		}
		
		if(BookendUtil.isUnlimitedDate(expiry_date)) {
			return true;
		}

		try {
			Calendar c = DateUtil.stringToCalendar(expiry_date);
			Calendar now = DateUtil.getNowUTC();
			if(now.before(c)) {
				return true;
			}
		} catch(ParseException e) {
			Logput.e("ignore error", e);
		}
		
		return false;
	}

	/**
	 * Returns false, meaning allowed, once any comma-separated entry equals android ignoring case
	 * and spaces, as in "ios, Android"; null or a list without it returns true.
	 */
	public static boolean checkInvalidPlatform(String platforms) {
		
		if(platforms == null)
			return true;
		
		String[] items = platforms.split(",");
		for(String item : items) {
			item = item.trim();
			
			if(item.compareToIgnoreCase("android") == 0) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Type 2 uses a null key with the flag true, and type 10 uses contents_key with the flag
	 * false. The stream is flushed but not closed, so the caller still owns it.
	 */
	public static void decryptPdfFile(int fileType, File encrypted_file, byte[] contents_key, FileOutputStream fos_for_dst) throws FileNotFoundException, IOException, DataFormatException, UnsupportedPdfException, InvalidPdfException, NoSuchAlgorithmException, CipherException {
		
		byte[]  key = null;
		boolean isKRP1_1;
				
		switch (fileType) {
		case 2: // KRPDF
			key = null;
			isKRP1_1 = true;
			break;
			
		case 10: // KRPDFX
			key = contents_key;
			isKRP1_1 = false;
			break;
			
		default:
			throw new IllegalArgumentException("content must be KRPDF or KRPDFX.");
		}
		
		PdfFile.enableStaticBuffer(true);
		
		PdfFile pf = new PdfFile();
		pf.decrypt(encrypted_file, fos_for_dst, key, "".getBytes(), isKRP1_1);
		
		fos_for_dst.flush();
	}
	
	/**
	 * A non-positive max_read_size falls back to 1 MiB. With cb_key, each chunk is decrypted into
	 * a second buffer and only read_len bytes are written. Neither stream is closed here.
	 */
	public static void copyFile(InputStream in, OutputStream out, byte[] cb_key, int max_read_size) throws IOException{
		
		Logput.v("copyFile begin: " + in.available() + "bytes with buffer: " + max_read_size + "bytes");
		
		if(max_read_size <= 0){
			max_read_size = 1024 * 1024;
		}
		
		byte[] buf = new byte[max_read_size];
		byte[] out_buf = new byte[buf.length];
		
		while(true) {
			int read_len = in.read(buf);
			if (-1 == read_len) {
				break;
			}
			
			if(cb_key != null) {
				CryptUtil.decrypt(buf, cb_key, out_buf);
				out.write(out_buf, 0, read_len);
			} else {
				out.write(buf, 0, read_len);
			}
		}
		
		Logput.v("copyFile end");
	}
	
	//
	// for Mail Address Check
	//
	public static boolean checkMailAddress(String mailAddress) {
		if(StringUtil.isEmpty(mailAddress)) {
			return false;
		}

		mailAddress = mailAddress.trim();
		
		if(mailAddress.matches(BookendUtil.MATCH_MAIL)) {
			return true;
		} else {
			Logput.d("MailAddress check : NG = " + mailAddress);
			return false;
		}
	}
    
    //
    // for PIN Check
    //
    public static boolean check_pin(String pin){
	    Logput.v("PIN check begin");

		if (StringUtil.isEmpty(pin)) return false;

	    if (pin.length() != 5)
		    return false;

	    boolean verified = false;
	    try {
		    int i1 = Integer.parseInt(pin.substring(0,1));
		    int i2 = Integer.parseInt(pin.substring(1,2));
		    int i3 = Integer.parseInt(pin.substring(2,3));
		    int i4 = Integer.parseInt(pin.substring(3,4));
	    	int check_digit = Integer.parseInt(pin.substring(4,5));
		    int r = (i1 + check_digit(i2 * 2) + i3 + check_digit(i4 * 2)) % 10;
			if (r != 0) {
				r = 10 - r;
			}
			if(r == check_digit)
			{
				verified = true;
				Logput.v("PIN check = OK");
			} else {
				Logput.d("PIN check = NG : " + r);
				verified = false;
			}
	    } catch (NumberFormatException e) {
		    Logput.e(e.getMessage(), e);
	    }

	    return verified;
    }
    
    /**
     * Sums the two digits of a doubled value of 10 or more, so 14 gives 5; inputs here range from
     * 0 to 18.
     */
    private static int check_digit(int target) {
    	
    	if(target < 10)
        {
    		return target;
        }
        else
        {
        	String str = String.valueOf(target);
            return Integer.parseInt(str.substring(0,1)) + Integer.parseInt(str.substring(1,2));
        }
    }
    
    /**
     * Strips one leading and one trailing slash, then replaces "//" in a single pass, so /a//b/
     * becomes a/b; null passes through.
     */
    public static String normalizeTagValue(String value) {
    	
    	String result = value;
    	
    	if(result != null)
        {
        	if(result.startsWith("/"))
        		result = result.substring(1, result.length());
        	if(result.endsWith("/"))
        		result = result.substring(0, result.length() - 1);
        	
        	result = result.replaceAll("//", "/");
        }
    	
    	return result;
    }
    
    /**
     * Reads the fourth character as a digit; strings shorter than four characters give 0, and a
     * non-digit there throws NumberFormatException.
     */
    public static int getViewerTypeByInt(String viewer_version) {
    	
    	if(viewer_version == null || viewer_version.length() < 4 )
    		return 0;
    	
		return Integer.parseInt(viewer_version.substring(3, 4));
    }
    
    //
    // check this device is emulator or not
    //
	public static boolean isEmulator() {
		// True when any Build field matches a pattern, such as a fingerprint starting with generic
		// or unknown.
		boolean result =
			Build.FINGERPRINT.startsWith("generic")
			|| Build.FINGERPRINT.startsWith("unknown")
			|| Build.MODEL.contains("google_sdk")
			|| Build.MODEL.contains("Emulator")
			|| Build.MODEL.contains("Android SDK built for x86")
			|| Build.MANUFACTURER.contains("Genymotion")
			|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
			|| "google_sdk".equals(Build.PRODUCT);
		if (result) return true;
		return false;
	}
}
