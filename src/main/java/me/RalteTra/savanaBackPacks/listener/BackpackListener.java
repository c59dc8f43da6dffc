/*
 * Bukkit event listener that lets players open backpack items and keeps them out of other
 * containers, nested backpacks and shulker inventories, while holding an open backpack's own item
 * in place. Right-clicks in hand, right-clicks in the player inventory and attempted block
 * placements all lead to the service's open method. Clicks, drags, drops, hand swaps and hopper
 * transfers are checked against the service's record of which backpack each player has open and
 * against per-type config rules. onInventoryClick tests its cases in a fixed order and stops at
 * the first that applies. Refused clicks are undone through cancelAndRestore, and several events
 * queue at most one delayed normalizePlayerInventory pass per player.
 */
package me.RalteTra.savanaBackPacks.listener;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.RalteTra.savanaBackPacks.config.BackpackType;
import me.RalteTra.savanaBackPacks.config.ConfigManager;
import me.RalteTra.savanaBackPacks.item.BackpackItem;
import me.RalteTra.savanaBackPacks.service.BackpackHolder;
import me.RalteTra.savanaBackPacks.service.BackpackService;
import me.RalteTra.savanaBackPacks.util.MaterialUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class BackpackListener implements Listener {
    /**
     * normalizeQueued holds the IDs of players who already have a normalization task pending; it
     * is a concurrent set, and each task removes its own entry when it ends.
     */
    private final JavaPlugin plugin; private final ConfigManager config; private final BackpackItem backpackItem; private final BackpackService service; private final Set<UUID> normalizeQueued = ConcurrentHashMap.newKeySet();
    public BackpackListener(JavaPlugin plugin, ConfigManager config, BackpackItem backpackItem, BackpackService service) { this.plugin = plugin; this.config = config; this.backpackItem = backpackItem; this.service = service; }

    /**
     * Runs at MONITOR, after all other handlers, and waits 40 ticks so the player is fully loaded
     * before their inventory is normalized.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onJoin(PlayerJoinEvent event) { scheduleNormalize(event.getPlayer(), 40L); }

    /**
     * Closing the view fires an InventoryCloseEvent, so onInventoryClose still reaches
     * service.closeInventory for a backpack that is open when the player leaves.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onQuit(PlayerQuitEvent event) {
        Inventory top = event.getPlayer().getOpenInventory().getTopInventory();
        if (top.getHolder() instanceof BackpackHolder) event.getPlayer().closeInventory();
    }

    /**
     * ignoreCancelled is false so the handler still runs when the interaction arrives already
     * cancelled, as right-clicks on air can.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false) public void onInteract(PlayerInteractEvent event) {
        // The interact event fires once per hand; only the main-hand call opens a backpack, so one
        // click never opens it twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getPlayer().getInventory().getItemInMainHand();
        if (!backpackItem.isBackpack(item)) return;
        // Right-clicking a block that MaterialUtil says should keep priority leaves the event
        // untouched, so the block's own use goes ahead and no backpack opens.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && MaterialUtil.shouldPrioritizeBlockInteraction(event.getClickedBlock())) return;
        // Both results are denied and the event is cancelled, so neither the item's own use nor
        // the clicked block reacts before the backpack opens.
        event.setUseItemInHand(Event.Result.DENY);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setCancelled(true);
        service.open(event.getPlayer(), item);
    }

    /**
     * A backpack whose material can be placed as a block is never placed; the placement attempt
     * opens it instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false) public void onBlockPlace(BlockPlaceEvent event) {
        if (!backpackItem.isBackpack(event.getItemInHand())) return;
        event.setCancelled(true);
        // The open is deferred one tick so it happens after the cancelled placement has been
        // processed; the item in hand is read again when the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> service.open(event.getPlayer(), event.getItemInHand()));
    }

    /**
     * Every inventory close is passed on, not only backpack closes; telling the two apart is left
     * to service.closeInventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onInventoryClose(InventoryCloseEvent event) { service.closeInventory(event.getPlayer(), event.getInventory()); }

    /**
     * The checks run from most to least specific, and each matching branch returns, so a click
     * that would move the open backpack is refused before any open or deposit logic looks at it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        InventoryView view = event.getView(); Inventory top = view.getTopInventory(); Inventory clicked = event.getClickedInventory();
        // A click counts as a top-inventory click only when the clicked inventory is the top one
        // and the raw slot falls within the top's size.
        boolean clickedTop = clicked != null && clicked.equals(top) && event.getRawSlot() < top.getSize();
        boolean backpackGui = top.getHolder() instanceof BackpackHolder;
        boolean shulkerGui = MaterialUtil.isShulkerInventory(top);
        if (backpackGui && shouldLockCurrentlyOpenBackpack(event, player)) { cancelAndRestore(event, player); return; }
        // The backpack stack is captured before cancelling; the open runs on the next tick, after
        // the click event has finished.
        if (shouldOpenBackpackFromInventory(event, backpackGui, shulkerGui)) {
            ItemStack backpack = event.getCurrentItem(); cancelAndUpdate(event, player); Bukkit.getScheduler().runTask(plugin, () -> service.open(player, backpack)); return;
        }
        // Inside a shulker view this check is skipped, because shouldCancelShulkerClick at the end
        // applies its own rules and sends its own message.
        if (!shulkerGui && shouldBlockBackpackUnsafeSlot(event, player, clickedTop)) { cancelAndRestore(event, player); return; }
        // Deposit is offered only outside backpack and shulker views: placing a cursor stack onto
        // a backpack in the player inventory sends that stack into the backpack.
        if (!backpackGui && !shulkerGui && shouldDepositIntoBackpack(event)) {
            ItemStack backpack = event.getCurrentItem();
            UUID id = backpackItem.getBackpackId(backpack).orElse(null);
            // Depositing into the backpack the player has open right now is refused, and the click
            // is restored.
            if (id != null && service.isOpenBy(player, id)) { cancelAndRestore(event, player); return; }
            // The cursor is cloned before it is cleared, so the stack passed to depositItem does
            // not depend on the cursor slot after the cursor is set to null.
            ItemStack deposit = event.getCursor() == null ? null : event.getCursor().clone();
            cancelAndUpdate(event, player); player.setItemOnCursor(null); service.depositItem(player, backpack, deposit); return;
        }
        // type can be null when the holder's type ID no longer resolves; the menu check then
        // applies only its backpack rules, not shulker or material rules.
        if (backpackGui) {
            BackpackType type = config.getBackpackType(((BackpackHolder) top.getHolder()).typeId()).orElse(null);
            if (shouldCancelBackpackMenuClick(event, type, clickedTop, player)) { cancelAndRestore(event, player); return; }
        }
        // Unlike the other branches, this one sends its message here, because
        // shouldCancelShulkerClick itself sends none.
        if (shulkerGui && shouldCancelShulkerClick(event, clickedTop, player)) { cancelAndRestore(event, player); player.sendMessage(config.message("blocked-backpack-in-shulker")); }
    }

    /**
     * Opening from the inventory needs a right-click with an empty cursor on a backpack in the
     * player's own storage or hotbar slot, and neither a backpack nor a shulker view on top.
     */
    private boolean shouldOpenBackpackFromInventory(InventoryClickEvent event, boolean backpackGui, boolean shulkerGui) {
        if (backpackGui || shulkerGui) return false;
        if (!event.isRightClick()) return false;
        if (!MaterialUtil.isAir(event.getCursor())) return false;
        if (!backpackItem.isBackpack(event.getCurrentItem())) return false;
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() != InventoryType.PLAYER) return false;
        return event.getSlotType() == InventoryType.SlotType.CONTAINER || event.getSlotType() == InventoryType.SlotType.QUICKBAR;
    }

    /**
     * Matches only when a non-backpack cursor stack is dropped or swapped onto a backpack in the
     * player's storage or hotbar; shift-clicks, number keys and other actions fall through.
     */
    private boolean shouldDepositIntoBackpack(InventoryClickEvent event) {
        ItemStack current = event.getCurrentItem(); ItemStack cursor = event.getCursor();
        if (!backpackItem.isBackpack(current) || MaterialUtil.isAir(cursor) || backpackItem.isBackpack(cursor)) return false;
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() != InventoryType.PLAYER) return false;
        if (event.getSlotType() != InventoryType.SlotType.CONTAINER && event.getSlotType() != InventoryType.SlotType.QUICKBAR) return false;
        InventoryAction action = event.getAction();
        return action == InventoryAction.SWAP_WITH_CURSOR || action == InventoryAction.PLACE_ALL || action == InventoryAction.PLACE_ONE || action == InventoryAction.PLACE_SOME;
    }

    /**
     * Returns true and messages the player when a backpack would end up somewhere it is not
     * allowed; its three checks are shift-clicking out of the player inventory, dropping or
     * number-keying into an unsafe slot, and putting one into a non-player top inventory.
     */
    private boolean shouldBlockBackpackUnsafeSlot(InventoryClickEvent event, Player player, boolean clickedTop) {
        Inventory clicked = event.getClickedInventory(); InventoryAction action = event.getAction();
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && clicked != null && clicked.getType() == InventoryType.PLAYER && backpackItem.isBackpack(event.getCurrentItem())) {
            // With a CRAFTING top (the player's own inventory screen), a backpack type with
            // blockAsHat may still be shift-clicked.
            if (isHatEnabled(event.getCurrentItem()) && event.getView().getTopInventory().getType() == InventoryType.CRAFTING) return false;
            player.sendMessage(config.message("blocked-backpack")); return true;
        }
        // In an unsafe slot a backpack on the cursor, or one brought in with a number key, is
        // allowed only into an armor slot and only for a blockAsHat type; hotbar buttons below
        // zero mean no number key was used.
        if (isUnsafeSlot(event, clickedTop)) {
            ItemStack cursor = event.getCursor();
            if (backpackItem.isBackpack(cursor)) {
                if (isHatAllowedFor(event, cursor)) return false;
                player.sendMessage(config.message("blocked-backpack")); return true;
            }
            if (isHotbarMoveAction(action)) {
                int button = event.getHotbarButton(); if (button >= 0) { ItemStack hotbar = player.getInventory().getItem(button); if (backpackItem.isBackpack(hotbar)) { if (isHatAllowedFor(event, hotbar)) return false; player.sendMessage(config.message("blocked-backpack")); return true; } }
            }
        }
        // This check has no blockAsHat exception and also covers backpack menus, since a backpack
        // view's top is not the player inventory.
        if (clickedTop && clicked != null && clicked.getType() != InventoryType.PLAYER) {
            if (backpackItem.isBackpack(event.getCursor())) { player.sendMessage(config.message("blocked-backpack")); return true; }
            if (isHotbarMoveAction(action)) { int button = event.getHotbarButton(); if (button >= 0 && backpackItem.isBackpack(player.getInventory().getItem(button))) { player.sendMessage(config.message("blocked-backpack")); return true; } }
        }
        return false;
    }

    /**
     * Protects the backpack the player has open: carrying it on the cursor always locks, and
     * clicking it locks for player-inventory and armor slots, shift-clicks and slot drops.
     * Clicking it elsewhere does not lock, and the number-key check is then skipped.
     */
    private boolean shouldLockCurrentlyOpenBackpack(InventoryClickEvent event, Player player) {
        ItemStack cursor = event.getCursor(); if (isOpenBackpackItem(player, cursor)) return true;
        ItemStack current = event.getCurrentItem();
        if (isOpenBackpackItem(player, current)) return isPlayerInventorySlot(event) || event.getSlotType() == InventoryType.SlotType.ARMOR || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY || event.getAction() == InventoryAction.DROP_ALL_SLOT || event.getAction() == InventoryAction.DROP_ONE_SLOT;
        if (isHotbarMoveAction(event.getAction())) { int button = event.getHotbarButton(); return button >= 0 && isOpenBackpackItem(player, player.getInventory().getItem(button)); }
        return false;
    }

    private boolean isPlayerInventorySlot(InventoryClickEvent event) { Inventory clicked = event.getClickedInventory(); return clicked != null && clicked.getType() == InventoryType.PLAYER; }

    /**
     * True only when the item has a backpack ID and the service reports that ID as open by this
     * player.
     */
    private boolean isOpenBackpackItem(Player player, ItemStack item) { UUID id = backpackItem.getBackpackId(item).orElse(null); return id != null && service.isOpenBy(player, id); }

    /**
     * Hat placement needs both an armor slot and a type whose blockAsHat flag is set.
     */
    private boolean isHatAllowedFor(InventoryClickEvent event, ItemStack item) { return event.getSlotType() == InventoryType.SlotType.ARMOR && isHatEnabled(item); }

    /**
     * False when the item has no type ID or the ID does not resolve to a configured type.
     */
    private boolean isHatEnabled(ItemStack item) { String typeId = backpackItem.getBackpackTypeId(item).orElse(null); BackpackType type = config.getBackpackType(typeId).orElse(null); return type != null && type.blockAsHat(); }

    /**
     * Armor, crafting and result slots are always unsafe; so is any top slot of a non-player
     * container, unless that container is a backpack view.
     */
    private boolean isUnsafeSlot(InventoryClickEvent event, boolean clickedTop) {
        InventoryType.SlotType slotType = event.getSlotType();
        if (slotType == InventoryType.SlotType.ARMOR || slotType == InventoryType.SlotType.CRAFTING || slotType == InventoryType.SlotType.RESULT) return true;
        return clickedTop && event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER && !(event.getView().getTopInventory().getHolder() instanceof BackpackHolder);
    }

    /**
     * Top clicks check the cursor and any number-key hotbar item against the backpack rules;
     * bottom clicks matter only for shift-clicks, which move the clicked item into the backpack.
     */
    private boolean shouldCancelBackpackMenuClick(InventoryClickEvent event, BackpackType type, boolean clickedTop, Player player) {
        InventoryAction action = event.getAction();
        if (clickedTop) {
            if (backpackItem.isBackpack(event.getCursor())) { player.sendMessage(config.message("blocked-backpack")); return true; }
            // A refusal here sends its message from isAllowedInsideBackpack, so this branch sends
            // none itself.
            if (!isAllowedInsideBackpack(event.getCursor(), type, player)) return true;
            if (isHotbarMoveAction(action)) { int button = event.getHotbarButton(); if (button >= 0) return !isAllowedInsideBackpack(player.getInventory().getItem(button), type, player); }
            return false;
        }
        // A backpack being shift-clicked into a backpack view is refused here whatever
        // blockBackpacksInsideBackpacks says.
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) { ItemStack current = event.getCurrentItem(); if (backpackItem.isBackpack(current)) { player.sendMessage(config.message("blocked-backpack")); return true; } return !isAllowedInsideBackpack(current, type, player); }
        return false;
    }

    /**
     * Air is always allowed. After that the rules run in a fixed order (backpacks under the global
     * setting, then shulker boxes, then blocked materials), and the first one that fails decides
     * both the result and which message the player sees.
     */
    private boolean isAllowedInsideBackpack(ItemStack item, BackpackType type, Player player) {
        if (MaterialUtil.isAir(item)) return true;
        if (backpackItem.isBackpack(item) && config.pluginSettings().blockBackpacksInsideBackpacks()) { player.sendMessage(config.message("blocked-backpack")); return false; }
        if (type != null && type.preventShulkerBox() && MaterialUtil.isShulkerBox(item)) { player.sendMessage(config.message("blocked-shulker-in-backpack")); return false; }
        if (type != null && type.isMaterialBlocked(item.getType())) { player.sendMessage(config.message("blocked-item")); return false; }
        return true;
    }

    /**
     * Refuses placing a backpack from the cursor into the shulker, shift-clicking one out of the
     * player inventory, and number-keying one into a shulker slot.
     */
    private boolean shouldCancelShulkerClick(InventoryClickEvent event, boolean clickedTop, Player player) {
        if (clickedTop && backpackItem.isBackpack(event.getCursor())) return true;
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && event.getClickedInventory() != null && event.getClickedInventory().getType() == InventoryType.PLAYER && backpackItem.isBackpack(event.getCurrentItem())) return true;
        if (isHotbarMoveAction(event.getAction()) && clickedTop) { int button = event.getHotbarButton(); return button >= 0 && backpackItem.isBackpack(player.getInventory().getItem(button)); }
        return false;
    }

    /**
     * Drags act on several slots at once, so they are checked on their own here; a drag that stays
     * in the bottom inventory is never blocked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // Raw slots below the top inventory's size belong to the top inventory; for example, with
        // a 27-slot top, raw slot 26 is in the top and 27 is in the bottom.
        boolean touchesTop = event.getRawSlots().stream().anyMatch(slot -> slot < top.getSize());
        if (!touchesTop) return;
        if (top.getHolder() instanceof BackpackHolder holder) {
            BackpackType type = config.getBackpackType(holder.typeId()).orElse(null);
            // Every stack the drag would place is checked, including stacks landing in the bottom
            // inventory; the first refused one cancels the whole drag, and the client is resynced
            // one tick later.
            for (ItemStack item : event.getNewItems().values()) if (!isAllowedInsideBackpack(item, type, player)) { event.setCancelled(true); Bukkit.getScheduler().runTask(plugin, player::updateInventory); return; }
        }
        if (MaterialUtil.isShulkerInventory(top)) for (ItemStack item : event.getNewItems().values()) if (backpackItem.isBackpack(item)) { event.setCancelled(true); player.sendMessage(config.message("blocked-backpack-in-shulker")); Bukkit.getScheduler().runTask(plugin, player::updateInventory); return; }
    }

    /**
     * Blocks automatic transfers, such as hoppers, from moving a backpack into a shulker
     * inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onInventoryMoveItem(InventoryMoveItemEvent event) { if (MaterialUtil.isShulkerInventory(event.getDestination()) && backpackItem.isBackpack(event.getItem())) event.setCancelled(true); }
    /**
     * Blocks a shulker inventory from picking a dropped backpack off the ground.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onInventoryPickupItem(InventoryPickupItemEvent event) { if (MaterialUtil.isShulkerInventory(event.getInventory()) && backpackItem.isBackpack(event.getItem().getItemStack())) event.setCancelled(true); }
    /**
     * Any pickup by a player queues a normalization pass five ticks later; pickups made while one
     * is already queued add no second task.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onEntityPickup(EntityPickupItemEvent event) { if (event.getEntity() instanceof Player player) scheduleNormalize(player, 5L); }

    /**
     * Only the backpack the player has open is kept from being dropped; other backpacks drop
     * normally.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onDrop(PlayerDropItemEvent event) {
        ItemStack stack = event.getItemDrop().getItemStack(); if (!backpackItem.isBackpack(stack)) return;
        UUID id = backpackItem.getBackpackId(stack).orElse(null);
        if (id != null && service.isOpenBy(event.getPlayer(), id)) { event.setCancelled(true); Bukkit.getScheduler().runTask(plugin, event.getPlayer()::updateInventory); }
    }

    /**
     * While any backpack is open, swapping hands is refused if either hand holds a backpack;
     * otherwise the swap goes ahead and a normalization pass is queued.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (service.isAnyBackpackOpenBy(event.getPlayer()) && (backpackItem.isBackpack(event.getMainHandItem()) || backpackItem.isBackpack(event.getOffHandItem()))) { event.setCancelled(true); Bukkit.getScheduler().runTask(plugin, event.getPlayer()::updateInventory); return; }
        scheduleNormalize(event.getPlayer(), 5L);
    }

    /**
     * Runs only when removeCreativeCopies is enabled; a clone action (middle-click) on a backpack
     * is cancelled and the cursor cleared, and every creative event here queues a normalization
     * pass.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void onCreative(InventoryCreativeEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return; if (!config.pluginSettings().removeCreativeCopies()) return;
        boolean cloneAction = event.getAction() == InventoryAction.CLONE_STACK;
        if (cloneAction && backpackItem.isBackpack(event.getCurrentItem())) { event.setCancelled(true); player.setItemOnCursor(null); Bukkit.getScheduler().runTask(plugin, player::updateInventory); }
        scheduleNormalize(player, 5L);
    }

    /**
     * If the player is already queued, the call returns at once and keeps the earlier timing; for
     * example, a pickup two ticks after join does not add a task, and the join task still fires at
     * 40 ticks. The finally block frees the entry even if normalization throws, and the task does
     * nothing once the player has gone offline.
     */
    private void scheduleNormalize(Player player, long delay) { UUID id = player.getUniqueId(); if (!normalizeQueued.add(id)) return; Bukkit.getScheduler().runTaskLater(plugin, () -> { try { if (player.isOnline()) service.normalizePlayerInventory(player); } finally { normalizeQueued.remove(id); } }, delay); }
    /**
     * Used where the click must simply be refused; the inventory is resynced on the next tick,
     * with no snapshot restore.
     */
    private void cancelAndUpdate(InventoryClickEvent event, Player player) { event.setCancelled(true); event.setResult(Event.Result.DENY); Bukkit.getScheduler().runTask(plugin, player::updateInventory); }
    /**
     * Snapshots the cursor, the clicked slot and the number-key hotbar slot before cancelling,
     * then writes each back while it still holds its snapshot, so a stack that a later click has
     * moved is not brought back. Each write uses a fresh clone, so slots never share one stack.
     */
    private void cancelAndRestore(InventoryClickEvent event, Player player) {
        // Slot indexes and the view are captured now, because the restore task runs after the
        // event has ended.
        Inventory clickedInventory = event.getClickedInventory(); InventoryView view = event.getView(); int clickedSlot = event.getSlot(); int rawSlot = event.getRawSlot(); int hotbarButton = event.getHotbarButton();
        ItemStack cursorBefore = cloneOrNull(event.getCursor()); ItemStack currentBefore = cloneOrNull(event.getCurrentItem());
        // Only hotbar buttons 0 to 8 are real number-key presses; any other value leaves no hotbar
        // snapshot.
        ItemStack hotbarBefore = hotbarButton >= 0 && hotbarButton < 9 ? cloneOrNull(player.getInventory().getItem(hotbarButton)) : null;
        // Setting the current item to a copy of its own snapshot during the event keeps the
        // clicked slot as it was on the server.
        event.setCancelled(true); event.setResult(Event.Result.DENY); event.setCurrentItem(cloneOrNull(currentBefore));
        Runnable restore = () -> {
            if (!player.isOnline()) return;
            if (unchanged(player.getItemOnCursor(), cursorBefore)) player.setItemOnCursor(cloneOrNull(cursorBefore));
            // The clicked inventory's local slot is used when it is in range; otherwise the raw
            // slot in the view is used, and errors from that path are swallowed so a failing write
            // cannot stop the later hotbar restore.
            if (clickedInventory != null && clickedSlot >= 0 && clickedSlot < clickedInventory.getSize()) { if (unchanged(clickedInventory.getItem(clickedSlot), currentBefore)) clickedInventory.setItem(clickedSlot, cloneOrNull(currentBefore)); }
            else if (rawSlot >= 0 && rawSlot < view.countSlots()) { try { if (unchanged(view.getItem(rawSlot), currentBefore)) view.setItem(rawSlot, cloneOrNull(currentBefore)); } catch (Exception ignored) {} }
            // The hotbar slot is written back only if it still matches its snapshot, which may be
            // empty.
            if (hotbarButton >= 0 && hotbarButton < 9 && unchanged(player.getInventory().getItem(hotbarButton), hotbarBefore)) player.getInventory().setItem(hotbarButton, cloneOrNull(hotbarBefore));
            // A full resync is sent after each pass, so the client shows the restored slots.
            player.updateInventory();
        };
        // Restore on the next tick and once more a tick later to undo any client-side desync
        Bukkit.getScheduler().runTask(plugin, restore); Bukkit.getScheduler().runTaskLater(plugin, restore, 1L);
    }
    /**
     * Whatever MaterialUtil.isAir reports as air becomes null, so empty slots compare equal to a
     * null snapshot, and every other stack comes back as its own clone.
     */
    private ItemStack cloneOrNull(ItemStack item) { return MaterialUtil.isAir(item) ? null : item.clone(); }
    /**
     * Type, meta and amount all match, with air counted as empty.
     */
    private boolean unchanged(ItemStack live, ItemStack snapshot) { return Objects.equals(cloneOrNull(live), snapshot); }
    /**
     * HOTBAR_MOVE_AND_READD is matched by its enum name, so the code holds no direct reference to
     * that constant.
     */
    private boolean isHotbarMoveAction(InventoryAction action) { return action == InventoryAction.HOTBAR_SWAP || "HOTBAR_MOVE_AND_READD".equals(action.name()); }
}
