/* Stand-in for the game's ClickEvent (class_2558); class_10609 runs a command when the chat line is clicked. */
package net.minecraft;

public interface class_2558 {
    record class_10609(String command) implements class_2558 {}
}
