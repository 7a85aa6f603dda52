/*
 * Lets the user choose, or clear, the quest attached to one shop entry, identified by category and
 * entryIndex. The setup method asks the server for the quest list; onQuestData, called from
 * outside with the reply, builds a Group to Chapter to Quest tree in groups and then derives
 * filteredGroups. Typing in the search box expands matching branches and rebuilds filteredGroups
 * as trimmed copies. Drawing and click handling both walk filteredGroups line by line with the
 * same lineH and the same expanded flags, so a click maps to exactly the row drawn under the
 * cursor. Choosing a quest or pressing the clear button sends a SetEntryQuestPacket and returns to
 * parentScreen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Quest picker for front-quest selection.
 * Shows a tree: Group → Chapter → Quest list (expanded).
 * Scrollable. Searchable. Groups and chapters collapse/expand.
 */
public class QuestPickerScreen extends Screen {
    private final Screen parentScreen;
    private final String category;
    private final int entryIndex;
    /**
     * Nullable. When null, the header line shows that no quest is set.
     */
    private final Long currentQuestId;
    private final String currentQuestName;

    /**
     * The full tree in the order the server listed it. It is replaced on each onQuestData call and
     * is empty until the first reply arrives.
     */
    private List<GroupNode> groups = new ArrayList<>();
    /**
     * What is drawn and hit-tested. With an empty query it holds the very nodes of groups, so
     * expand toggles persist. With a query it holds fresh copies, discarded on the next filter.
     */
    private List<GroupNode> filteredGroups = new ArrayList<>();
    /**
     * Counted in list lines, not pixels. Each group header, chapter header and visible quest is
     * one line.
     */
    private int scrollOffset = 0;
    private EditBox searchBox;
    /**
     * Mirrors the search box's focus so the border colour and placeholder can be chosen while
     * drawing.
     */
    private boolean searchFocused = false;

    private int panelX, panelY, panelW, panelH;
    private int searchX, searchY, searchW, searchH;
    private int listX, listY, listW, listH;
    /**
     * Row height shared by drawing, hit-testing and the scroll limits. All three must agree.
     */
    private int lineH = 16;
    private int btnY, btnW, btnH;
    private int curQuestY;

    private static class GroupNode {
        final String groupName;
        final List<ChapterNode> chapters = new ArrayList<>();
        boolean expanded = true;
        GroupNode(String groupName) { this.groupName = groupName; }
    }

    private static class ChapterNode {
        final String chapterName;
        final List<QuestEntry> quests = new ArrayList<>();
        boolean expanded = true;
        ChapterNode(String chapterName) { this.chapterName = chapterName; }
    }

    /**
     * Stores the lower-cased name once, so each search keystroke only runs contains() against it.
     */
    private record QuestEntry(long questId, String questName, String searchLower) {}

    public QuestPickerScreen(Screen parentScreen, String category, int entryIndex,
                             Long currentQuestId, String currentQuestName) {
        super(Component.m_237113_("选择前置任务"));
        this.parentScreen = parentScreen;
        this.category = category;
        this.entryIndex = entryIndex;
        this.currentQuestId = currentQuestId;
        this.currentQuestName = currentQuestName;
    }

    @Override
    protected void m_7856_() {
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        // The client and font are filled in before super runs, so they are set before the layout
        // code below runs.
        super.m_7856_();

        // The panel is capped at 420 by 340 and keeps a 20-pixel margin on smaller screens. A
        // 300-wide screen gives a 260-wide panel.
        panelW = Math.min(420, this.f_96543_ - 40);
        panelH = Math.min(340, this.f_96544_ - 40);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = (this.f_96544_ - panelH) / 2;

        int pad = 8;
        int titleH = 16;
        int curQuestH = 12;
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
        // With panelH 340: listY = panelY + 8 + 16 + 2 + 12 + 4 + 14 + 8 = panelY + 64. Then listH
        // = 340 - 64 - 16 - 16 = 244, which holds 15 rows of 16 pixels.
        listH = panelH - (listY - panelY) - btnH - pad * 2;
        // On very short screens the list keeps at least 20 pixels, even if the buttons then
        // overflow the panel.
        if (listH < 20) listH = 20;

        // Continuing the example: btnY = panelY + 316, so the 16-pixel buttons end 8 pixels above
        // the panel bottom.
        btnY = listY + listH + pad;
        btnW = 80;

        searchBox = new EditBox(this.f_96547_, searchX + 2, searchY + 2, searchW - 4, searchH - 4, Component.m_237119_());
        searchBox.m_94199_(50);
        searchBox.m_94202_(0xFFFFFF);
        searchBox.m_94182_(false);
        // Every text change reruns the search, which also resets the scroll to the top.
        searchBox.m_94151_(s -> onSearch());
        this.m_142416_(searchBox);

        // The reply is expected to reach onQuestData. Until then, render shows the loading
        // message.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestQuestListPacket(category, entryIndex));
    }

