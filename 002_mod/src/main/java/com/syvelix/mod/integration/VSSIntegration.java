/*
 * Reaches the VSS money functions by reflection. The static initializer resolves four static
 * methods once, and each wrapper calls them only when all four resolved; otherwise it returns 0 or
 * does nothing, and any failing call is logged. sendLeaderboard builds on getMoney: it reads every
 * online player's balance, sorts descending and sends one page of eight chat lines. The page has
 * clickable previous and next buttons that rerun the leaderboard command for the adjacent page.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Integration with the VSS (ViScriptShop) mod for player money.
 * Uses reflection to avoid hard dependency.
 */
public class VSSIntegration {
    
    /**
     * True only when the class and all four methods resolved; the Method fields are read only
     * behind this flag.
     */
    private static boolean vssLoaded = false;
    private static Class<?> serverUtilClass;
    private static Method getMoneyMethod;
    private static Method addMoneyMethod;
    private static Method removeMoneyMethod;
    private static Method setMoneyMethod;
    
    static {
        try {
            serverUtilClass = Class.forName("com.viscriptshop.util.ViScriptShopServerUtil");
            getMoneyMethod = serverUtilClass.getMethod("getMoney", ServerPlayer.class);
            addMoneyMethod = serverUtilClass.getMethod("addMoney", ServerPlayer.class, int.class);
            removeMoneyMethod = serverUtilClass.getMethod("removeMoney", ServerPlayer.class, int.class);
            setMoneyMethod = serverUtilClass.getMethod("setMoney", ServerPlayer.class, int.class);
            vssLoaded = true;
            SyveLixMod.LOGGER.info("VSS integration loaded successfully");
        } catch (Exception e) {
            SyveLixMod.LOGGER.info("VSS mod not found, integration disabled");
            vssLoaded = false;
        }
    }
    
    public static boolean isLoaded() {
        return vssLoaded;
    }
    
    /**
     * Get player's money from VSS.
     * @return player's money, or 0 if VSS not loaded or error occurs
     */
    public static int getMoney(ServerPlayer player) {
        if (!vssLoaded) return 0;
        
        try {
            // A null or non-Integer result makes the unboxing cast throw, which is caught and
            // reported as 0, so 0 does not tell a zero balance from a failure.
            return (int) getMoneyMethod.invoke(null, player);
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to get money", e);
            return 0;
        }
    }
    
    /**
     * Add money to player via VSS.
     * @return the integer returned by VSS, or 0 otherwise
     */
    public static int addMoney(ServerPlayer player, int amount) {
        // Zero and negative amounts never reach VSS; the result is the integer VSS returns, or 0
        // if it returns anything else.
        if (!vssLoaded || amount <= 0) return 0;
        
        try {
            Object ret = addMoneyMethod.invoke(null, player, amount);
            int result = ret instanceof Integer i ? i : 0;
            SyveLixMod.LOGGER.info("Added {} VSS money to player {}", amount, player.getName().getString());
            return result;
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to add money", e);
            return 0;
        }
    }
    
    /**
     * Remove money from player via VSS.
     */
    public static void removeMoney(ServerPlayer player, int amount) {
        if (!vssLoaded) return;
        
        try {
            // Unlike addMoney, this wrapper applies no sign or range check, and the amount is
            // forwarded as given.
            removeMoneyMethod.invoke(null, player, amount);
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to remove money", e);
        }
    }
    
    /**
     * Set player's money via VSS.
     */
    public static void setMoney(ServerPlayer player, int amount) {
        if (!vssLoaded) return;
        
        try {
            // The amount is forwarded unchanged, with no bounds applied here.
            setMoneyMethod.invoke(null, player, amount);
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to set money", e);
        }
    }
    
