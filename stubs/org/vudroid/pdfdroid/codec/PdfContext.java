/*
 * Stand-in for the PDF codec library's PdfContext, which no registry serves: opens a PDF file
 * with Apache PDFBox.
 */
package org.vudroid.pdfdroid.codec;

import com.poqop.document.codec.CodecDocument;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;

public class PdfContext {
    public CodecDocument openDocument(String fileName) {
        try {
            return new CodecDocument(Loader.loadPDF(new File(fileName)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
