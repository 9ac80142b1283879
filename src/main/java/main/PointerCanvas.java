/*
 * Draws a ring of draggable nodes and a hand pointer that follows the tracked colour region. run
 * loops until stop is set: each pass gets the region box from CamPointer, puts the pointer at its
 * centre, repaints and sleeps 210 ms. Holding 5, or its paired code, over a node starts a drag,
 * and each paint moves that node by how far the pointer went since the previous paint. nextMode
 * switches between a plain white background and one that also shows the analysed camera frame and
 * the region's outline.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class PointerCanvas extends GameCanvas implements Runnable
{

    //fields
    mainMidlet midlet;
    Camera cam;
    CamPointer camPointer;
    Image img;
    /**
     * The same Partition that CamPointer returns, updated in place each pass; null before run's
     * first pass.
     */
    Partition coord;
    boolean stop=true;
    public int reqColor;
    int backColor=0;

    //variables
    int dpw=14;
    int dph=11;
    
    int w=240;
    int h=180;
    int w1=239;
    int h1=178;

    //point 
    int x=0;
    int y=0;

    //previous point
    int prevX=w1;
    int prevY=h1;

    boolean up=true;
    boolean drag=false;

    //nodes of the graph, joined in a closed loop
    Node[] graph;
    final int NODE_SIZE=25;
    final int NODE_HALF_SIZE=12; //>>1
    final int NODE_count=8;
    final int NODE_count_1=NODE_count-1;

    //index of the node being dragged
    int iToDrag=0;

    Image pointer1;
    Image pointer2;

    //Mode 0 draws the graph on a white background,
    //mode 1 also shows the camera image and the tracked region
    int curMode=0;
    final int AVAILABLE_MODES=2;

    final int GRAPH_MODE=0;
    final int CAMERA_MODE=1;

    public PointerCanvas(mainMidlet midlet,Camera camera)
    {
        super(false);

        try
        {
            this.midlet=midlet;
            cam=camera;

            camPointer=new CamPointer(midlet,camera);
            img=Image.createImage(w,h);

            pointer1=Image.createImage("/handp1.png");
            pointer2=Image.createImage("/handp2.png");

            // Node x,y are the top-left corners of 25-pixel circles; every starting node lies
            // inside the 240x180 camera frame.
            graph=new Node[NODE_count];
            graph[0]=new Node(5,5);
            graph[1]=new Node(180,100);
            graph[2]=new Node(195,10);
            graph[3]=new Node(30,50);
            graph[4]=new Node(200,150);
            graph[5]=new Node(5,120);
            graph[6]=new Node(120,5);
            graph[7]=new Node(100,50);
        }
        catch(IOException ex)
        {
            midlet.alert(ex.getMessage());
        }
    }

    public void stop()
    {
        // The loop checks the flag only at the top of each pass, so one more capture and sleep may
        // still run.
        stop=true;
        
    }

    public void nextMode()
    {
        curMode=(curMode+1)%AVAILABLE_MODES;
    }

    public void run()
    {
        stop=false;

        while(!stop)
        {
            try
            {
                //actually this is the cpu-intensive task..
                coord=camPointer.getCoordinates();
                // Box centre by integer halving: x1=15 and x2=225 give x=120. Before any region
                // qualifies, the box is all zeros and the pointer sits at 0,0.
                x=(coord.x1+coord.x2)/2;
                y=(coord.y1+coord.y2)/2;                
            }
            catch(Exception ex)
            {
                midlet.alert(ex.getMessage());
            }
            //actually it is CPU intensive too
            try
            {
                this.repaint();
            }
            catch(Exception ex)
            {
                midlet.alert(ex.getMessage());
            }
            
            try
            {
                //approx 4.762FPS
                Thread.sleep(210);
            }
            catch(Exception ex)
            {
                midlet.alert(ex.getMessage());
            }
        }
    }

    //this is not a handler,
    //it is a notification by my application
    
    public void notifyExit()
    {
        stop();
    }

    public void setReqColor(int color)
    {
        this.reqColor=color;
    }

    public void paint(Graphics g)
    {
        g.setColor(255,255,255);

        switch(curMode)
        {
            case GRAPH_MODE:
                g.fillRect(0,0,this.getWidth(),this.getHeight());
                break;
            case CAMERA_MODE:
                // Only the area below row 180 is cleared, because the frame is drawn over the
                // top-left 240x180.
                g.fillRect(0,h,this.getWidth(),this.getHeight()-h);
                g.drawImage(camPointer.img,0,0,g.TOP | g.LEFT);

                // coord is set only by run(), so the box shows after the loop's first pass.
                if(coord!=null)
                    g.drawRect(coord.x1,coord.y1,coord.x2-coord.x1,coord.y2-coord.y1);
                break;
        }

        if(drag)
        {
            // Since prevX and prevY change only in paint, a merged or skipped repaint loses no
            // movement: the next paint applies the whole distance. For example, prevX=100 and
            // x=110 move the node 10 right.
            graph[iToDrag].x+=x-prevX;
            graph[iToDrag].y+=y-prevY;
        }

        prevX=x;
        prevY=y;
        
        g.setColor(0,0,0);
        // The edge from the last node back to the first closes the ring; the loop adds the other
        // edges through the node centres.
        g.drawLine(graph[NODE_count_1].x+NODE_HALF_SIZE,graph[NODE_count_1].y+NODE_HALF_SIZE,graph[0].x+NODE_HALF_SIZE,graph[0].y+NODE_HALF_SIZE);
        for(int i=1;i<NODE_count;i++)
            g.drawLine(graph[i-1].x+NODE_HALF_SIZE,graph[i-1].y+NODE_HALF_SIZE,graph[i].x+NODE_HALF_SIZE,graph[i].y+NODE_HALF_SIZE);

        for(int i=0;i<NODE_count;i++)
        {
            g.setColor(0,0,255);
            //x,y,width,height
            g.fillArc(graph[i].x,graph[i].y,NODE_SIZE,NODE_SIZE,0,360);
            g.setColor(0,0,0);
            g.drawArc(graph[i].x,graph[i].y,NODE_SIZE,NODE_SIZE,0,360);
        }

        if(up)
            g.drawImage(pointer1,x-6,y,g.TOP | g.LEFT);
        else
            g.drawImage(pointer2,x-6,y,g.TOP | g.LEFT);
    }

    protected void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            case -5:
            case KEY_NUM5:
                up=false;

                // The first node in index order whose 25-pixel square holds the pointer is
                // dragged; prevX and prevY are reset so the node does not jump.
                for(int i=0;i<NODE_count;i++)
                {
                    if(x>=graph[i].x && x<=(graph[i].x+NODE_SIZE)
                        && y>=graph[i].y && y<=(graph[i].y+NODE_SIZE))
                    {
                        drag=true;
                        iToDrag=i;
                        prevX=x;
                        prevY=y;
                        break;
                    }
                }
                break;
        }
    }

    protected void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
            case -5:
            case KEY_NUM5:
                up=true;
                drag=false;
                break;
        }
    }

    /**
     * Repeats keep the pressed image but never start a drag.
     */
    protected void keyRepeated(int keyCode)
    {
        switch(keyCode)
        {
            case -5:
            case KEY_NUM5:
                up=false;
                break;
        }
    }
}
