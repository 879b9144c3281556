package app.ui;

/**
 * A check with no arguments; kind 2 answers whether the live background connection is running.
 */
public final class ValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;

    public ValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default:
                return ir.rennoza.crm.LiveService.running;
        }
    }
}