    public void onQuestData(List<ModNetwork.SyncQuestListPacket.QuestEntry> quests) {
        Map<String, GroupNode> groupMap = new LinkedHashMap<>();
        for (var qe : quests) {
            String gName = qe.chapterGroupName();
            // Quests without a group name are grouped under their chapter name, so such a chapter
            // becomes its own one-chapter group.
            if (gName == null || gName.isEmpty()) {
                gName = qe.chapterName();
            }
            // A LinkedHashMap keeps groups in the order they first appear in the packet.
            GroupNode gn = groupMap.computeIfAbsent(gName, GroupNode::new);
            ChapterNode cn = null;
            // Chapters are matched by exact name with a linear scan within the group, so repeated
            // chapter names merge into one node.
            for (ChapterNode c : gn.chapters) {
                if (c.chapterName.equals(qe.chapterName())) { cn = c; break; }
            }
            if (cn == null) {
                cn = new ChapterNode(qe.chapterName());
                gn.chapters.add(cn);
            }
            cn.quests.add(new QuestEntry(qe.questId(), qe.questName(), qe.questName().toLowerCase(Locale.ROOT)));
        }
        groups = new ArrayList<>(groupMap.values());
        // Rebuilds the visible tree against whatever query is already typed, so data arriving
        // mid-search is filtered at once.
        applyFilter();
    }

    private void onSearch() {
        String query = searchBox != null ? searchBox.m_94155_().toLowerCase(Locale.ROOT) : "";
        // On a non-empty query, the expanded flags of the original nodes are rewritten. An empty
        // query leaves them as they are, so branches collapsed by an earlier search stay collapsed
        // when the box is cleared.
        if (!query.isEmpty()) {
            // Expand groups and chapters with matches, collapse the rest
            for (GroupNode gn : groups) {
                boolean anyMatch = false;
                for (ChapterNode cn : gn.chapters) {
                    boolean chMatch = cn.quests.stream().anyMatch(q -> q.searchLower().contains(query));
                    cn.expanded = chMatch;
                    anyMatch |= chMatch;
                }
                gn.expanded = anyMatch;
            }
        }
        applyFilter();
    }

