/*
 * Runs a PDF stream's filter chain, either undoing it (decode) or applying it (encode), on a byte
 * array or on files. The Filter entry is turned into an ordered list of names, and any name other
 * than FlateDecode throws UnsupportedPdfException. For each filter, Predictor and Columns from
 * DecodeParms are read; a PNG predictor runs before deflate when encoding and after inflate when
 * decoding, so the two directions mirror each other.
 */
package net.calmera.krpdflib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import net.calmera.util.Deflate;
import net.calmera.util.FileUtil;
import net.calmera.util.PngPredictor;

/**
 * フィルタの処理
 */
public class PdfFilter {

	protected static ArrayList<String> getFilterNames(PdfObjDict objDict)
		throws IOException, InvalidPdfException
	{
		// Names come out in the order they appear; a missing Filter, or one that is neither a name
		// nor an array, gives an empty list.
		ArrayList<String> list = new ArrayList<String>();

		// フィルタが無い場合は空のリストを返す
		if (objDict.is_exist_obj("Filter") == false) {
			return list;
		}

		// Filterの型の解析（4: 名前、5: 配列）
		PdfObj filterObj = objDict.get_obj("Filter");
		if (filterObj.get_type() == PdfObj.TYPE_NAME) {
			PdfObjName name = (PdfObjName)filterObj;
			list.add(name.get_data());
		} else if (filterObj.get_type() == PdfObj.TYPE_ARRAY) {
			PdfObjArray array = (PdfObjArray)filterObj;
			for (int i = 0; i < array.get_size(); i++) {
				PdfObjName name = array.get_objName(i);
				list.add(name.get_data());
			}
		}
		return list;
	}

	/**
	 * 圧縮・解凍
	 *
	 * @param isEncode
	 * @param objDict
	 * @param data
	 * @return
	 * @throws UnsupportedPdfException
	 * @throws IOException
	 * @throws InvalidPdfException
	 * @throws DataFormatException
	 */
	public static byte[] processFilter(boolean isEncode, PdfObjDict objDict, byte[] data)
		throws UnsupportedPdfException, IOException, InvalidPdfException, DataFormatException
	{
		ArrayList<String> filterNames = getFilterNames(objDict);
		// With an empty filter list the loop never runs and the same array reference is returned
		// unchanged.
		byte[] newdata = data;
		
		for (int i = 0; i < filterNames.size(); i++) {
			
			String filterName = filterNames.get(i);
			if (filterName.equalsIgnoreCase("FlateDecode") == false) {
				throw new UnsupportedPdfException("filter /" + filterName + " is not supported.");
			}
			
			// Zero means no predictor; the same DecodeParms dictionary is reread for every filter,
			// so all filters in a chain share one set of parameters.
			int columns = 0;
			int predictor = 0;
			if (objDict.is_exist_obj("DecodeParms")) {
				PdfObjDict decodeParms = objDict.get_objDict("DecodeParms");
				if (decodeParms.is_exist_obj("Columns")) {
					columns = decodeParms.get_objNumeric("Columns").get_dataByInt();
				}
				if (decodeParms.is_exist_obj("Predictor")) {
					predictor = decodeParms.get_objNumeric("Predictor").get_dataByInt();
				}
			}
			
			// Encoding order is predictor then deflate; decoding reverses it, for example inflate
			// first and then undo predictor 12 using the Columns value.
			if ((predictor > 0) && (isEncode == true)) {
				newdata = PngPredictor.process(isEncode, newdata, predictor, columns);
			}
			
			if (isEncode) {
				newdata = Deflate.deflate(newdata);
			} else {
				newdata = Deflate.inflate(newdata);
			}
			
			if ((predictor > 0) && (isEncode == false)) {
				newdata = PngPredictor.process(isEncode, newdata, predictor, columns);
			}
		}
		
		return newdata;
	}
	
	/**
	 * ファイルを圧縮解凍処理
	 * 
	 * @param isEncode
	 * @param objDict
	 * @param input
	 * @param output
	 * @throws UnsupportedPdfException
	 * @throws IOException
	 * @throws InvalidPdfException
	 * @throws DataFormatException
	 */
	public static void processFilterWithFile(boolean isEncode, PdfObjDict objDict, File input, File output)
			throws UnsupportedPdfException, IOException, InvalidPdfException, DataFormatException
	{
		// The caller's input file is overwritten during processing, and the final result always
		// ends up in output; with no filters output is not touched.
		ArrayList<String> filterNames = getFilterNames(objDict);
		
		for (int i = 0; i < filterNames.size(); i++) {
			
			String filterName = filterNames.get(i);
			if (filterName.equalsIgnoreCase("FlateDecode") == false) {
				throw new UnsupportedPdfException("filter /" + filterName + " is not supported.");
			}
			
			// each filter after the first works on the previous one's result
			if (i > 0) {
				FileUtil.copy(output, input);
			}

			int columns = 0;
			int predictor = 0;
			if (objDict.is_exist_obj("DecodeParms")) {
				PdfObjDict decodeParms = objDict.get_objDict("DecodeParms");
				if (decodeParms.is_exist_obj("Columns")) {
					columns = decodeParms.get_objNumeric("Columns").get_dataByInt();
				}
				if (decodeParms.is_exist_obj("Predictor")) {
					predictor = decodeParms.get_objNumeric("Predictor").get_dataByInt();
				}
			}
			
			if ((predictor > 0) && (isEncode == true)) {
				PngPredictor.processWithFile(isEncode, input, output, predictor, columns);
				// The predictor result is copied back into input so deflate reads it.
				FileUtil.copy(output, input);
			}
			
			if (isEncode) {
				Deflate.deflateWithFile(input, output);
			} else {
				Deflate.inflateWithFile(input, output);
			}
			
			if ((predictor > 0) && (isEncode == false)) {
				// Inflated bytes are moved into input so the predictor can read them and write the
				// final result to output.
				FileUtil.copy(output, input);
				PngPredictor.processWithFile(isEncode, input, output, predictor, columns);
			}
		}
	}
}
