package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapDataTest {
    // Walking rests on the 91 layouts: each runs parallel to its tile codes, every cell with a code is an
    // image cell whose /RES image exists, and a map whose last code is 255 ends in a spacer for the villain.
    @Test
    public void layoutsMatchTheirCodesAndTheirImagesExist() {
        assertEquals(ParseTable.tileCodes.length, Grid.tileLayouts.length);
        for (int m = 0; m < Grid.tileLayouts.length; m++) {
            int[] cells = Grid.tileLayouts[m];
            int[] codes = ParseTable.tileCodes[m];
            assertEquals("map " + m, codes.length, cells.length);
            for (int i = 0; i < cells.length; i++) {
                // Bit 0x8000000 marks a spacer, whose low 16 bits are a width rather than an image
                // number.
                boolean spacer = (cells[i] & 0x8000000) != 0;
                assertFalse("map " + m + " cell " + i, spacer && codes[i] != 255);
                assertTrue("map " + m + " cell " + i, spacer || getClass().getResource("/RES/" + cells[i] + ".png") != null);
            }
            // A last code of 255 requires the last cell to be a spacer.
            assertTrue("map " + m, codes[codes.length - 1] != 255 || (cells[cells.length - 1] & 0x8000000) != 0);
            // Each map also needs its background image, /bg/<id>0.png.
            assertNotNull("map " + m, getClass().getResource("/bg/" + Grid.backgroundIds[m] + "0.png"));
        }
    }
}
