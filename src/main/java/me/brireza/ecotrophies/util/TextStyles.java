/*
 * Turns off the italics Minecraft applies to item names and lore by default. decorationIfAbsent
 * keeps any italic state the MiniMessage text sets explicitly.
 */
package me.brireza.ecotrophies.util;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

public final class TextStyles {
    private TextStyles() {}

    /** Item text without Minecraft's default italic. */
    public static Component nonItalic(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> nonItalic(List<Component> components) {
        return components.stream().map(TextStyles::nonItalic).toList();
    }
}
