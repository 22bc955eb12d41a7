// Stand-in for the MuPDF library (a native library no registry serves), doing the work over Apache PDFBox.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The file is read into memory once, so no file handle stays open; onDestroy closes the document.
 * A file that needs a password opens with no document until authenticatePassword succeeds.
 */
public class MuPDFCore {
    private final byte[] data;
    private final boolean needsPassword;
    private PDDocument doc;
    private PDFRenderer renderer;

    public class Cookie {
    }

    public MuPDFCore(Context context, String path) throws Exception {
        data = Files.readAllBytes(Paths.get(path));
        boolean locked = false;
        try {
            setDocument(Loader.loadPDF(data));
        } catch (InvalidPasswordException e) {
            locked = true;
        }
        needsPassword = locked;
    }

    private void setDocument(PDDocument document) {
        doc = document;
        renderer = new PDFRenderer(document);
    }

    /** 0 while the document is still locked. */
    public synchronized int countPages() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    /** Stays true after a successful authenticatePassword, as it tells what the file needs. */
    public boolean needsPassword() {
        return needsPassword;
    }

    public synchronized boolean authenticatePassword(String password) {
        try {
            setDocument(Loader.loadPDF(data, password));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Crop box size in points, width and height swapped for a page turned by 90 or 270. */
    public synchronized PointF getSinglePageSize(int page) {
        PDPage p = doc.getPage(page);
        PDRectangle box = p.getCropBox();
        if (p.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Renders only the patch: the page is drawn at pageW x pageH, shifted by -patchX, -patchY,
     * onto a white image of the patch size, whose pixels are copied into bm.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        PointF size = getSinglePageSize(page);
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, patchW, patchH);
            g.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        bm.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    /** Releases the document; the core is not used after this. */
    public synchronized void onDestroy() {
        try {
            if (doc != null) {
                doc.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        doc = null;
    }

    /** Depth-first list of the outline; page is -1 for an entry with no page destination. */
    public synchronized OutlineItem[] getOutline() {
        PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
        if (outline == null) {
            return null;
        }
        List<OutlineItem> items = new ArrayList<>();
        addItems(outline, 0, items);
        return items.isEmpty() ? null : items.toArray(new OutlineItem[0]);
    }

    private void addItems(PDOutlineNode node, int level, List<OutlineItem> items) {
        for (PDOutlineItem item : node.children()) {
            int page = -1;
            try {
                PDPage p = item.findDestinationPage(doc);
                if (p != null) {
                    page = doc.getPages().indexOf(p);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            items.add(new OutlineItem(level, item.getTitle(), page));
            addItems(item, level + 1, items);
        }
    }
}
