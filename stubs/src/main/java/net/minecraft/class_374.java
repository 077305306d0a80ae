/* Stand-in for the game's ToastManager (class_374): added toasts stacked at the top right until they hide. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_374 {
    /** Host side: the toasts on screen, oldest first. */
    public final List<class_368> toasts = new CopyOnWriteArrayList<>();

    public void method_1999(class_368 toast) { toasts.add(toast); }

    /** Host side: update every toast, drop the hidden ones and draw the rest. */
    public void render(class_332 context, class_327 font, int screenWidth) {
        long time = System.currentTimeMillis();
        int y = 0;
        for (class_368 toast : toasts) {
            toast.method_61989(this, time);
            if (toast.method_61988() == class_368.class_369.field_2209) {
                toasts.remove(toast);
                continue;
            }
            context.method_51448().pushMatrix();
            context.method_51448().translate(screenWidth - toast.method_29049(), y);
            toast.method_1986(context, font, time);
            context.method_51448().popMatrix();
            y += toast.method_29050();
        }
    }
}
