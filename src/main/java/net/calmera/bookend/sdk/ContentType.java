/*
 * Keeps a registry of the 28 content types the SDK knows, each described three ways: a numeric
 * code as a string, the same code as an int, and a short lowercase name. getIntValueFromSring
 * turns either a string code or a name into the int code, and getStringValueFromInt turns an int
 * code back into the name. A string code passed through both therefore comes out as a name: "7"
 * gives 7, then "krepub". The three tables and both methods must be kept in step, because a new
 * type needs an entry in each table and a branch in each method, or one direction of the mapping
 * will miss it.
 */
package net.calmera.bookend.sdk;

public class ContentType {
    /**
     * String codes are the decimal forms of the matching _INT values below. All 28 are distinct,
     * so no input can match more than one of them.
     */
    public static final String PDF = "1";
    public static final String KREPUB = "7";
    public static final String KREPUBS = "33";
    public static final String KREPUBXFS = "25";
    public static final String BEC = "8";
    public static final String BEMP4 = "30";
    public static final String KRMP4 = "31";
    public static final String KRBEC = "9";
    public static final String KRPDF = "2";
    public static final String EPUB = "6";
    public static final String EPUBS = "32";
    public static final String EPUBXFS = "24";
    public static final String EPA = "15";
    public static final String KREPA = "14";
    public static final String KRPDFX = "10";
    public static final String MCBOOK = "12";
    public static final String MCMAGAZINE = "11";
    public static final String MCCOMIC = "13";
    public static final String DOCX = "16";
    public static final String KRDOCX = "17";
    public static final String XLSX = "18";
    public static final String KRXLSX = "19";
    public static final String PPTX = "20";
    public static final String KRPPTX = "21";
    public static final String MCMS = "22";
    public static final String KRMCMS = "23";
    public static final String SHUNET = "50";
    public static final String KRSHUNET = "51";

    /**
     * Int codes mirror the string codes one for one and serve as the case labels in
     * getStringValueFromInt. They must therefore stay compile-time constants, and no two may share
     * a value, or the switch will not compile.
     */
    public static final int PDF_INT = 1;
    public static final int KREPUB_INT = 7;
    public static final int KREPUBS_INT = 33;
    public static final int KREPUBXFS_INT = 25;
    public static final int BEC_INT = 8;
    public static final int BEMP4_INT = 30;
    public static final int KRMP4_INT = 31;
    public static final int KRBEC_INT = 9;
    public static final int KRPDF_INT = 2;
    public static final int EPUB_INT = 6;
    public static final int EPUBS_INT = 32;
    public static final int EPUBXFS_INT = 24;
    public static final int EPA_INT = 15;
    public static final int KREPA_INT = 14;
    public static final int KRPDFX_INT = 10;
    public static final int MCBOOK_INT = 12;
    public static final int MCMAGAZINE_INT = 11;
    public static final int MCCOMIC_INT = 13;
    public static final int DOCX_INT = 16;
    public static final int KRDOCX_INT = 17;
    public static final int XLSX_INT = 18;
    public static final int KRXLSX_INT = 19;
    public static final int PPTX_INT = 20;
    public static final int KRPPTX_INT = 21;
    public static final int MCMS_INT = 22;
    public static final int KRMCMS_INT = 23;
    public static final int SHUNET_INT = 50;
    public static final int KRSHUNET_INT = 51;

    /**
     * Names are all lowercase and distinct from each other. Some do not echo their constant's
     * name, such as MCBOOK_STR being "epubx" and MCMAGAZINE_STR being "mcm", so map by the value,
     * not by the constant name.
     */
    public static final String PDF_STR = "pdf";
    public static final String KREPUB_STR = "krepub";
    public static final String KREPUBS_STR = "krepubs";
    public static final String KREPUBXFS_STR = "krepubxfs";
    public static final String BEC_STR = "bec";
    public static final String BEMP4_STR = "bemp4";
    public static final String KRMP4_STR = "krmp4";
    public static final String KRBEC_STR = "krbec";
    public static final String KRPDF_STR = "krpdf";
    public static final String EPUB_STR = "epub";
    public static final String EPUBS_STR = "epubs";
    public static final String EPUBXFS_STR = "epubxfs";
    public static final String EPA_STR = "epa";
    public static final String KREPA_STR = "krepa";
    public static final String KRPDFX_STR = "krpdfx";
    public static final String MCBOOK_STR = "epubx";
    public static final String MCMAGAZINE_STR = "mcm";
    public static final String MCCOMIC_STR = "epubxf";
    public static final String DOCX_STR = "docx";
    public static final String KRDOCX_STR = "krdocx";
    public static final String XLSX_STR = "xlsx";
    public static final String KRXLSX_STR = "krxlsx";
    public static final String PPTX_STR = "pptx";
    public static final String KRPPTX_STR = "krpptx";
    public static final String MCMS_STR = "mcms";
    public static final String KRMCMS_STR = "krmcms";
    public static final String SHUNET_STR = "shunet";
    public static final String KRSHUNET_STR = "krshunet";


