// Stand-in for Minecraft's BookViewScreen: shows a book one page at a time, with page buttons and a Done button.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

public class BookViewScreen extends Screen {
    private static final int WIDTH = 192, TEXT_WIDTH = 114, LINES = 14;
    private final BookAccess book;
    private int currentPage;
    private Button forward, back;

    public BookViewScreen(BookAccess book) {
        super(Component.empty());
        this.book = book;
    }

    @Override
    protected void init() {
        createMenuControls();
        int x = (width - WIDTH) / 2;
        forward = addRenderableWidget(new Button(x + 116, 159, 23, 13, Component.literal(">"), button -> pageForward(), Button.DEFAULT_NARRATION));
        back = addRenderableWidget(new Button(x + 43, 159, 23, 13, Component.literal("<"), button -> pageBack(), Button.DEFAULT_NARRATION));
        updateButtonVisibility();
    }

    protected void createMenuControls() {
        addRenderableWidget(new Button((width - 200) / 2, menuControlsTop(), 200, 20, Component.literal("Done"), button -> onClose(),
                Button.DEFAULT_NARRATION));
    }

    protected int menuControlsTop() { return WIDTH + 4; }

    // Only a page that exists and is not the one shown is accepted.
    public boolean setPage(int page) {
        // An out-of-range page is rejected here. The game instead clamps it into range, so
        // setPage(10) on a three-page book shows the last page there but changes nothing here.
        if (page < 0 || page >= book.pages().size() || page == currentPage) return false;
        currentPage = page;
        updateButtonVisibility();
        return true;
    }

    protected void pageBack() { setPage(currentPage - 1); }

    protected void pageForward() { setPage(currentPage + 1); }

    private void updateButtonVisibility() {
        if (forward == null) return;
        forward.visible = currentPage < book.pages().size() - 1;
        back.visible = currentPage > 0;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = (width - WIDTH) / 2;
        graphics.fill(x + 20, 2, x + WIDTH - 20, WIDTH, 0xFFF3E8CC);
    }

    // The page number at the top right, then the page's wrapped lines.
    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContents(graphics, mouseX, mouseY, partialTick);
        int x = (width - WIDTH) / 2;
        // The indicator is fixed English text here; the game builds it from a translatable key.
        String indicator = "Page " + (currentPage + 1) + " of " + Math.max(1, book.pages().size());
        graphics.text(font, indicator, x + WIDTH - 44 - font.width(indicator), 18, 0xFF000000, false);
        if (book.pages().isEmpty()) return;
        List<FormattedCharSequence> lines = font.split(book.pages().get(currentPage), TEXT_WIDTH);
        for (int i = 0; i < Math.min(LINES, lines.size()); i++) graphics.text(font, lines.get(i), x + 36, 32 + i * 9, 0xFF000000, false);
    }

    @Override
    public Component getNarrationMessage() {
        return book.pages().isEmpty() ? Component.empty() : book.pages().get(currentPage);
    }

    public record BookAccess(List<Component> pages) {
        public static BookAccess fromItem(ItemStack stack) {
            // Only written books are read, and their pages are always taken unfiltered. The game
            // also opens writable books and follows the client's text-filtering setting.
            WrittenBookContent content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            return content == null ? null : new BookAccess(content.getPages(false));
        }
    }
}
