/*
 * Stand-in for Kakadu's Kdu_dims, written from its callers in this project.
 * Access_pos and Access_size return the live coordinates: setting them changes these dims.
 */
package kdu_jni;

public class Kdu_dims
{
    private final Kdu_coords pos = new Kdu_coords();
    private final Kdu_coords size = new Kdu_coords();

    public Kdu_coords Access_pos()
    {
        return pos;
    }

    public Kdu_coords Access_size()
    {
        return size;
    }

    public void Assign(Kdu_dims src)
    {
        pos.Assign(src.pos);
        size.Assign(src.size);
    }

    /** True when rect lies wholly inside these dims. */
    public boolean Contains(Kdu_dims rect)
    {
        return rect.pos.Get_x() >= pos.Get_x() && rect.pos.Get_y() >= pos.Get_y()
            && (long)rect.pos.Get_x() + rect.size.Get_x() <= (long)pos.Get_x() + size.Get_x()
            && (long)rect.pos.Get_y() + rect.size.Get_y() <= (long)pos.Get_y() + size.Get_y();
    }

    public Kdu_dims Intersection(Kdu_dims rect)
    {
        Kdu_dims result = new Kdu_dims();
        int x = Math.max(pos.Get_x(), rect.pos.Get_x());
        int y = Math.max(pos.Get_y(), rect.pos.Get_y());
        long right = Math.min((long)pos.Get_x() + size.Get_x(), (long)rect.pos.Get_x() + rect.size.Get_x());
        long bottom = Math.min((long)pos.Get_y() + size.Get_y(), (long)rect.pos.Get_y() + rect.size.Get_y());
        result.pos.Set_x(x);
        result.pos.Set_y(y);
        result.size.Set_x((int)Math.max(0, right - x));
        result.size.Set_y((int)Math.max(0, bottom - y));
        return result;
    }

    public boolean Is_empty()
    {
        return size.Get_x() <= 0 || size.Get_y() <= 0;
    }

    public long Area()
    {
        return (long)size.Get_x() * size.Get_y();
    }
}
