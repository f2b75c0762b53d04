package net.calmera.bookend.sdk.file;

import java.io.File;
import java.io.IOException;

import net.calmera.krpdflib.InvalidPdfException;
import net.calmera.krpdflib.PdfFile;
import net.calmera.krpdflib.UnsupportedPdfException;

/**
 * Protected PDF (types 2 and 10). Its contents ID is the first element of the trailer's /ID in lowercase hex,
 * which is readable without the key.
 */
public class KRPdfFile {

    public static String getContentsID(File file) throws IOException, InvalidPdfException, UnsupportedPdfException {
        PdfFile pdf = new PdfFile();
        pdf.open(file);
        return pdf.getFileID()[0];
    }
}
