/*
 * Lets the user choose a quest as the prerequisite for one shop entry, identified by category and
 * entryIndex, or clear that prerequisite. Init lays out the panel and asks the server for the
 * quest list. The reply arrives through onQuestData, which builds a group, chapter and quest tree
 * in arrival order. applyFilter derives filteredGroups from that tree using the search text.
 * Render, getTotalLines and mouseClicked each walk filteredGroups in the same order, one
 * lineH-tall line per visible header or quest, so scrollOffset and click positions line up only
 * while those three walks agree. Choosing a quest or pressing clear sends SetEntryQuestPacket to
 * the server and returns to the parent screen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.util.FontUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 前置任务选择配置界面。
 */
public class QuestPickerScreen extends Screen {

    private final Screen parentScreen;
    private final String category;
    private final int entryIndex;
    /**
     * These values are only displayed in the header. Selection results go to the server, not back
     * through these fields.
     */
    private final Long currentQuestId;
    private final String currentQuestName;

    /**
     * groups is the full tree and stays empty until onQuestData runs. filteredGroups is what gets
     * drawn and clicked.
     */
    private List<GroupData> groups = new ArrayList<>();
    private List<GroupData> filteredGroups = new ArrayList<>();
    /**
     * Measured in lines, not pixels, unlike the picker grid.
     */
    private int scrollOffset = 0;
    private EditBox searchBox;
    private boolean searchFocused = false;

    private int panelX, panelY, panelW, panelH;
    private int searchX, searchY, searchW, searchH;
    private int listX, listY, listW, listH;
    private int lineH = 16;
    private int btnY, btnW, btnH;
    private int curQuestY;

    /**
     * Groups start expanded and chapters start collapsed, so a fresh list shows group and chapter
     * headers only.
     */
    private static class GroupData {
        final String groupName;
        final List<ChapterData> chapters = new ArrayList<>();
        boolean expanded = true;
        GroupData(String groupName) { this.groupName = groupName; }
    }

    private static class ChapterData {
        final String chapterName;
        final List<QuestEntry> quests = new ArrayList<>();
        boolean expanded = false;
        ChapterData(String chapterName) { this.chapterName = chapterName; }
    }

    /**
     * searchLower is precomputed once with Locale.ROOT, so filtering each keystroke avoids
     * re-lowercasing every name.
     */
    private static record QuestEntry(long questId, String questName, String searchLower) {}
    public static String getQuestName(long questId) { return null; }

    public QuestPickerScreen(Screen parentScreen, String category, int entryIndex,
                              Long currentQuestId, String currentQuestName) {
        super(Component.literal("选择前置任务"));
        this.parentScreen = parentScreen;
        this.category = category;
        this.entryIndex = entryIndex;
        this.currentQuestId = currentQuestId;
        this.currentQuestName = currentQuestName;
    }

