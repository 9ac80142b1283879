/*
 * Finds the largest patch of a requested hue in camera frames and reports its bounding box.
 * getCoordinates has the Camera paint a 240x180 image, then getComponents tests it on a
 * 14x11-pixel grid, labels matching samples in raster order with a union-find forest of Partition
 * boxes, and leaves the root boxes in partitions. getCoordinates then copies the largest box whose
 * sides are both at least 10 pixels into prevP and empties partitions, so each getComponents call
 * must be followed by that step. getHSL turns one pixel into integer hue, saturation and lightness
 * for the test.
 */
package main;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CamPointer
{
//******CPU-Intensive Step*******//

    //fields
    mainMidlet midlet;
    Camera cam;
    Image img;
    /**
     * Requested colour with red, green and blue in bits 16-23, 8-15 and 0-7, the layout getRGB
     * returns; higher bits are ignored.
     */
    public int reqColor;
    /**
     * Half-width in degrees of the accepted hue window, which is therefore 2*hVar = 20 wide.
     */
    public int hVar=10;
    Vector partitions=new Vector();

    /**
     * Sampling steps: the main pass tests only columns 1, 15, ..., 225 and rows 1, 12, ..., 177,
     * and a separate border pass tests column w1 = 239.
     */
    int dpw=14;
    int dph=11;
    int w=240;
    int h=180;
    int w1=239;
    int h1=178;
    /**
     * Labels of sampled pixels, indexed [y][x]. Row 0 and column 0 are never written, so they stay
     * 0 and act as empty neighbours for the first sampled row and column.
     */
    int[][] lb=new int[h][w];
    int[] rgbs=new int[1];
    int[] HSL=new int[3];
    int tr,tg,tb;
    /**
     * The object every getCoordinates call returns, updated in place; it keeps the previous box
     * when a frame has no qualifying region, and starts as 0,0,0,0.
     */
    Partition prevP=new Partition();

    public CamPointer(mainMidlet midlet,Camera camera)
    {
      this.midlet=midlet;
      cam=camera;

      img=Image.createImage(w,h);
     
    }

    /**
     * Any exception is swallowed and prevP is returned as it stands, so the caller always gets the
     * same non-null object.
     */
    public Partition getCoordinates()
    {
      try
      {
        cam.getImage(img);

        getComponents(img);
        Partition p;

        //The largest partition
        int ww,hh;
        int maxA=0;
        int area;

        Enumeration enumm=partitions.elements();

        while(enumm.hasMoreElements())
        {
            p=(Partition)enumm.nextElement();
            ww=p.x2-p.x1;
            hh=p.y2-p.y1;
            // Both sides must be at least 10 pixels, which on the 14x11 grid means at least two
            // sampled columns and two sampled rows; this also drops single samples and the label-0
            // placeholder, whose box is 0,0,0,0.
            if(ww>=10 && hh>=10)
            {
                area=ww*hh;
                // Strict comparison keeps the earliest of equal-area boxes, which is the one with
                // the lowest root label.
                if(area>maxA)
                {
                    maxA=area;

                    prevP.x1=p.x1;
                    prevP.y1=p.y1;
                    prevP.x2=p.x2;
                    prevP.y2=p.y2;
                }
            }
        }
        // Emptied here because getComponents only ever appends to partitions.
        partitions.removeAllElements();
      }
      catch(Exception ex)
      {
      }
      return prevP;
    }

    
    /**
     * Integer conversion of 0..255 channels: hue in degrees from the branch of the largest
     * channel, saturation (max-min)*100/max and lightness max*100/255, all truncated. Example:
     * (255,0,0) takes the last branch, giving hue 0 + 360 = 360, saturation 100 and lightness 100.
     * Grey (100,100,100) gives 0, 0, 39.
     */
    public static void getHSL(int[] hsl,int R, int G, int B)
    {
        try
        {
            int h=0;
            int s=0;
            int l=0;

            int max=0;
            int min=0;
            int max_min=0;

            // Ties fall to the later branches, so every division below has max_min > 0 except the
            // all-equal case, which the last branch guards. Hues come out as 60..180 for green,
            // 0..60 and 300..360 for red, and 180..300 for blue.
            if (G>B)
            {
                if (G>R)
                {
                    //green is max
                    max=G;
                    min=R<B ? R:B;
                    max_min=max-min;
                    h=60*(B-R)/max_min+120;
                }
                else
                {
                    //red is max
                    max=R;
                    min=B;
                    max_min=max-min;
                      h=60*(G-B)/max_min;
                }
            }
            else
            {
                if (B>R)
                {
                    //blue is max
                    max=B;
                    min=R<G ? R:G;
                    max_min=max-min;
                    h=60*(R-G)/max_min+240;
                }
                else
                {
                    //red is max
                    max=R;
                    min=G;
                    max_min=max-min;
                    //grey pixels (R==G==B) have no hue
                    h=max_min==0 ? 0 : 60*(G-B)/max_min+360;
                }
            }

            if (0==max_min) h=0;

            if (0==max) s=0;
            else s=(max_min*100)/(max);

            l=(100*max)/255;

            hsl[0]=h;
            hsl[1]=s;
            hsl[2]=l;
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Returns the root label of label. A negative rank marks a root; otherwise rank is the
     * parent's label, which is also its index in list. The recursion rewrites every visited rank
     * to the root, so a chain 5->3->1 becomes 5->1 and 3->1. On any exception it returns 0, the
     * placeholder's label.
     */
    private int find(Vector list,int label)
    {
        try
        {
          Partition p=(Partition)list.elementAt(label);
          if(p.rank<0)
            return label;
          else
            return p.rank=find(list,p.rank);
        }
        catch(Exception ex)
        {}

        return 0;
    }

    /**
     * Joins two roots. A root's rank is minus its tree height, so the more negative one becomes
     * the parent and the other's rank becomes the parent's label; the parent's box is widened to
     * cover the child's. Example: two fresh roots at -1 take the else branch, root1 drops to -2
     * and root2 then points to root1.
     */
    private void union(Vector list,int root1,int root2)
    {
      try
      {
            Partition p1=(Partition)list.elementAt(root1);
            Partition p2=(Partition)list.elementAt(root2);

            if(p2.rank<p1.rank)
            {
                p1.rank=root2;

                if(p1.x1<p2.x1)
                    p2.x1=p1.x1;
                if(p1.x2>p2.x2)
                    p2.x2=p1.x2;

                if(p1.y1<p2.y1)
                    p2.y1=p1.y1;
                if(p1.y2>p2.y2)
                    p2.y2=p1.y2;
            }
            else
            {
                if(p1.rank==p2.rank)
                    p1.rank--;
                p2.rank=root1;

                if(p2.x1<p1.x1)
                    p1.x1=p2.x1;
                if(p2.x2>p1.x2)
                    p1.x2=p2.x2;

                if(p2.y1<p1.y1)
                    p1.y1=p2.y1;
                if(p2.y2>p1.y2)
                    p1.y2=p2.y2;
            }
        }
        catch(Exception ex)
        {}
    }

    //Connected-component labelling of the pixels whose hue
    //is close to the requested colour's hue

    public void getComponents(Image img)
    {
      // Gives each sampled pixel with non-zero saturation and a hue in the window the smallest
      // label among its already-scanned neighbours, or a new label, and joins touching labels with
      // union. Samples that fail the test are never written, which is why the grid is erased
      // first: otherwise old labels would link regions across frames. A final pass appends the
      // root boxes to partitions.
      try
      {

        Vector list=new Vector();
        // Placeholder at index 0, so label k sits at index k; labels start at 1 and 0 means
        // unlabelled.
        list.addElement(new Partition());
        int nextLb=0;
        int reqH0,reqH1,xp1,y_1,x_1;
        int reqS,reqL;
        //
        tb=(reqColor & 255);
        tg=((reqColor >>8)& 255);
        tr=((reqColor >>16)& 255);

        // The requested colour's own hue centres the window; a grey request gets hue 0 and so
        // matches reds.
        getHSL(HSL,tr,tg,tb);
        reqH0=HSL[0];
        reqS=HSL[1];
        reqL=HSL[2];
        
        reqH1=reqH0+hVar;
        reqH0=reqH0-hVar;
        
        //use H only(for now)

        //erasing (just in case)
        for(int y=1;y<h;y+=dph)
            for(int x=1;x<w;x+=dpw)
                    lb[y][x]=0;
        //main
        xp1=dpw+1;
        y_1=0;
        for(int y=1;y<h1;y+=dph)
        {
            x_1=0;
            // xp1 is set inside the body, so it also names the next column for the upper-right
            // neighbour; at x=225 it is 239, which was just erased and gets labels only from the
            // border pass.
            for(int x=1;x<w1;x=xp1)
            {
                //Set the current pixel
                    img.getRGB(rgbs,0, 1, x, y, 1, 1);
                    int px =rgbs[0];
                    tb=(px & 255);
                    tg=((px >>8)& 255);
                    tr=((px >>16)& 255);
                    getHSL(HSL,tr,tg,tb);
                    int HSL_H=HSL[0]; //saturation only tells greys, which have no hue
                    xp1=x+dpw;

                    // The bounds are inclusive and wrap at 360. A requested hue of 5 gives the
                    // window 355..360 and 0..15.
                    if(HSL[1]!=0 && (HSL_H-reqH0+360)%360 <= reqH1-reqH0)
                    {
                        // Left, upper-left, above and upper-right are the neighbours already
                        // scanned in this raster order, which is enough to connect diagonal
                        // touches.
                        int lb0=lb[y][x_1];
                        int lb1=lb[y_1][x_1];
                        int lb2=lb[y_1][x];
                        int lb3=lb[y_1][xp1];

                        int min=0;  //indicates no neighbour label

                        if(0==lb0 && 0==lb1 && 0==lb2 && 0==lb3) //no neighbours
                        {
                            lb[y][x]=++nextLb;
                            Partition p=new Partition();
                            p.x2=x;
                            p.x1=x;
                            p.y2=y;
                            p.y1=y;
                            p.label=nextLb;
                            list.addElement(p);
                        }
                        else //Give it the minimum label of its non-zero neighbours
                        {
                            // Smallest non-zero neighbour, taken pairwise: lb0=0, lb1=4, lb2=2,
                            // lb3=0 gives min0=4, min1=2 and min=2.
                            int min0;
                            if(0==lb0)
                                min0=lb1;
                            else
                            {
                                if(0==lb1)
                                    min0=lb0;
                                else //both != zero
                                {
                                    min0=lb0<lb1 ? lb0:lb1;
                                }
                            }

                            int min1;
                            if(0==lb2)
                                min1=lb3;
                            else
                            {
                                if(0==lb3)
                                    min1=lb2;
                                else //both != zero
                                {
                                    min1=lb2<lb3 ? lb2:lb3;
                                }
                            }

                            if(0==min0)
                                min=min1;
                            else
                            {
                                if(0==min1)
                                    min=min0;
                                else //both != zero
                                {
                                    min=min0<min1 ? min0:min1;
                                }
                            }

                            lb[y][x]=min;
                            //update the label's elements
                            //and extract its parent
                            Partition p=(Partition)list.elementAt(min);

                            // The box grown here may belong to a non-root label; the final pass
                            // folds such boxes into their roots.
                            if(x<p.x1)
                            {
                                p.x1=x;
                            }
                            else if(x>p.x2 )
                            {
                                p.x2=x;
                            }

                            if(y<p.y1)
                            {
                                p.y1=y;
                            }
                            else if(y>p.y2)
                            {
                                p.y2=y;
                            }
                            int parent=find(list,min);

                            //Union the neighbours
                            //beware of not grouping p with itself
                            // (happnes really!)
                            int prnt;
                            if(0!=lb0 && min!=lb0)
                            {
                                    prnt=find(list,lb0);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }
                            if(0!=lb1 && min!=lb1)
                            {
                                    prnt=find(list,lb1);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }

                            if(0!=lb2 && min!=lb2)
                            {
                                    prnt=find(list,lb2);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }

                            if(0!=lb3 && min!=lb3)
                            {
                                    prnt=find(list,lb3);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }
                        }
                    }
                // Set whether or not the sample matched, so the next sample's left neighbour is
                // always this column.
                x_1=x;
            }

          y_1=y;
        }

        //right border
        x_1=w1-dpw;
        // As in the main pass, row 0 gives the first row no neighbours above.
        y_1=0;
        // Column 239 is handled alone: its left neighbours come from column 225 and it has no
        // upper-right neighbour, so only three labels are read.
        int x=w1;
        for(int y=1;y<h1;y+=dph)
        {
                img.getRGB(rgbs,0, 1, x, y, 1, 1);
                int px =rgbs[0];
                tb=(px & 255);
                tg=((px >>8)& 255);
                tr=((px >>16)& 255);

                getHSL(HSL,tr,tg,tb);
                int HSL_H=HSL[0]; //saturation only tells greys, which have no hue

                if(HSL[1]!=0 && (HSL_H-reqH0+360)%360 <= reqH1-reqH0)
                {
                    int lb0=lb[y][x_1];
                    int lb1=lb[y_1][x_1];
                    int lb2=lb[y_1][x];

                    int min=0;  //indicates no neighbour label

                    if(0==lb0 && 0==lb1 && 0==lb2) //no neighbours
                    {
                        lb[y][x]=++nextLb;
                        Partition p=new Partition();
                        p.x2=x;
                        p.x1=x;
                        p.y2=y;
                        p.y1=y;
                        p.label=nextLb;
                        list.addElement(p);
                    }
                    else //Give it the minimum label of its non-zero neighbours
                    {
                        int min0;
                        if(0==lb0)
                            min0=lb1;
                        else
                        {
                            if(0==lb1)
                                min0=lb0;
                            else //both != zero
                            {
                                min0=lb0<lb1 ? lb0:lb1;
                            }
                        }

                        if(0==min0)
                            min=lb2;
                        else
                        {
                            if(0==lb2)
                                min=min0;
                            else //both != zero
                            {
                                min=min0<lb2 ? min0:lb2;
                            }
                        }

                        lb[y][x]=min;
                        //update the label's elements
                        //and extract its parent
                        Partition p=(Partition)list.elementAt(min);

                        if(x<p.x1)
                        {
                            p.x1=x;
                        }
                        else if(x>p.x2 )
                        {
                            p.x2=x;
                        }

                        if(y<p.y1)
                        {
                            p.y1=y;
                        }
                        else if(y>p.y2)
                        {
                            p.y2=y;
                        }
                        int parent=find(list,min);

                            //Union the neighbours
                            //beware of not grouping p with itself
                            // (happnes really!)
                            int prnt;
                            if(0!=lb0 && min!=lb0)
                            {
                                    prnt=find(list,lb0);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }
                            if(0!=lb1 && min!=lb1)
                            {
                                    prnt=find(list,lb1);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }

                            if(0!=lb2 && min!=lb2)
                            {
                                    prnt=find(list,lb2);
                                    if(parent!=prnt)
                                    {
                                        union(list,parent,prnt);
                                    }
                            }
                    }
                }

                y_1=y;
        }

        //add the parents to the final container
        Partition p;
        // list is enumerated in label order. Each non-root's box is merged into its root's, and
        // each root, the placeholder included, is appended to partitions. Roots are appended by
        // reference, so widening by non-roots enumerated later still reaches them.
        Enumeration enumm=list.elements();
        while(enumm.hasMoreElements())
        {
            p=(Partition)enumm.nextElement();

            if(p.rank>0)
            {
                int prnt=find(list,p.label);

                Partition p1=(Partition)list.elementAt(prnt);

                if(p.x1 < p1.x1)
                    p1.x1=p.x1;
                if(p.x2>p1.x2)
                    p1.x2=p.x2;

                if(p.y1 < p1.y1)
                    p1.y1=p.y1;
                if(p.y2>p1.y2)
                    p1.y2=p.y2;
            }
            else
            {
                partitions.addElement(p);
            }
        }
        list.removeAllElements();
      }
      catch(Exception ex)
      {
      }
    }

}
