/* Stand-in for the game's Toast (class_368). */
package net.minecraft;

public interface class_368 {
    class_369 method_61988();

    void method_61989(class_374 manager, long time);

    void method_1986(class_332 context, class_327 textRenderer, long startTime);

    /**
     * The game defaults these to 160 by 32; here every toast must supply both.
     */
    int method_29049();

    int method_29050();

    enum class_369 { field_2210, field_2209 }
}
