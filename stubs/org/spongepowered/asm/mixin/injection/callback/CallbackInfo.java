// Stand-in for Mixin's CallbackInfo (see ../shared/STANDIN.md): handed to an @Inject handler.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {

    private final String id;
    private final boolean cancellable;

    public CallbackInfo(String id, boolean cancellable) {
        this.id = id;
        this.cancellable = cancellable;
    }
}
