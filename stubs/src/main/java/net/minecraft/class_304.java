/* Stand-in for the game's KeyBinding (class_304): counts presses of its key code. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    /** Host side: every binding made, fed by the key callback. */
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String id;
    private final int code;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.code = code;
        ALL.add(this);
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String getId() { return id; }

    public int getCode() { return code; }

    /** Host side: a key went down while no screen is open. */
    public static void onKeyPressed(int code) {
        for (class_304 binding : ALL) {
            if (binding.code == code) synchronized (binding) { binding.timesPressed++; }
        }
    }

    public enum class_11900 { field_62556 }
}