    private void applyFilter() {
        String query = searchBox != null ? searchBox.m_94155_().toLowerCase(Locale.ROOT) : "";
        // With a query, each group keeps only chapters that have at least one match, and each kept
        // chapter holds only its matching quests. Groups left with no chapters are dropped.
        filteredGroups = new ArrayList<>();
        for (GroupNode gn : groups) {
            if (query.isEmpty()) {
                filteredGroups.add(gn);
            } else {
                GroupNode gnCopy = new GroupNode(gn.groupName);
                // The copies are forced open, so every match is visible whatever flags the
                // originals hold.
                gnCopy.expanded = true;
                for (ChapterNode cn : gn.chapters) {
                    List<QuestEntry> matched = cn.quests.stream()
                        .filter(q -> q.searchLower().contains(query))
                        .collect(Collectors.toList());
                    if (!matched.isEmpty()) {
                        ChapterNode cnCopy = new ChapterNode(cn.chapterName);
                        cnCopy.expanded = true;
                        cnCopy.quests.addAll(matched);
                        gnCopy.chapters.add(cnCopy);
                    }
                }
                if (!gnCopy.chapters.isEmpty()) {
                    filteredGroups.add(gnCopy);
                }
            }
        }
        // Any rebuild returns to the top, because the old offset may point past the new, shorter
        // list.
        scrollOffset = 0;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only scrolls while the pointer is over the list. Elsewhere the event goes to the default
        // handling.
        if (delta != 0 && mouseX >= listX && mouseX < listX + listW
                && mouseY >= listY && mouseY < listY + listH) {
            // Stops when the last line reaches the bottom. For example, 40 lines with 15 visible
            // gives a maximum offset of 25.
            int maxScroll = Math.max(0, getTotalLines() - (listH / lineH));
            // Each notch moves 3 lines, up for a positive delta and down for a negative one.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int) Math.signum(delta) * 3, maxScroll));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Counts rows exactly as the render loop emits them. Collapsed groups and chapters contribute
     * only their header line.
     */
    private int getTotalLines() {
        int total = 0;
        for (GroupNode gn : filteredGroups) {
            total++; // group header
            if (gn.expanded) {
                for (ChapterNode cn : gn.chapters) {
                    total++; // chapter header
                    if (cn.expanded) total += cn.quests.size();
                }
            }
        }
        return total;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            boolean inSearch = mouseX >= searchX && mouseX < searchX + searchW && mouseY >= searchY && mouseY < searchY + searchH;
            // Any left click updates focus, so clicking anywhere outside the search rectangle
            // removes focus from the box.
            searchBox.m_93692_(inSearch);
            searchFocused = inSearch;

            // The clear and back buttons sit either side of the panel centre with an 8-pixel gap.
            // These positions must match the ones drawButton is given in render.
            int clearX = panelX + panelW / 2 - btnW - 4;
            if (mouseX >= clearX && mouseX < clearX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                // A null quest id is sent to remove the entry's quest.
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.SetEntryQuestPacket(category, entryIndex, null));
                goBack();
                return true;
            }
            int backX = panelX + panelW / 2 + 4;
            if (mouseX >= backX && mouseX < backX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                goBack();
                return true;
            }

            if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
                int relY = (int) (mouseY - listY) + scrollOffset * lineH;
                int y = 0;
                for (GroupNode gn : filteredGroups) {
                    int groupStart = y;
                    y += lineH;
                    if (relY >= groupStart && relY < y) {
                        // Toggling a header changes the node in filteredGroups. During a search
                        // these are copies, so the change lasts only until the next keystroke.
                        gn.expanded = !gn.expanded;
                        return true;
                    }
                    if (gn.expanded) {
                        for (ChapterNode cn : gn.chapters) {
                            int chStart = y;
                            y += lineH;
                            if (relY >= chStart && relY < y) {
                                cn.expanded = !cn.expanded;
                                return true;
                            }
                            if (cn.expanded) {
                                for (QuestEntry qe : cn.quests) {
                                    int questStart = y;
                                    y += lineH;
                                    if (relY >= questStart && relY < y) {
                                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.SetEntryQuestPacket(category, entryIndex, qe.questId()));
                                        goBack();
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                // A click inside the list that hits no row is still consumed, so it never reaches
                // other handlers.
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 only removes focus from the search box while it is focused. Otherwise the
        // default key handling runs.
        if (searchBox.m_93696_() && keyCode == 256) {
            searchBox.m_93692_(false);
            searchFocused = false;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void goBack() {
        if (this.f_96541_ != null) {
            // Nothing happens when no client instance is present.
            this.f_96541_.m_91152_(parentScreen != null ? parentScreen : null);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Panel
        fillRoundedRect(g, panelX, panelY, panelW, panelH, 0xFF333333);
        // A one-pixel divider under the title area.
        g.m_280509_(panelX + 4, panelY + 18, panelX + panelW - 4, panelY + 19, 0xFF555555);

        // Title
        String titleStr = " ═══ " + this.f_96539_.getString() + " ═══ ";
        FontUtil.drawAutoFitCentered(g, this.f_96547_, titleStr, panelX + panelW / 2, panelY + 4, panelW - 20, 0xFFFFAA);

        // Current quest
        String curQuestStr;
        int curColor;
        if (currentQuestId != null) {
            String name = currentQuestName;
            if (name != null && !name.isEmpty()) {
                curQuestStr = "当前前置: " + name;
                curColor = 0x88FF88;
            } else {
                // Without a name, the id is shown in upper-case hex. For example, 255 is shown as
                // "#FF".
                curQuestStr = "当前前置: 任务 #" + Long.toHexString(currentQuestId).toUpperCase();
                curColor = 0x88FF88;
            }
        } else {
            curQuestStr = "当前前置: 无";
            curColor = 0x888888;
        }
        g.m_280488_(this.f_96547_, curQuestStr, panelX + 10, curQuestY, curColor);

        // Search box border glow
        int borderCol = searchFocused ? 0x55FFFFFF : 0x55AAAAAA;
        g.m_280509_(searchX + 2, searchY, searchX + searchW - 2, searchY + 1, borderCol);
        g.m_280509_(searchX + 2, searchY + searchH - 1, searchX + searchW - 2, searchY + searchH, borderCol);
        g.m_280509_(searchX, searchY + 2, searchX + 1, searchY + searchH - 2, borderCol);
        g.m_280509_(searchX + searchW - 1, searchY + 2, searchX + searchW, searchY + searchH - 2, borderCol);

        // The placeholder is drawn before super renders the widgets, and only while the box is
        // empty and unfocused.
        if (searchBox.m_94155_().isEmpty() && !searchFocused) {
            g.m_280488_(this.f_96547_, "§7搜索任务名称...", searchX + 4, searchY + 3, 0x777777);
        }

        // Draws the registered widgets, including searchBox, between the search chrome and the
        // list.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // List
        g.m_280509_(listX, listY, listX + listW, listY + listH, 0xFF222222);
        g.m_280509_(listX + listW - 1, listY, listX + listW, listY + listH, 0xFF333333);

        int visibleRows = listH / lineH;
        int startLine = scrollOffset;
        // Lines in the half-open range from startLine to endLine are drawn. The counter still
        // advances through hidden lines so positions stay aligned.
        int endLine = startLine + visibleRows;
        int currentLine = 0;

        for (GroupNode gn : filteredGroups) {
            // Group header
            int rowY = listY + (currentLine - startLine) * lineH;
            boolean rowHovered = mouseX >= listX && mouseX < listX + listW
                && mouseY >= rowY && mouseY < rowY + lineH;

            if (currentLine >= startLine && currentLine < endLine) {
                g.m_280509_(listX, rowY, listX + listW, rowY + lineH,
                    rowHovered ? 0xFF444466 : 0xFF2D2D2D);
                g.m_280509_(listX, rowY + lineH - 1, listX + listW, rowY + lineH, 0xFF333333);
                String arrow = gn.expanded ? "▼" : "▶";
                String text = " " + gn.groupName + "  " + arrow;
                g.m_280488_(this.f_96547_, text, listX + 3, rowY + 3, 0xFFFFAA);
            }
            currentLine++;

            if (gn.expanded) {
                for (ChapterNode cn : gn.chapters) {
                    // Chapter header
                    if (currentLine >= startLine && currentLine < endLine) {
                        int cy = listY + (currentLine - startLine) * lineH;
                        boolean cHovered = mouseX >= listX && mouseX < listX + listW
                            && mouseY >= cy && mouseY < cy + lineH;
                        g.m_280509_(listX, cy, listX + listW, cy + lineH,
                            cHovered ? 0xFF444466 : 0xFF2D2D2D);
                        String arrow = cn.expanded ? "▼" : "▶";
                        String text = "   " + cn.chapterName + "  " + arrow;
                        g.m_280488_(this.f_96547_, text, listX + 3, cy + 3, 0xFFCC66);
                    }
                    currentLine++;

                    if (cn.expanded) {
                        // Quest entries
                        for (QuestEntry qe : cn.quests) {
                            // Quest rows are drawn only when visible. Hovering brightens both the
                            // row background and the text.
                            if (currentLine >= startLine && currentLine < endLine) {
                                int qy = listY + (currentLine - startLine) * lineH;
                                boolean qHovered = mouseX >= listX && mouseX < listX + listW
                                    && mouseY >= qy && mouseY < qy + lineH;

                                if (qHovered) {
                                    g.m_280509_(listX, qy, listX + listW, qy + lineH, 0xFF444488);
                                    g.m_280488_(this.f_96547_, "     " + qe.questName(), listX + 3, qy + 3, 0xFFFFFF);
                                } else {
                                    g.m_280488_(this.f_96547_, "     " + qe.questName(), listX + 3, qy + 3, 0xCCCCCC);
                                }
                            }
                            currentLine++;
                        }
                    }
                }
            }
        }

        // Scrollbar
        int total = getTotalLines();
        if (total > visibleRows) {
            // The thumb height is proportional to the visible fraction, at least 8 pixels. For
            // example, listH 240, 15 visible rows and 60 total lines give a 60-pixel thumb.
            int sbH = Math.max(8, listH * visibleRows / total);
            // The thumb moves linearly with the offset. Offset 45 of 60 lines puts it 180 pixels
            // down a 240-pixel list.
            int sbY = listY + listH * scrollOffset / total;
            g.m_280509_(listX + listW - 3, sbY, listX + listW, sbY + sbH, 0xFF888888);
        }

        // Empty state
        if (groups.isEmpty() && searchBox.m_94155_().isEmpty()) {
            g.m_280488_(this.f_96547_, "§7正在获取任务列表...", listX + 5, listY + 5, 0x888888);
        }

        // Buttons
        int clearX = panelX + panelW / 2 - btnW - 4;
        int backX = panelX + panelW / 2 + 4;
        drawButton(g, clearX, btnY, btnW, btnH, "清除", mouseX >= clearX && mouseX < clearX + btnW && mouseY >= btnY && mouseY < btnY + btnH);
        drawButton(g, backX, btnY, btnW, btnH, "返回", mouseX >= backX && mouseX < backX + btnW && mouseY >= btnY && mouseY < btnY + btnH);
    }

    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String text, boolean hovered) {
        int bg = hovered ? 0xAA44AA44 : 0x88333333;
        g.m_280509_(x, y, x + w, y + h, bg);
        // The label is centred vertically by assuming an 8-pixel text height, and its fit width
        // leaves 3 pixels of margin per side.
        FontUtil.drawAutoFitCentered(g, this.f_96547_, text, x + w / 2, y + (h - 8) / 2 + 1, w - 6, 0x88FF88);
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping fills notch each corner by 2 pixels, the same way as in the inventory
        // picker.
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
