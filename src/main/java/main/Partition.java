/*
 * Region bounding box; rank below 0 marks a root, else it holds the parent label.
 */
package main;

public class Partition
{
   public int rank=-1;
   public int label=0;

   public int x1;
   public int x2;

   public int y1;
   public int y2;
}
