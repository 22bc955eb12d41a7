/*
 * Holds two string constants, used as names or keys elsewhere.
 */
package com.tallator.pdf.reader.util;

public class Consts {
    public static final String SP_NAME = "fast_pdf_reader_mupdf";

    public static final String	SP_COLOR_SEARCH_TEXT = "sp_color_search_text";
}
