package recycler;

/**
 * One adapter change waiting to be applied: type 1 add, 2 remove, 4 update, 8 move (for a move,
 * itemCount holds the destination).
 */
public final class UpdateOp {
    public int type;
    public int positionStart;
    public int itemCount;

    @Override
    public String toString() {
        return "[" + type + ",s:" + positionStart + "c:" + itemCount + "]";
    }
}
