/*
 * Holds a mutable position whose public fields others read and write directly.
 */
package main;

/**
 * A node of PointerCanvas's graph: the top-left corner of its circle, moved by the drag.
 */
public class Node
{
   public int x;
   public int y;

   public Node(int x,int y)
   {
      this.x=x;
      this.y=y;
   }
}
