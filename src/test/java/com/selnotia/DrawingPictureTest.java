/*
 * Checks pictures added from image files, from reading their raw bytes and format index to
 * removing them by index. It also checks an .xls round trip, including a first picture large
 * enough that the second one's entry is split over two records. Each test writes its images into
 * the temporary directory, because addPicture reads from a path.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrawingPictureTest {

    @TempDir
    Path dir;

    /**
     * ImageIO encodes a w by h RGB image with one red pixel in the given format. The assertTrue
     * fails if no writer exists for that format.
     */
    static byte[] image(String format, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(img, format, out));
        return out.toByteArray();
    }

    /**
     * Returns the path string, since addPicture takes a path and not bytes.
     */
    String file(String name, byte[] data) throws Exception {
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    @Test
    void addGetTypeRemovePictures() throws Exception {
        byte[] png = image("png", 3, 2);
        byte[] jpg = image("jpg", 4, 4);
        WorkBook wb = new WorkBook();
        wb.addPicture(1, 1, 3, 4, file("a.png", png));
        wb.addPicture(5, 1, 7, 4, file("b.jpg", jpg));
        // The bytes come back identical to the file's contents.
        assertArrayEquals(png, wb.getPictureData(0));
        assertArrayEquals(jpg, wb.getPictureData(1));
        assertEquals(6, wb.getPictureType(0));   // eFormatPNG's index in the format table
        assertEquals(5, wb.getPictureType(1));   // eFormatJPG
        wb.removePicture(0);
        // Removing picture 0 moves the JPEG to index 0, so index 1 then throws "No image found".
        assertArrayEquals(jpg, wb.getPictureData(0));
        Exception e = assertThrows(Exception.class, () -> wb.getPictureData(1));
        assertEquals("No image found", e.getMessage());
    }

    @Test
    void picturesRoundTripThroughAnXlsFile() throws Exception {
        byte[] png = image("png", 3, 2);
        byte[] jpg = image("jpg", 4, 4);
        WorkBook wb = new WorkBook();
        wb.addPicture(1, 1, 3, 4, file("a.png", png));
        wb.addPicture(5, 1, 7, 4, file("b.jpg", jpg));
        String xls = dir.resolve("pictures.xls").toString();
        wb.write(xls);
        WorkBook back = new WorkBook();
        back.read(xls);
        assertArrayEquals(png, back.getPictureData(0));
        assertArrayEquals(jpg, back.getPictureData(1));
        assertEquals(6, back.getPictureType(0));
        assertEquals(5, back.getPictureType(1));
    }

    @Test
    void aPictureEntryAcrossTwoRecordsReadsBack() throws Exception {
        // a first picture of about 8,000 bytes puts the second one's entry across the end of the
        // first drawing record, which the file continues in the next
        byte[] png = image("png", 3, 2);
        for (int size = 8010; size <= 8060; size++) {
            // copyOf pads the PNG with zero bytes up to size, and those padded bytes must also
            // come back unchanged.
            byte[] big = java.util.Arrays.copyOf(png, size);
            WorkBook wb = new WorkBook();
            wb.addPicture(1, 1, 3, 4, file("big.png", big));
            // The second picture is the one whose entry is meant to land across the boundary.
            wb.addPicture(5, 1, 7, 4, file("a.png", png));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            WorkBook back = new WorkBook();
            back.read(new java.io.ByteArrayInputStream(out.toByteArray()));
            assertArrayEquals(big, back.getPictureData(0));
            assertArrayEquals(png, back.getPictureData(1));
        }
    }
}
