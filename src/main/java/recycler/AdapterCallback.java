package recycler;

/**
 * Receives the batched adapter changes (RecyclerView's adapter-helper callback): each op as it is
 * dispatched, then the position shifts it causes.
 */
public interface AdapterCallback {
    void onDispatch(UpdateOp op);

    void offsetPositionsForRemovingInvisible(int positionStart, int itemCount);

    void offsetPositionsForRemovingLaidOutOrNewView(int positionStart, int itemCount);

    void markItemsChanged(int positionStart, int itemCount);

    void offsetForAdd(int positionStart, int itemCount);

    void offsetForMove(int from, int to);
}
