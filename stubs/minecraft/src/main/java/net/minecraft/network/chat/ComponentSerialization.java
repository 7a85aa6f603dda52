// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ComponentSerialization: components as JSON text
// ({"text":..} / {"translate":..,"with":[..]}, style keys, "extra"), and a codec that stores that JSON as a string.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class ComponentSerialization {
    public static final Codec<Component> FLAT_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(fromJson(JsonParser.parseString(text)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Invalid text component: " + e.getMessage());
        }
    }, component -> toJson(component).toString());
    /**
     * CODEC is the same string codec in this stub, while Minecraft's CODEC encodes components as
     * structured JSON or NBT and only FLAT_CODEC wraps them in a string.
     */
    public static final Codec<Component> CODEC = FLAT_CODEC;

    private ComponentSerialization() {
    }

    public static JsonElement toJson(Component component) {
        JsonObject json = new JsonObject();
        if (component.getContents() instanceof TranslatableContents t) {
            json.addProperty("translate", t.getKey());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) {
                    with.add(arg instanceof Component c ? toJson(c) : new JsonPrimitive(String.valueOf(arg)));
                }
                json.add("with", with);
            }
        } else if (component.getContents() instanceof PlainTextContents p) {
            json.addProperty("text", p.text());
        }
        Style style = component.getStyle();
        if (style.getColor() != null) json.addProperty("color", style.getColor().toString());
        // Only true flags are written, so an explicit false that turns off an inherited style is
        // lost, unlike Minecraft.
        if (style.isBold()) json.addProperty("bold", true);
        if (style.isItalic()) json.addProperty("italic", true);
        if (style.isUnderlined()) json.addProperty("underlined", true);
        if (style.isStrikethrough()) json.addProperty("strikethrough", true);
        if (style.isObfuscated()) json.addProperty("obfuscated", true);
        if (style.getClickEvent() != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", style.getClickEvent().getAction().name().toLowerCase(Locale.ROOT));
            click.addProperty("value", style.getClickEvent().getValue());
            json.add("clickEvent", click);
        }
        if (style.getHoverEvent() != null) {
            Component hoverText = style.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (hoverText != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", "show_text");
                hover.add("contents", toJson(hoverText));
                json.add("hoverEvent", hover);
            }
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : component.getSiblings()) extra.add(toJson(sibling));
            json.add("extra", extra);
        }
        return json;
    }

    public static MutableComponent fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            // Every array element becomes a sibling of an empty parent, whereas Minecraft makes
            // the first element the parent, so later elements inherit its style.
            MutableComponent result = Component.empty();
            for (JsonElement e : json.getAsJsonArray()) result.append(fromJson(e));
            return result;
        }
        JsonObject obj = json.getAsJsonObject();
        MutableComponent result;
        if (obj.has("translate")) {
            Object[] args = new Object[0];
            if (obj.has("with")) {
                JsonArray with = obj.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < with.size(); i++) {
                    JsonElement arg = with.get(i);
                    args[i] = arg.isJsonPrimitive() ? arg.getAsString() : fromJson(arg);
                }
            }
            result = Component.translatable(obj.get("translate").getAsString(), args);
        } else {
            result = Component.literal(obj.has("text") ? obj.get("text").getAsString() : "");
        }
        Style style = Style.EMPTY;
        if (obj.has("color")) {
            String color = obj.get("color").getAsString();
            if (color.startsWith("#")) {
                style = style.withColor(Integer.parseInt(color.substring(1), 16));
            } else {
                ChatFormatting named = ChatFormatting.valueOf(color.toUpperCase(Locale.ROOT));
                style = style.withColor(named);
            }
        }
        if (obj.has("bold")) style = style.withBold(obj.get("bold").getAsBoolean());
        if (obj.has("italic")) style = style.withItalic(obj.get("italic").getAsBoolean());
        if (obj.has("underlined")) style = style.withUnderlined(obj.get("underlined").getAsBoolean());
        if (obj.has("strikethrough")) style = style.withStrikethrough(obj.get("strikethrough").getAsBoolean());
        if (obj.has("obfuscated")) style = style.withObfuscated(obj.get("obfuscated").getAsBoolean());
        if (obj.has("clickEvent")) {
            JsonObject click = obj.getAsJsonObject("clickEvent");
            style = style.withClickEvent(new ClickEvent(
                ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT)),
                click.get("value").getAsString()));
        }
        if (obj.has("hoverEvent")) {
            JsonObject hover = obj.getAsJsonObject("hoverEvent");
            // Every hover action is read as show_text from "contents", while Minecraft also
            // decodes item and entity hovers.
            style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(hover.get("contents"))));
        }
        result.setStyle(style);
        if (obj.has("extra")) {
            for (JsonElement e : obj.getAsJsonArray("extra")) result.append(fromJson(e));
        }
        return result;
    }
}
