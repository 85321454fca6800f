// Stand-in for Minecraft's WrittenBookContent: a written book's title, author and pages.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved) {
    // Pages are saved as their plain text; styles and click events are not kept.
    public static final Codec<WrittenBookContent> CODEC = Codec.of(book -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("title", book.title().raw());
        tag.putString("author", book.author());
        tag.putInt("generation", book.generation());
        ListTag pages = new ListTag();
        for (Filterable<Component> page : book.pages()) pages.add(StringTag.valueOf(page.raw().getString()));
        tag.put("pages", pages);
        tag.putBoolean("resolved", book.resolved());
        return tag;
    }, raw -> {
        CompoundTag tag = (CompoundTag) raw;
        List<Filterable<Component>> pages = new java.util.ArrayList<>();
        // Filtered text is not saved, so decoded title and pages come back pass-through; the
        // game's codec keeps filtered versions too.
        for (Tag page : tag.getListOrEmpty("pages")) pages.add(Filterable.passThrough(Component.literal(((StringTag) page).value())));
        return new WrittenBookContent(Filterable.passThrough(tag.getStringOr("title", "")), tag.getStringOr("author", ""),
                tag.getIntOr("generation", 0), List.copyOf(pages), tag.getBooleanOr("resolved", false));
    });

    public List<Component> getPages(boolean filter) { return pages.stream().map(page -> page.get(filter)).toList(); }
}
