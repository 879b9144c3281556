package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives a fetched bitmap on the UI thread. kind 1: the caller photo of the call whose id is
 * target, kept only while that call is still the current one. kind 2: shown in the ImageView
 * target.
 */
public final class ValueMapper implements Function1<Bitmap, Unit> {
    public final int kind;
    public final Object target;

    public ValueMapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Unit invoke(Bitmap bitmap) {
        switch (this.kind) {
            case 1:
                if (target.equals(CallState.callPhotoUrl)) {
                    CallState.callAvatar = bitmap;
                    CallState.notifyListeners();
                }
                break;
            default:
                ((ImageView) target).setImageBitmap(bitmap);
                break;
        }
        return Unit.INSTANCE;
    }
}