    /**
     * Send the requester one page of the online players' money rankings,
     * sorted by money descending.
     */
    @SuppressWarnings("unchecked")
    public static void sendLeaderboard(ServerPlayer requester, int page) {
        if (!vssLoaded) {
            requester.sendSystemMessage(Component.translatable("message.syvelix.vss_not_found"));
            return;
        }
        
        try {
            // Only players online now are ranked, and a player whose getMoney call fails is listed
            // with 0.
            List<ServerPlayer> allPlayers = requester.server.getPlayerList().getPlayers();
            List<Map.Entry<String, Integer>> rankings = new ArrayList<>();
            
            for (ServerPlayer player : allPlayers) {
                int money = getMoney(player);
                rankings.add(new AbstractMap.SimpleEntry<>(player.getName().getString(), money));
            }
            
            // Sort by money descending
            rankings.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            
            int pageSize = 8;
            // There are eight rows per page and at least one page even with no players. For
            // example, 17 players give ceil(17/8) = 3 pages; page 5 is shown as page 3, and page 0
            // or below as page 1.
            int totalPages = Math.max(1, (int) Math.ceil((double) rankings.size() / pageSize));
            int rawPage = Math.min(page, totalPages);
            if (rawPage < 1) rawPage = 1;
            // This copy is never reassigned, so the click-event lambdas below can capture it,
            // which they cannot do with the reassigned rawPage.
            int currentPage = rawPage;
            
            // For page 2 of 17 players, start is 8 and end is min(16, 17) = 16, so ranks 9 to 16
            // are shown.
            int start = (currentPage - 1) * pageSize;
            int end = Math.min(start + pageSize, rankings.size());
            
            // Header
            requester.sendSystemMessage(Component.literal("").withStyle(ChatFormatting.GOLD));
            MutableComponent header = Component.literal(" ====== ").withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable("message.syvelix.leaderboard_title").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" ======").withStyle(ChatFormatting.GOLD));
            requester.sendSystemMessage(header);
            
            if (rankings.isEmpty()) {
                requester.sendSystemMessage(Component.translatable("message.syvelix.leaderboard_empty").withStyle(ChatFormatting.GRAY));
            } else {
                // Calculate max name width for alignment
                int maxNameWidth = 0;
                for (int i = start; i < end; i++) {
                    maxNameWidth = Math.max(maxNameWidth, rankings.get(i).getKey().length());
                }
                // The column width is the longest name on this page plus two, capped at 20; for
                // example, a longest name of 6 gives 8. Longer names are not cut, because %-Ns
                // only pads.
                maxNameWidth = Math.min(maxNameWidth + 2, 20); // Cap at 20 chars
                
                // List players
                for (int i = start; i < end; i++) {
                    Map.Entry<String, Integer> entry = rankings.get(i);
                    // Ranks use the overall index, so numbering continues across pages; the rank
                    // is padded to four characters so the names line up.
                    String num = (i + 1) + ".";
                    String name = entry.getKey();
                    String balance = String.valueOf(entry.getValue());
                    
                    String sb = " " + String.format("%-4s", num) + String.format("%-" + maxNameWidth + "s", name) + " " + balance;
                    
                    // Colors follow the overall index, so gold, white and red mark only the top
                    // three, which appear only on page 1.
                    ChatFormatting color = i == 0 ? ChatFormatting.GOLD 
                                         : i == 1 ? ChatFormatting.WHITE 
                                         : i == 2 ? ChatFormatting.RED 
                                         : ChatFormatting.GRAY;
                    
                    requester.sendSystemMessage(Component.literal(sb).withStyle(color));
                }
            }
            
            requester.sendSystemMessage(Component.literal(" ====*====*====*====").withStyle(ChatFormatting.DARK_GRAY));
            
            // Navigation buttons (only if more than 1 page)
            if (totalPages > 1) {
                MutableComponent nav = Component.literal("");
                
                // The previous button is left off on page 1 and the next button on the last page;
                // a click runs the leaderboard command with the adjacent page number.
                if (currentPage > 1) {
                    MutableComponent prev = Component.literal(" << ")
                            .withStyle(ChatFormatting.GREEN)
                            .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix leaderboard " + (currentPage - 1))));
                    nav = nav.append(prev);
                }
                
                nav = nav.append(Component.literal(" " + currentPage + "/" + totalPages + " ").withStyle(ChatFormatting.GRAY));
                
                if (currentPage < totalPages) {
                    MutableComponent next = Component.literal(" >> ")
                            .withStyle(ChatFormatting.GREEN)
                            .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix leaderboard " + (currentPage + 1))));
                    nav = nav.append(next);
                }
                
                requester.sendSystemMessage(nav);
            }
            
            requester.sendSystemMessage(Component.literal("").withStyle(ChatFormatting.GOLD));
            
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to send leaderboard", e);
        }
    }
    
    /**
     * Format money with thousands separator.
     */
    public static String formatMoney(int amount) {
        // %,d groups digits with the default locale's separator; for example, 1234567 becomes
        // 1,234,567 where that separator is a comma.
        return String.format("%,d", amount);
    }
}
