/*
 * Runs mainMidlet end to end under MicroEmulator's headless runner, on camera frames that frames
 * writes as PNG files. Tests drive the midlet through commandAction and key events as its screens
 * would. Screen changes and the tracking thread run on other threads, so results are polled with
 * await. pixel renders a canvas off-screen to read what it shows. The midlet field keeps each
 * test's instance so that exit can end it afterwards.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The ten jobs, each through mainMidlet as the emulator starts it, on the stand-in camera's frames:
 * 240x300 like the camera canvas, grey with a 40x40 green marker.
 */
public class MidletTest
{
    static final int A = 100, B = 128, LEFT = 10; // marker x; y is 50
    mainMidlet midlet;

    /** Frames for a device, one per marker x, in that order. */
    static void frames(String device, int... xs) throws IOException
    {
        // Each call makes a fresh temporary folder, so a later call for the same device replaces
        // its frames rather than adding to them.
        File dir = Files.createTempDirectory(device).toFile();
        for (int i = 0; i < xs.length; i++) {
            BufferedImage frame = new BufferedImage(240, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            g.setColor(new Color(0xD8D8D8));
            g.fillRect(0, 0, 240, 300);
            g.setColor(new Color(0x00C000));
            g.fillRect(xs[i], 50, 40, 40);
            // Files are sorted by name when read, which keeps the xs order only up to ten frames,
            // since f10 sorts before f2.
            ImageIO.write(frame, "png", new File(dir, "f" + i + ".png"));
        }
        // Read when the camera player realizes, so this must be set before start.
        System.setProperty("camera." + device, dir.getPath());
    }

    static mainMidlet start()
    {
        Headless.main(new String[] { "--appclassloader", "system", "--device", "device/device.xml", "main.mainMidlet" });
        return (mainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a late
        // success still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    /** The screen as the host paints it, one pixel. */
    static int pixel(GameCanvas canvas, int x, int y)
    {
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Painting into a fresh image gives what the canvas shows; getRGB returns ARGB, so the
        // alpha byte is masked off.
        canvas.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Display.setCurrent takes effect on the emulator's event thread. */
    void awaitCurrent(final Displayable screen) throws InterruptedException
    {
        await("current " + screen, () -> midlet.getDisplay().getCurrent() == screen);
    }

    PickerCanvas capture()
    {
        midlet.commandAction(midlet.captureCommand, midlet.cameraCanvas);
        return midlet.pickerCanvas;
    }

    /** Captures, moves the cross-hair from (120,160) up onto the marker and picks. */
    void pick()
    {
        PickerCanvas picker = capture();
        // Each KEY_NUM2 press moves the cross-hair 5 pixels up, so 18 presses take y from 160 to
        // 70, inside the marker's rows 50..89.
        for (int i = 0; i < 18; i++)
            picker.keyPressed(Canvas.KEY_NUM2);
        midlet.commandAction(midlet.pickCommand, picker);
    }

    void awaitPointer(final int x, final int y) throws InterruptedException
    {
        final PointerCanvas pc = midlet.pointerCanvas;
        // Both the current and the previous coordinates must equal the target before the wait
        // ends.
        await("pointer at " + x + "," + y, () -> pc.x == x && pc.y == y && pc.prevX == x && pc.prevY == y);
    }

    /** Starts on frames with the marker at A, picks it and waits for the pointer to reach it. */
    void track() throws Exception
    {
        frames("devcam0", A);
        midlet = start();
        pick();
        // 120 and 72 are the centres of those ranges with integer division: (113+127)/2 and
        // (56+89)/2.
        awaitPointer(120, 72); // sampled columns 113..127, rows 56..89
    }

    @After
    public void exit()
    {
        // Skipped when the test has already ended the midlet, as the exit test does.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
            midlet.exitMIDlet();
    }

    @Test
    public void startShowsTheLiveViewOfDevcam0() throws Exception
    {
        // At five frames a second, the marker stays at A for about 0.6 s and then at 180 for as
        // long, looping.
        frames("devcam0", A, A, A, 180, 180, 180);
        midlet = start();
        awaitCurrent(midlet.cameraCanvas);
        await("frame with the marker at A", () -> pixel(midlet.cameraCanvas, A + 5, 60) == 0x00C000);
        Camera camera = midlet.camera;
        MIDletBridge.getMIDletAccess(midlet).pauseApp(); // as the window is minimised and restored
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame("one camera after a resume", camera, midlet.camera);
        // Column 185 is inside the marker once it is at x=180.
        await("next frame", () -> pixel(midlet.cameraCanvas, 185, 60) == 0x00C000);
    }

    @Test
    public void captureOpensThePickerFullScreen() throws Exception
    {
        frames("devcam0", A);
        midlet = start();
        PickerCanvas picker = capture();
        awaitCurrent(picker);
        assertEquals(240, picker.getWidth());
        assertEquals(320, picker.getHeight());
        assertEquals(240, picker.image.getWidth());
        assertEquals(320, picker.image.getHeight());
        assertEquals(0x00FF00, pixel(picker, 120 + 2, 160)); // green cross-hair arm at the centre
    }

    @Test
    public void pickMovesTheCrossHairAndStartsTracking() throws Exception
    {
        frames("devcam0", A);
        midlet = start();
        PickerCanvas picker = capture();
        // Key -1 and KEY_NUM2, whether pressed or repeated, each move the cross-hair up 5; -3 and
        // KEY_NUM6 move it left and right 5. So x returns to 120 and y ends at 150.
        picker.keyPressed(-1);
        picker.keyRepeated(Canvas.KEY_NUM2);
        picker.keyPressed(-3);
        picker.keyPressed(Canvas.KEY_NUM6);
        assertEquals(120, picker.x);
        assertEquals(150, picker.y);
        for (int i = 0; i < 40; i++)
            picker.keyPressed(Canvas.KEY_NUM2);
        // Forty steps of 5 from 150 would pass the top, and y is held at 0.
        assertEquals("stopped at the top of the image", 0, picker.y);
        for (int i = 0; i < 14; i++)
            picker.keyPressed(Canvas.KEY_NUM8);
        picker.keyPressed(-5);
        assertEquals(255, picker.cr);
        assertEquals(0, picker.cg);
        awaitCurrent(midlet.pointerCanvas);
        int color = midlet.pointerCanvas.camPointer.reqColor;
        // The bounds on green and red are loose instead of an exact 0x00C000, because the picked
        // colour passes through the camera snapshot.
        assertTrue(Integer.toHexString(color), (color >> 8 & 255) > 150 && (color >> 16 & 255) < 40);
        assertTrue(midlet.pointerThread.isAlive());
    }

    @Test
    public void trackingMovesThePointerToTheMarker() throws Exception
    {
        track();
    }

    @Test
    public void aNodeFollowsThePointerWhileTheKeyIsHeld() throws Exception
    {
        // Four frames at A, then four at B: the marker moves 28 pixels right and back every 1.6 s.
        frames("devcam0", A, A, A, A, B, B, B, B);
        midlet = start();
        pick();
        PointerCanvas pc = midlet.pointerCanvas;
        awaitPointer(120, 72); // over node 7 at (100,50)
        pc.keyPressed(Canvas.KEY_NUM5);
        // The pointer and node 7 both move by B - A = 28 while 5 is held. After release, the
        // pointer returns to 120 but the node stays at x 128.
        awaitPointer(148, 72);
        assertEquals(128, pc.graph[7].x);
        assertEquals(50, pc.graph[7].y);
        pc.keyReleased(Canvas.KEY_NUM5);
        awaitPointer(120, 72);
        assertEquals(128, pc.graph[7].x);
    }

    @Test
    public void switchModeShowsTheCameraFrameAndTheTrackedBox() throws Exception
    {
        track();
        PointerCanvas pc = midlet.pointerCanvas;
        assertEquals(0xFFFFFF, pixel(pc, 135, 85));
        midlet.commandAction(midlet.nextModeCommand, pc);
        // The camera-frame mode shows the green marker at (135,85), where the first mode is white.
        assertEquals(0x00C000, pixel(pc, 135, 85));
        assertEquals(0xFFFFFF, pixel(pc, 113, 80)); // left side of the box, drawn in white
        // The frame is grey at y=200 on its own, so white there means the frame drawn in this mode
        // stops short of that row.
        assertEquals(0xFFFFFF, pixel(pc, 135, 200));
        midlet.commandAction(midlet.nextModeCommand, pc);
        assertEquals(0xFFFFFF, pixel(pc, 135, 85));
    }

    @Test
    public void switchCameraSwapsDevicesAndTracksTheMirroredFrame() throws Exception
    {
        frames("devcam0", A);
        frames("devcam1", LEFT);
        midlet = start();
        midlet.commandAction(midlet.switchCamCommand, midlet.cameraCanvas);
        // LEFT+5 is inside devcam1's marker, which only that camera shows.
        await("devcam1 on the camera screen", () -> pixel(midlet.cameraCanvas, LEFT + 5, 60) == 0x00C000);
        midlet.commandAction(midlet.switchCamCommand, midlet.cameraCanvas);
        await("devcam0 again", () -> pixel(midlet.cameraCanvas, A + 5, 60) == 0x00C000);
        pick();
        awaitPointer(120, 72);
        Thread tracking = midlet.pointerThread;
        midlet.commandAction(midlet.switchCamCommand, midlet.pointerCanvas);
        // This is checked with no wait, so the switch ends the old loop before commandAction
        // returns.
        assertFalse("the old tracking loop stopped", tracking.isAlive());
        assertTrue(midlet.pointerThread.isAlive());
        // The marker's columns 10..49 come out mirrored at about 190..229, whose sampled columns
        // 197, 211 and 225 centre on 211.
        awaitPointer(211, 72); // the marker at the left of devcam1's frame, mirrored to the right
    }

    @Test
    public void pickerStopsTrackingAndReturnsToTheCamera() throws Exception
    {
        track();
        Thread tracking = midlet.pointerThread;
        midlet.commandAction(midlet.pickerCommand, midlet.pointerCanvas);
        awaitCurrent(midlet.cameraCanvas);
        tracking.join(1000);
        assertFalse(tracking.isAlive());
        awaitCurrent(capture());
    }

    @Test
    public void exitClosesTheCameraAndEndsTheMidlet() throws Exception
    {
        track();
        Thread tracking = midlet.pointerThread;
        midlet.commandAction(midlet.exitCommand, midlet.pointerCanvas);
        assertEquals(Player.CLOSED, midlet.camera.p.getState());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        tracking.join(1000);
        assertFalse(tracking.isAlive());
    }

    @Test
    public void noCameraShowsTheCameraErrorAlert() throws Exception
    {
        // A missing folder makes listFiles return null, so the camera player's realize fails.
        System.setProperty("camera.devcam0", "/nonexistent");
        midlet = start();
        await("an alert", () -> midlet.getDisplay().getCurrent() instanceof Alert);
        Thread.sleep(300); // and it stays
        Alert alert = (Alert) midlet.getDisplay().getCurrent();
        assertEquals("Camera Error:", alert.getTitle());
        assertTrue(alert.getString().contains("Hints:"));
        assertEquals(Alert.FOREVER, alert.getTimeout());
    }
}
