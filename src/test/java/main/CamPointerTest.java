/*
 * Checks CamPointer's colour conversion and region labelling on frames painted by hand. setUp
 * starts the midlet once, then gives each test a fresh frame image, a GameCanvas that paints it, a
 * Camera on that canvas and a CamPointer looking for pure red. Tests paint rectangles with fill
 * and then call assertBox, which reads the tracker's box. The tracker is kept for the whole test,
 * so a later assertBox shows which box survives a frame with no qualifying region.
 */
package main;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules tracking rests on: getHSL, and the labelling of the top 240x180 of the camera canvas,
 * sampled at x = 1, 15, ..., 225, 239 and y = 1, 12, ..., 177.
 */
public class CamPointerTest
{
    /**
     * Static because JUnit makes a new instance for each test, so the emulator starts only once
     * per run.
     */
    static mainMidlet midlet;
    Image frame;
    CamPointer tracker;

    @Before
    public void setUp() throws Exception
    {
        if (midlet == null) {
            // The devcam0 frame folder must be set before start, since the camera player reads it
            // when it realizes.
            MidletTest.frames("devcam0", 0);
            midlet = MidletTest.start();
        }
        frame = Image.createImage(240, 180);
        GameCanvas canvas = new GameCanvas(false) {
            public void paint(Graphics g)
            {
                g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        };
        tracker = new CamPointer(midlet, new Camera(midlet, canvas));
        tracker.reqColor = 0xFF0000;
        clear();
    }

    void clear()
    {
        fill(0xFFFFFF, 0, 0, 239, 179);
    }

    void fill(int rgb, int x1, int y1, int x2, int y2)
    {
        Graphics g = frame.getGraphics();
        g.setColor(rgb);
        // Corners are inclusive, hence the +1: fill(..., 10, 10, 49, 49) covers 40x40 pixels.
        g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    void assertBox(int x1, int y1, int x2, int y2)
    {
        Partition p = tracker.getCoordinates();
        assertArrayEquals(new int[] { x1, y1, x2, y2 }, new int[] { p.x1, p.y1, p.x2, p.y2 });
    }

    static int[] hsl(int r, int g, int b)
    {
        int[] hsl = new int[3];
        CamPointer.getHSL(hsl, r, g, b);
        return hsl;
    }

    @Test
    public void hslOfGreyBlackAndReds()
    {
        assertArrayEquals(new int[] { 0, 0, 50 }, hsl(128, 128, 128));
        assertArrayEquals(new int[] { 0, 0, 0 }, hsl(0, 0, 0));
        // Pure red gives hue 360, not 0, while grey and black give hue 0 and saturation 0.
        assertArrayEquals(new int[] { 360, 100, 100 }, hsl(255, 0, 0));
        assertArrayEquals(new int[] { 12, 100, 100 }, hsl(255, 51, 0));
        assertArrayEquals(new int[] { 120, 100, 100 }, hsl(0, 255, 0));
    }

    @Test
    public void theLargerOfTwoRegionsWins()
    {
        fill(0xFF0000, 10, 10, 49, 49);
        fill(0xFF0000, 100, 60, 159, 119);
        // The 40x40 square holds 3x4 sampled points and the 60x60 one holds 4x5. The box of the
        // larger one is its outermost samples: columns 113..155 and rows 67..111.
        assertBox(113, 67, 155, 111);
    }

    @Test
    public void theBranchesOfOneRegionAreJoined()
    {
        fill(0xFF0000, 10, 10, 39, 119); // a U: two arms met by a bar below
        fill(0xFF0000, 80, 10, 109, 119);
        fill(0xFF0000, 10, 90, 109, 119);
        assertBox(15, 12, 99, 111);
    }

    @Test
    public void smallRegionsAndEmptyFramesKeepTheLastBox()
    {
        fill(0xFF0000, 100, 60, 159, 119);
        assertBox(113, 67, 155, 111);
        clear();
        // Only x=29 of the sampled columns falls in 20..39, and only y=144 of the sampled rows
        // falls in 140..150, so neither region replaces the box.
        fill(0xFF0000, 20, 20, 39, 119); // one sampled column
        fill(0xFF0000, 20, 140, 200, 150); // one sampled row
        assertBox(113, 67, 155, 111);
        clear();
        assertBox(113, 67, 155, 111);
    }

    @Test
    public void theHueWindowIsTenDegreesEachSideInclusive()
    {
        tracker.reqColor = 0x00FF00; // hue 120
        fill(0x00FF2B, 10, 10, 49, 49); // hue 130
        // Hue 130 sits on the window's edge and is taken; hue 131 below is not.
        assertBox(15, 12, 43, 45);
        clear();
        fill(0x00FF2F, 100, 60, 159, 119); // hue 131
        assertBox(15, 12, 43, 45);
        fill(0x2BFF00, 100, 60, 159, 119); // hue 110
        assertBox(113, 67, 155, 111);
        clear();
        fill(0x2FFF00, 10, 10, 49, 49); // hue 109
        assertBox(113, 67, 155, 111);
    }

    @Test
    public void aHueWindowAroundRedWrapsAndSkipsGreys()
    {
        tracker.reqColor = 0xFF1400; // hue 4, window 354..360 and 0..14
        // White has hue 0, which is inside the wrapped window, yet the box matches the red square
        // alone.
        fill(0xFF0000, 100, 60, 159, 119); // hue 360, on white
        assertBox(113, 67, 155, 111);
    }

    @Test
    public void aBranchWiderThanTheRootOnBothSidesWidensItsBox()
    {
        fill(0xFF0000, 110, 0, 116, 16); // the top, labelled first
        fill(0xFF0000, 82, 10, 102, 16); // a branch to the left, joined to the top
        fill(0xFF0000, 68, 20, 74, 26);
        fill(0xFF0000, 54, 30, 158, 38); // which widens on both sides of the top
        // The sampled parts are (113, 1..12) at the top, (85..99, 12), (71, 23) and row 34 from 57
        // to 155. Joined, they give a box wider than the top on both sides.
        assertBox(57, 1, 155, 34);
    }

    @Test
    public void theRightBorderIsNotJoinedToTheBottomRow()
    {
        fill(0xFF0000, 195, 140, 239, 179);
        fill(0xFF0000, 234, 0, 239, 8);
        // The lone sample at (239,1) is not joined to the region that reaches column 239 in rows
        // 144..177, so y1 stays 144.
        assertBox(197, 144, 239, 177);
    }
}
