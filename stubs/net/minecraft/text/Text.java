// Stand-in for Minecraft's chat text: plain strings only.
package net.minecraft.text;

public interface Text {
    String getString();

    static Text literal(String string) {
        return () -> string;
    }
}