    /**
     * Accepts either form: each branch first compares against the exact string code, then against
     * the name ignoring case, so "6", "epub" and "EPUB" all give 6. Since no code or name is
     * shared between types, the order of the branches does not change the result. A null argument
     * throws NullPointerException at the first equals call.
     */
    public static int getIntValueFromSring(String contentType){
        if((contentType.equals(ContentType.PDF)) || (contentType.compareToIgnoreCase(PDF_STR)  == 0)){
            return PDF_INT;
        }else if ((contentType.equals(ContentType.KRPDF)) || (contentType.compareToIgnoreCase(KRPDF_STR) == 0)) {
            // KRPDF ("2") is checked right after PDF ("1"). Both comparisons are whole-string, so
            // "krpdf" never matches the "pdf" branch above it.
            return KRPDF_INT;
        }else if ((contentType.equals(ContentType.EPUB)) || (contentType.compareToIgnoreCase(EPUB_STR) == 0)) {
            return EPUB_INT;
        }else if ((contentType.equals(ContentType.KREPUB)) || (contentType.compareToIgnoreCase(KREPUB_STR) == 0)) {
            return KREPUB_INT;
        }else if ((contentType.equals(ContentType.BEC)) || (contentType.compareToIgnoreCase(BEC_STR) == 0)) {
            return BEC_INT;
        }else if ((contentType.equals(ContentType.KRBEC)) || (contentType.compareToIgnoreCase(KRBEC_STR) == 0)) {
            return KRBEC_INT;
        }else if ((contentType.equals(ContentType.KRPDFX)) || (contentType.compareToIgnoreCase(KRPDFX_STR) == 0)) {
            return KRPDFX_INT;
        }else if ((contentType.equals(ContentType.MCMAGAZINE)) || (contentType.compareToIgnoreCase(MCMAGAZINE_STR) == 0)) {
            return MCMAGAZINE_INT;
        }else if ((contentType.equals(ContentType.MCBOOK)) || (contentType.compareToIgnoreCase(MCBOOK_STR) == 0)) {
            return MCBOOK_INT;
        }else if ((contentType.equals(ContentType.MCCOMIC)) || (contentType.compareToIgnoreCase(MCCOMIC_STR) == 0)) {
            return MCCOMIC_INT;
        }else if ((contentType.equals(ContentType.KREPA)) || (contentType.compareToIgnoreCase(KREPA_STR) == 0)) {
            return KREPA_INT;
        }else if ((contentType.equals(ContentType.EPA)) || (contentType.compareToIgnoreCase(EPA_STR) == 0)) {
            return EPA_INT;
        }else if ((contentType.equals(ContentType.DOCX)) || (contentType.compareToIgnoreCase(DOCX_STR) == 0)) {
            return DOCX_INT;
        }else if ((contentType.equals(ContentType.KRDOCX)) || (contentType.compareToIgnoreCase(KRDOCX_STR) == 0)) {
            return KRDOCX_INT;
        }else if ((contentType.equals(ContentType.XLSX)) || (contentType.compareToIgnoreCase(XLSX_STR) == 0)) {
            return XLSX_INT;
        }else if ((contentType.equals(ContentType.KRXLSX)) || (contentType.compareToIgnoreCase(KRXLSX_STR) == 0)) {
            return KRXLSX_INT;
        }else if ((contentType.equals(ContentType.PPTX)) || (contentType.compareToIgnoreCase(PPTX_STR) == 0)) {
            return PPTX_INT;
        }else if ((contentType.equals(ContentType.KRPPTX)) || (contentType.compareToIgnoreCase(KRPPTX_STR) == 0)) {
            return KRPPTX_INT;
        }else if ((contentType.equals(ContentType.MCMS)) || (contentType.compareToIgnoreCase(MCMS_STR) == 0)) {
            return MCMS_INT;
        }else if ((contentType.equals(ContentType.KRMCMS)) || (contentType.compareToIgnoreCase(KRMCMS_STR) == 0)) {
            return KRMCMS_INT;
        }else if ((contentType.equals(ContentType.EPUBXFS)) || (contentType.compareToIgnoreCase(EPUBXFS_STR) == 0)) {
            return EPUBXFS_INT;
        }else if ((contentType.equals(ContentType.KREPUBXFS)) || (contentType.compareToIgnoreCase(KREPUBXFS_STR) == 0)) {
            return KREPUBXFS_INT;
        }else if ((contentType.equals(ContentType.BEMP4)) || (contentType.compareToIgnoreCase(BEMP4_STR) == 0)) {
            return BEMP4_INT;
        }else if ((contentType.equals(ContentType.KRMP4)) || (contentType.compareToIgnoreCase(KRMP4_STR) == 0)) {
            return KRMP4_INT;
        }else if ((contentType.equals(ContentType.EPUBS)) || (contentType.compareToIgnoreCase(EPUBS_STR) == 0)) {
            return EPUBS_INT;
        }else if ((contentType.equals(ContentType.KREPUBS)) || (contentType.compareToIgnoreCase(KREPUBS_STR) == 0)) {
            return KREPUBS_INT;
        }else if ((contentType.equals(ContentType.SHUNET)) || (contentType.compareToIgnoreCase(SHUNET_STR) == 0)) {
            return SHUNET_INT;
        }else if ((contentType.equals(ContentType.KRSHUNET)) || (contentType.compareToIgnoreCase(KRSHUNET_STR) == 0)) {
            return KRSHUNET_INT;
        }else {
            // Anything that matched no branch is parsed as a decimal number. For example, "06"
            // gives 6, and "99" gives 99 even though 99 is no known type. A name with extra
            // spaces, such as " pdf", or any other non-numeric text throws NumberFormatException.
            // A returned int is therefore not guaranteed to be one of the codes above.
            return Integer.parseInt(contentType);
        }
    }

