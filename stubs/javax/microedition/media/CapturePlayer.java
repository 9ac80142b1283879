/*
 * Stand-in for the phone's camera: a capture player whose frames are the image files of the folder
 * named by the system property camera.<device> (camera.devcam0, camera.devcam1), shown in file-name
 * order and looping, five a second while the player is started and visible.
 */
package javax.microedition.media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl, Runnable
{
    private final String device;
    private List<BufferedImage> frames;
    private int current;
    private int state = UNREALIZED;
    private volatile Thread thread;

    private GameCanvas canvas;
    private int x, y, width, height;
    private boolean fullScreen;
    private volatile boolean visible;

    CapturePlayer(String device)
    {
        this.device = device;
    }

    public synchronized void realize() throws MediaException
    {
        // Realize after close returns quietly here; MMAPI throws IllegalStateException for a
        // closed player.
        if (state != UNREALIZED)
            return;
        String folder = System.getProperty("camera." + device);
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files == null)
            throw new MediaException("No frames folder for " + device + " (camera." + device + ")");
        Arrays.sort(files);
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        for (File file : files) {
            try {
                BufferedImage image = ImageIO.read(file);
                if (image != null)
                    images.add(image);
            } catch (IOException ex) {
                // not an image: skipped
            }
        }
        if (images.isEmpty())
            throw new MediaException("No frames in " + folder);
        frames = images;
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException
    {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    /** A player whose realize failed stays unrealized and shows nothing. */
    public synchronized void start() throws MediaException
    {
        // On an unrealized player, start returns without playing, whereas the MMAPI Player
        // realizes and prefetches implicitly. On a closed player it also returns, where MMAPI
        // throws IllegalStateException.
        if (state == UNREALIZED || state == CLOSED || thread != null)
            return;
        state = STARTED;
        thread = new Thread(this, "camera " + device);
        thread.start();
    }

    public synchronized void stop()
    {
        thread = null;
        if (state == STARTED)
            state = PREFETCHED;
    }

    public synchronized void deallocate()
    {
        stop();
        if (state == PREFETCHED)
            state = REALIZED;
    }

    public synchronized void close()
    {
        stop();
        frames = null;
        state = CLOSED;
    }

    public void run()
    {
        while (thread == Thread.currentThread()) {
            if (visible && canvas != null)
                show(currentFrame());
            synchronized (this) {
                if (frames != null)
                    current = (current + 1) % frames.size();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private synchronized BufferedImage currentFrame()
    {
        return frames == null ? null : frames.get(current);
    }

    /** Draws the frame into the canvas's off-screen buffer, which GameCanvas.paint draws. */
    private void show(BufferedImage frame)
    {
        if (frame == null)
            return;
        int w = fullScreen ? canvas.getWidth() : width;
        int h = fullScreen ? canvas.getHeight() : height;
        BufferedImage scaled = scale(frame, w, h);
        int[] rgb = scaled.getRGB(0, 0, w, h, null, 0, w);
        try {
            Method getGraphics = GameCanvas.class.getDeclaredMethod("getGraphics");
            getGraphics.setAccessible(true);
            Graphics g = (Graphics) getGraphics.invoke(canvas);
            g.drawImage(Image.createRGBImage(rgb, w, h, false), fullScreen ? 0 : x, fullScreen ? 0 : y,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        canvas.flushGraphics();
    }

    private static BufferedImage scale(BufferedImage frame, int w, int h)
    {
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(frame, 0, 0, w, h, null);
        g.dispose();
        return scaled;
    }

    public Control getControl(String controlType)
    {
        return controlType.equals("VideoControl") || controlType.endsWith(".VideoControl") ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        // Only USE_DIRECT_VIDEO on a GameCanvas is accepted here; MMAPI also takes any Canvas for
        // direct video, and USE_GUI_PRIMITIVE.
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof GameCanvas))
            throw new IllegalArgumentException("USE_DIRECT_VIDEO on a GameCanvas only");
        canvas = (GameCanvas) arg;
        width = canvas.getWidth();
        height = canvas.getHeight();
        return null;
    }

    public void setDisplayLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException
    {
        this.width = width;
        this.height = height;
        fullScreen = false;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException
    {
        fullScreen = fullScreenMode;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** Takes "encoding=image/jpg&width=240&height=320"; the frame's own size where none is given. */
    public byte[] getSnapshot(String imageType) throws MediaException
    {
        BufferedImage frame = currentFrame();
        if (frame == null)
            throw new MediaException("Camera " + device + " is not realized");
        String format = "png";
        int w = frame.getWidth(), h = frame.getHeight();
        if (imageType != null) {
            for (String parameter : imageType.split("&")) {
                String[] pair = parameter.split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                if (pair[0].equals("width"))
                    w = Integer.parseInt(value);
                else if (pair[0].equals("height"))
                    h = Integer.parseInt(value);
                else if (pair[0].equals("encoding"))
                    format = value.startsWith("image/") ? value.substring(6) : value;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(scale(frame, w, h), format, out))
                throw new MediaException("Unsupported encoding " + format);
        } catch (IOException ex) {
            throw new MediaException(ex.getMessage());
        }
        return out.toByteArray();
    }

    public long setMediaTime(long now) throws MediaException
    {
        throw new MediaException("Live capture has no media time");
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "video/x-capture";
    }

    /**
     * The loop count is ignored, with none of MMAPI's checks for zero or for a started player.
     */
    public void setLoopCount(int count)
    {
    }

    /**
     * Listeners are dropped, so no player events are ever delivered, unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener playerListener)
    {
    }

    public void removePlayerListener(PlayerListener playerListener)
    {
    }
}
