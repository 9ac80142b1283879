/*
 * Runs a camera player whose video the platform draws straight onto a canvas, and supplies frames
 * by painting that canvas into an image. The constructor creates and realizes a player for devcam0
 * and sizes its video to the canvas; start then begins playback. switchCamera replaces the player
 * with one for the other device, which start must begin again, and getImage mirrors frames while
 * that second device is active. Failures are shown as alerts that stay until dismissed, rather
 * than thrown.
 */
package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public class Camera
{
    Player p;
    VideoControl vc;
    MIDlet midlet;
    GameCanvas canvas;
    /**
     * true means devcam0; getImage mirrors only when it is false.
     */
    boolean defaultCam=true;
    int[] rgbs=new int[4];
    public Camera(MIDlet midlet,GameCanvas canvas) {
        try
        {
            this.midlet=midlet;
            this.canvas=canvas;

            p = Manager.createPlayer( "capture://devcam0?encoding=video/mp4");

            p.realize();

            // Get the video control for getting snapshots and other activities.
            vc = (VideoControl) p.getControl("VideoControl");

            if (vc != null)
            {
                // Video is placed at the canvas origin and size; if sizing throws, full screen is
                // tried, and a failure there is ignored.
                vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,canvas);
                try
                {
                    vc.setDisplayLocation(0,0);
                    vc.setDisplaySize(canvas.getWidth(), canvas.getHeight());
                }
                catch (Exception me)
                {
                    try
                    {
                        vc.setDisplayFullScreen(true);
                    }
                    catch (Exception me2)
                    {}
                }

                vc.setVisible(true);
            }

        }
        catch (Exception ex)
        {
            Alert al=new Alert("Camera Error:","Application could not initialize camera!" +
                    " \nDetails: \n "
                + ex.getMessage()+"\n"+"Hints:\n"
                + " -Close any other application that uses camera.\n"
                + " -Close the camera slider then open it.\n"
                + " -Restart this application.\n",null,null);
            al.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(al);
        }

    }

    /**
     * Closes the current player first, then toggles defaultCam and opens the other device; the new
     * player is realized and shown full screen but not started. On failure defaultCam stays
     * toggled.
     */
    public void switchCamera()
    {
        close();

        try
        {
            defaultCam=!defaultCam;

            if(defaultCam)
            {
                p = Manager.createPlayer( "capture://devcam0");
            }
            else
            {
                p = Manager.createPlayer( "capture://devcam1");
            }

            p.realize();

            vc = (VideoControl) p.getControl("VideoControl");

            if (vc != null)
            {
                vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,canvas);
                vc.setVisible(true);
                vc.setDisplayFullScreen(true);
            }

        }
        catch (Exception ex)
        {
            Alert al=new Alert("Camera Error:","Application could not initialize camera!" +
                    " \nDetails: \n "
                + ex.getMessage()+"\n"+"Hints:\n"
                + " -Close any other application that uses camera.\n"
                + " -Close the camera slider then open it.\n"
                + " -Restart this application.\n",null,null);
            al.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(al);
        }

    }

    /**
     * An exception here, including one from a player that was never created, becomes an alert.
     */
    public void start()
    {
        try
        {
            p.start();
        }
        catch (Exception ex)
        {
          Alert al=new Alert("Camera Player Error:",ex.getMessage(),null,null);
          al.setTimeout(Alert.FOREVER);
          Display.getDisplay(midlet).setCurrent(al);
        }
    }

    /**
     * Fills img with whatever canvas.paint draws. img must be mutable, since getGraphics throws
     * for immutable images, and that exception ends up as an alert.
     */
    public void getImage(Image img)
    {
        try
        {
            Graphics g=img.getGraphics();
            canvas.paint(g);

            if(!defaultCam)
            {
              // A left-to-right flipped copy of the whole frame.
              Image mirrored=Image.createImage(img,0,0,img.getWidth(),img.getHeight(),Sprite.TRANS_MIRROR);

              // Drawn back into img itself, so the caller's image holds the mirrored frame.
              g=img.getGraphics();
              g.drawImage(mirrored, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
          
        }
        catch (Exception ex)
        {
          Alert al=new Alert("Camera Error:","Application could not capture image from camera!" +
                    " \nDetails: \n "
                + ex.getMessage(),null,null);
            al.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(al);
        }
    }

    /**
     * Decodes a 240x320 JPEG snapshot; after an alert it returns null, so callers must check the
     * result.
     */
    public Image getNiceImage()
    {
        Image img=null;

        try
        {
            byte[] image = vc.getSnapshot("encoding=image/jpg&width=240&height=320");

            img = Image.createImage(image, 0, image.length);
            return img;
        }
        catch (Exception ex)
        {
            Alert al=new Alert("Camera Error:","Application could not capture image from camera!" +
                    " \nDetails: \n "
                + ex.getMessage(),null,null);
            al.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(al);
        }
        return img;
    }

    /**
     * A closed player cannot be restarted, so switchCamera builds a new one after this.
     */
    public void close()
    {
        try
        {
            vc.setVisible(false);
            p.deallocate();
            p.close();
        }
        catch(Exception ex)
        {
           Alert al=new Alert("Camera Error:","Application Could not close camera!" +
                    " \nDetails: \n "
                + ex.getMessage(),null,null);
            al.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(al);
        }

    }
}
