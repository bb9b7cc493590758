// Stand-in for Mixin's @At (see ../shared/STANDIN.md): where an injection goes, e.g. "RETURN".
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {

    String value();
}
