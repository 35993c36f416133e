/*
 * Stand-in for Kakadu's Kdu_coords, written from its callers in this project.
 * x is the column, y the row.
 */
package kdu_jni;

public class Kdu_coords
{
    private int x;
    private int y;

    public Kdu_coords()
    {
    }

    public Kdu_coords(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int Get_x()
    {
        return x;
    }

    public int Get_y()
    {
        return y;
    }

    public void Set_x(int x)
    {
        this.x = x;
    }

    public void Set_y(int y)
    {
        this.y = y;
    }

    public void Assign(Kdu_coords src)
    {
        x = src.x;
        y = src.y;
    }

    public Kdu_coords Minus(Kdu_coords other)
    {
        return new Kdu_coords(x - other.x, y - other.y);
    }
}
