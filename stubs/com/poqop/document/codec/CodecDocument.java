/*
 * Stand-in for the PDF codec library's CodecDocument, which no registry serves: an open PDF
 * document, held by Apache PDFBox.
 */
package com.poqop.document.codec;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class CodecDocument {
    private final PDDocument document;
    private final PDFRenderer renderer;

    public CodecDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    /**
     * @param pageNumber the page, from 0
     */
    public CodecPage getPage(int pageNumber) {
        return new CodecPage(renderer, document.getPage(pageNumber).getMediaBox(), pageNumber);
    }

    public void recycle() {
        try {
            document.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