    /**
     * Maps an int code back to its lowercase name, not to the string code, so 12 returns "epubx"
     * and 1 returns "pdf". Values outside the 28 codes reach the default branch, including any
     * number that the parse fallback in getIntValueFromSring let through.
     */
    public static String getStringValueFromInt(int contentType) throws InvalidContentTypeException {
        switch(contentType){
            case PDF_INT:
                return PDF_STR;
            case KRPDF_INT:
                return KRPDF_STR;
            case EPUB_INT:
                return EPUB_STR;
            case KREPUB_INT:
                return KREPUB_STR;
            case BEC_INT:
                return BEC_STR;
            case KRBEC_INT:
                return KRBEC_STR;
            case KRPDFX_INT:
                return KRPDFX_STR;
            case MCMAGAZINE_INT:
                return MCMAGAZINE_STR;
            case MCBOOK_INT:
                return MCBOOK_STR;
            case MCCOMIC_INT:
                return MCCOMIC_STR;
            case KREPA_INT:
                return KREPA_STR;
            case EPA_INT:
                return EPA_STR;
            case DOCX_INT:
                return DOCX_STR;
            case KRDOCX_INT:
                return KRDOCX_STR;
            case XLSX_INT:
                return XLSX_STR;
            case KRXLSX_INT:
                return KRXLSX_STR;
            case PPTX_INT:
                return PPTX_STR;
            case KRPPTX_INT:
                return KRPPTX_STR;
            case MCMS_INT:
                return MCMS_STR;
            case KRMCMS_INT:
                return KRMCMS_STR;
            case EPUBXFS_INT:
                return EPUBXFS_STR;
            case KREPUBXFS_INT:
                return KREPUBXFS_STR;
            case BEMP4_INT:
                return BEMP4_STR;
            case KRMP4_INT:
                return KRMP4_STR;
            case EPUBS_INT:
                return EPUBS_STR;
            case KREPUBS_INT:
                return KREPUBS_STR;
            case SHUNET_INT:
                return SHUNET_STR;
            case KRSHUNET_INT:
                return KRSHUNET_STR;
            default:
                // Unknown codes throw InvalidContentTypeException with the offending number in the
                // message, for example "invalid content type: 99". No name is guessed for them.
                throw new InvalidContentTypeException("invalid content type: "+contentType);
        }
    }
}