    @Override
    protected void init() {
        super.init();
        panelW = Math.min(420, width - 40);
        panelH = Math.min(340, height - 40);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        int pad = 8;
        int titleH = 16, curQuestH = 12;
        searchH = 14;
        btnH = 16;

        int titleY = panelY + pad;
        curQuestY = titleY + titleH + 2;
        int searchAreaY = curQuestY + curQuestH + 4;
        searchX = panelX + pad + 2;
        searchY = searchAreaY;
        searchW = panelW - pad * 2 - 4;

        listX = panelX + pad;
        listY = searchY + searchH + pad;
        listW = panelW - pad * 2;
        // The list takes whatever height is left after the header, search box, button row and
        // padding, with a floor of 20 pixels for very short windows.
        listH = panelH - (listY - panelY) - btnH - pad * 2;
        if (listH < 20) listH = 20;

        btnY = listY + listH + pad;
        btnW = 80;

        searchBox = new EditBox(font, searchX + 2, searchY + 2, searchW - 4, searchH - 4,
            Component.empty());
        searchBox.setMaxLength(50);
        searchBox.setTextColor(0xFFFFFF);
        searchBox.setBordered(false);
        // Every text change runs onSearch, which refilters and resets the scroll.
        searchBox.setResponder(s -> onSearch());
        addRenderableWidget(searchBox);

        // The request is sent on every init, including resizes. The tree is rebuilt only when
        // onQuestData is called with the reply.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
            new com.syvelix.mod.shop.network.RequestQuestListPacket());
    }

    /**
     * Entries with the same group name merge into one GroupData. The chapter map is created fresh
     * for each incoming entry, so chapters merge only within a single entry.
     */
    public void onQuestData(List<com.syvelix.mod.shop.network.SyncQuestListPacket.QuestGroupInfo> data) {
        Map<String, GroupData> groupMap = new LinkedHashMap<>();
        for (var g : data) {
            GroupData gd = groupMap.computeIfAbsent(g.groupName, GroupData::new);
            Map<String, ChapterData> chMap = new LinkedHashMap<>();
            for (var q : g.quests) {
                ChapterData cd = chMap.computeIfAbsent(q.chapterName, ChapterData::new);
                cd.quests.add(new QuestEntry(q.questId, q.questName, q.questName.toLowerCase(Locale.ROOT)));
            }
            gd.chapters.addAll(chMap.values());
        }
        groups = new ArrayList<>(groupMap.values());
        // Refiltering here makes a reply that arrives while text is already typed show filtered at
        // once.
        applyFilter();
    }

    private void onSearch() {
        // A null searchBox is treated as an empty query, which covers a call made before init.
        String query = searchBox != null ? searchBox.getValue().toLowerCase(Locale.ROOT) : "";
        if (!query.isEmpty()) {
            for (GroupData gd : groups) {
                boolean groupHasMatch = false;
                for (ChapterData cd : gd.chapters) {
                    // For a non-empty query, this rewrites the expansion flags on the original
                    // tree. Those flags persist and become visible once the query is cleared
                    // again.
                    cd.expanded = cd.quests.stream()
                        .anyMatch(q -> q.searchLower().contains(query));
                    if (cd.expanded) groupHasMatch = true;
                }
                gd.expanded = groupHasMatch;
            }
        }
        applyFilter();
    }

    private void applyFilter() {
        String query = searchBox != null ? searchBox.getValue().toLowerCase(Locale.ROOT) : "";
        // An empty query adds the original objects, so header toggles persist. A non-empty query
        // builds fresh copies, so toggles made while searching are lost on the next keystroke.
        filteredGroups = new ArrayList<>();
        for (GroupData gd : groups) {
            if (query.isEmpty()) {
                filteredGroups.add(gd);
            } else {
                GroupData copy = new GroupData(gd.groupName);
                for (ChapterData cd : gd.chapters) {
                    var matched = cd.quests.stream()
                        .filter(q -> q.searchLower().contains(query))
                        .collect(java.util.stream.Collectors.toList());
                    if (!matched.isEmpty()) {
                        ChapterData cdCopy = new ChapterData(cd.chapterName);
                        cdCopy.expanded = true;
                        cdCopy.quests.addAll(matched);
                        copy.chapters.add(cdCopy);
                    }
                }
                if (!copy.chapters.isEmpty()) {
                    copy.expanded = true;
                    filteredGroups.add(copy);
                }
            }
        }
        // The result may be shorter than before, so the offset restarts at 0 rather than pointing
        // past the end.
        scrollOffset = 0;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && mouseX >= listX && mouseX < listX + listW
                && mouseY >= listY && mouseY < listY + listH) {
            // Each wheel notch moves three lines. For example, 30 total lines with listH 200 and
            // lineH 16 gives 12 visible rows and a maximum of 18, so scrolling up from 5 lands on
            // 2.
            int maxScroll = Math.max(0, getTotalLines() - listH / lineH);
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int)Math.signum(scrollY) * 3, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * This count must match the lines render actually draws. A collapsed group hides its chapters,
     * and a collapsed chapter hides its quests.
     */
    private int getTotalLines() {
        int total = 0;
        for (GroupData gd : filteredGroups) {
            total++;
            if (gd.expanded) {
                for (ChapterData cd : gd.chapters) {
                    total++;
                    if (cd.expanded) total += cd.quests.size();
                }
            }
        }
        return total;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            boolean inSearch = mouseX >= searchX && mouseX < searchX + searchW
                && mouseY >= searchY && mouseY < searchY + searchH;
            // Focus follows any left click: inside the search box focuses it, and anywhere else
            // unfocuses it.
            searchBox.setFocused(inSearch);
            searchFocused = inSearch;

            // The button positions repeat the formulas in render, so moving a button means editing
            // both places.
            int clearX = panelX + panelW / 2 - btnW - 4;
            if (mouseX >= clearX && mouseX < clearX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.syvelix.mod.shop.network.SetEntryQuestPacket(category, entryIndex, null));
                goBack();
                return true;
            }
            int backX = panelX + panelW / 2 + 4;
            if (mouseX >= backX && mouseX < backX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                goBack();
                return true;
            }

            if (mouseX >= listX && mouseX < listX + listW
                    && mouseY >= listY && mouseY < listY + listH) {
                int relY = (int)(mouseY - listY) + scrollOffset * lineH;
                int y = 0;
                for (GroupData gd : filteredGroups) {
                    int gHeaderStart = y;
                    y += lineH;
                    if (relY >= gHeaderStart && relY < y) { gd.expanded = !gd.expanded; return true; }
                    if (gd.expanded) {
                        for (ChapterData cd : gd.chapters) {
                            int cHeaderStart = y; y += lineH;
                            if (relY >= cHeaderStart && relY < y) { cd.expanded = !cd.expanded; return true; }
                            if (cd.expanded) {
                                for (QuestEntry qe : cd.quests) {
                                    int questStart = y; y += lineH;
                                    if (relY >= questStart && relY < y) {
                                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                            new com.syvelix.mod.shop.network.SetEntryQuestPacket(
                                                category, entryIndex, qe.questId()));
                                        goBack();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Clicks inside the list are consumed even when they land below the last line.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key 256 only leaves the search box while it is focused. Otherwise the key falls through
        // to the default screen handling.
        if (searchBox.isFocused() && keyCode == 256) {
            searchBox.setFocused(false); searchFocused = false; return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void goBack() {
        if (minecraft != null) {
            // A null parent passes null to setScreen, which leaves no screen open.
            minecraft.setScreen(parentScreen != null ? parentScreen : null);
        }
    }

    // 不绘制默认背景
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        fillRoundedRect(g, panelX, panelY, panelW, panelH, 0xFF333333);
        g.fill(panelX + 4, panelY + 18, panelX + panelW - 4, panelY + 19, 0xFF555555);

        String titleStr = " ═══ " + title.getString() + " ═══ ";
        FontUtil.drawAutoFitCentered(g, font, titleStr, panelX + panelW / 2,
            panelY + 4, panelW - 20, 0xFFFFAA);

        String curQuestStr;
        int curColor;
        if (currentQuestId != null) {
            String name = currentQuestName;
            if (name != null && !name.isEmpty()) {
                curQuestStr = "当前前置: " + name; curColor = 0x88FF88;
            } else {
                // Without a name, the id is shown as upper-case hexadecimal.
                curQuestStr = "当前前置: 任务 #" + Long.toHexString(currentQuestId).toUpperCase();
                curColor = 0x88FF88;
            }
        } else {
            curQuestStr = "当前前置: 无"; curColor = 0x888888;
        }
        g.drawString(font, curQuestStr, panelX + 10, curQuestY, curColor);

        int borderCol = searchFocused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(searchX + 2, searchY, searchX + searchW - 2, searchY + 1, borderCol);
        g.fill(searchX + 2, searchY + searchH - 1, searchX + searchW - 2, searchY + searchH, borderCol);
        g.fill(searchX, searchY + 2, searchX + 1, searchY + searchH - 2, borderCol);
        g.fill(searchX + searchW - 1, searchY + 2, searchX + searchW, searchY + searchH - 2, borderCol);

        // The placeholder hides as soon as the box is focused, even before any text is typed.
        if (searchBox.getValue().isEmpty() && !searchFocused) {
            g.drawString(font, "§7搜索任务名称...", searchX + 4, searchY + 3, 0x777777);
        }

        // Widgets, meaning the search box, are drawn here over the panel and search border, before
        // the list and the hand-drawn buttons.
        super.render(g, mouseX, mouseY, partialTick);

        g.fill(listX, listY, listX + listW, listY + listH, 0xFF222222);
        g.fill(listX + listW - 1, listY, listX + listW, listY + listH, 0xFF333333);

        int visibleRows = listH / lineH;
        int startLine = scrollOffset;
        int endLine = startLine + visibleRows;
        int currentLine = 0;

        for (GroupData gd : filteredGroups) {
            // Y positions are computed for off-screen lines too, but only lines in [startLine,
            // endLine) are painted, which keeps line numbering aligned with getTotalLines.
            int gHeaderY = listY + (currentLine - startLine) * lineH;
            boolean gHovered = mouseX >= listX && mouseX < listX + listW
                && mouseY >= gHeaderY && mouseY < gHeaderY + lineH;

            if (currentLine >= startLine && currentLine < endLine) {
                g.fill(listX, gHeaderY, listX + listW, gHeaderY + lineH,
                    gHovered ? 0xFF444466 : 0xFF2D2D2D);
                g.fill(listX, gHeaderY + lineH - 1, listX + listW, gHeaderY + lineH, 0xFF333333);
                String indicator = gd.expanded ? "§7▼" : "§7▶";
                g.drawString(font, " §e—" + gd.groupName + "—" + indicator,
                    listX + 3, gHeaderY + 3, 0xFFFFAA);
            }
            currentLine++;

            if (gd.expanded) {
                for (ChapterData cd : gd.chapters) {
                    if (currentLine >= startLine && currentLine < endLine) {
                        int cHeaderY = listY + (currentLine - startLine) * lineH;
                        boolean cHovered = mouseX >= listX && mouseX < listX + listW
                            && mouseY >= cHeaderY && mouseY < cHeaderY + lineH;
                        g.fill(listX, cHeaderY, listX + listW, cHeaderY + lineH,
                            cHovered ? 0xFF3A3A5A : 0xFF262626);
                        String indicator = cd.expanded ? "§7▼" : "§7▶";
                        g.drawString(font, "  " + indicator + " " + cd.chapterName,
                            listX + 12, cHeaderY + 3, 0x88CCFF);
                    }
                    currentLine++;

                    if (cd.expanded) {
                        for (QuestEntry qe : cd.quests) {
                            if (currentLine >= startLine && currentLine < endLine) {
                                int qy = listY + (currentLine - startLine) * lineH;
                                boolean qHovered = mouseX >= listX && mouseX < listX + listW
                                    && mouseY >= qy && mouseY < qy + lineH;
                                if (qHovered) {
                                    g.fill(listX, qy, listX + listW, qy + lineH, 0xFF444488);
                                    g.drawString(font, "   " + qe.questName(), listX + 18, qy + 3, 0xFFFFFF);
                                } else {
                                    g.drawString(font, "   " + qe.questName(), listX + 18, qy + 3, 0xCCCCCC);
                                }
                            }
                            currentLine++;
                        }
                    }
                }
            }
        }

        int total = getTotalLines();
        if (total > visibleRows) {
            // The thumb height and position are proportional to lines. For example, 30 lines, 12
            // visible and listH 200 give an 80-pixel thumb, and at offset 18 it starts 120 pixels
            // down, ending at the list bottom.
            int sbH = Math.max(8, listH * visibleRows / total);
            int sbY = listY + (listH * scrollOffset / total);
            g.fill(listX + listW - 3, sbY, listX + listW, sbY + sbH, 0xFF888888);
        }

        // The loading text also stays if the server replies with an empty list, because groups
        // remains empty either way.
        if (groups.isEmpty() && searchBox.getValue().isEmpty()) {
            g.drawString(font, "§7正在获取任务列表...", listX + 5, listY + 5, 0x888888);
        }

        int clearX = panelX + panelW / 2 - btnW - 4;
        int backX = panelX + panelW / 2 + 4;
        drawButton(g, clearX, btnY, btnW, btnH, "清除",
            mouseX >= clearX && mouseX < clearX + btnW && mouseY >= btnY && mouseY < btnY + btnH);
        drawButton(g, backX, btnY, btnW, btnH, "返回",
            mouseX >= backX && mouseX < backX + btnW && mouseY >= btnY && mouseY < btnY + btnH);
    }

    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String text, boolean hovered) {
        int bg = hovered ? 0xAA44AA44 : 0x88333333;
        g.fill(x, y, x + w, y + h, bg);
        // The vertical position centres text roughly 8 pixels tall. For example, h of 16 puts the
        // text at y+5.
        FontUtil.drawAutoFitCentered(g, font, text, x + w / 2, y + (h - 8) / 2 + 1,
            w - 6, 0x88FF88);
    }

    /**
     * Same corner-clipped panel fill as the inventory picker.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
