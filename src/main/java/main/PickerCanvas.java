/*
 * Lets the user pick a colour from a still image with a key-driven cross-hair. Keys 2, 4, 6 and 8,
 * or the codes paired with them, move it by step pixels if it stays inside the image; 5, its
 * paired code or notifyPickCommand turns it red, reads the image pixel under it and passes that
 * RGB value to the midlet. image must be set before the canvas is painted or receives keys.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class PickerCanvas extends GameCanvas
{
    //fields
    mainMidlet midlet;
    int x;
    int y;
    final int w=5;


    /**
     * Cross-hair colour: green while moving, red after a pick.
     */
    int cr=0,cb=0,cg=255;

    Image image;

    boolean picked=false;

    /**
     * Pixels moved per key press or repeat. A move that would leave the image is not made.
     */
    int step=5;

    public PickerCanvas(mainMidlet midlet)
    {
        super(false);
        
        this.midlet=midlet;

        this.setFullScreenMode(true);

        x=this.getWidth()/2;
        y=this.getHeight()/2;
    }

    public void paint(Graphics g)
    {
        // With a 320-pixel-tall image, centring it vertically on y=160 puts its top at 0, so the
        // cross-hair's screen x,y also index the image for getRGB.
        g.drawImage(image,0,160,g.VCENTER|g.LEFT);
        g.setColor(cr,cg,cb);
        //horizontal arms of the cross-hair
        g.drawLine(x-w,y,x-2,y);
        g.drawLine(x+2,y,x+w,y);

        //vertical arms of the cross-hair
        g.drawLine(x,y-w,x,y-2);
        g.drawLine(x,y+2,x,y+w);
    }

    protected void keyPressed(int keyCode)
    {
        int w2=2*w+1;
        switch(keyCode)
        {
            case -1:
            case KEY_NUM2:
                cr=0;
                cb=0;
                cg=255;
                if(y-step>=0)
                    y-=step;
                // Example with w=5 and step=5: moving up from y=100 to 95 repaints rows 90..105,
                // which covers the old cross-hair at 95..105.
                this.repaint(x-w,y-w,w2,w2+step);
                break;
            case -2:
            case KEY_NUM8:
                cr=0;
                cb=0;
                cg=255;
                if(y+step<image.getHeight())
                    y+=step;
                this.repaint(x-w,y-w-step,w2,w2+step);
                break;
            case -3:
            case KEY_NUM4:
                cr=0;
                cb=0;
                cg=255;
                if(x-step>=0)
                    x-=step;
                this.repaint(x-w,y-w,w2+step,w2);
                break;
            case -4:
            case KEY_NUM6:
                cr=0;
                cb=0;
                cg=255;
                if(x+step<image.getWidth())
                    x+=step;
                this.repaint(x-w-step,y-w,w2+step,w2);
                break;
            case -5:
            case KEY_NUM5:

                cr=255;
                cb=0;
                cg=0;
                this.repaint(x-w,y-w,w2,w2);

                int[] rgb = new int[1];
                image.getRGB(rgb, 0, 1, x, y, 1, 1);
                midlet.notifyPickerFinished(rgb[0]);
                
                break;
        }

    }

    public void notifyPickCommand()
    {
        int w2=2*w+1;
        cr=255;
        cb=0;
        cg=0;
        this.repaint(x-w,y-w,w2,w2);

        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        midlet.notifyPickerFinished(rgb[0]);
    }

    protected void keyRepeated(int keyCode)
    {
        //same as pressed..
        this.keyPressed(keyCode);
    }

}
