/*
 * Gives out backpack items, opens each one's stored contents as an inventory, saves the contents
 * when that inventory closes, moves a cursor item straight into a backpack, and repairs stacked or
 * duplicated backpack items in a player's inventory. Opening and depositing first take the
 * backpack's id in busyBackpacks, read the record from the LRU cache or, once any save in
 * pendingSaves has finished, from storage, and then continue on the main thread through the
 * scheduler. openLoaded registers a BackpackSession in activeSessions, and closeInventory later
 * turns that session into an async save whose completion releases the id. closeAndSaveAllSync and
 * prepareForBackupImport close every open backpack, wait for outstanding saves and reset all of
 * this shared state.
 */
package me.RalteTra.savanaBackPacks.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.RalteTra.savanaBackPacks.config.BackpackType;
import me.RalteTra.savanaBackPacks.config.ConfigManager;
import me.RalteTra.savanaBackPacks.item.BackpackItem;
import me.RalteTra.savanaBackPacks.storage.BackpackRecord;
import me.RalteTra.savanaBackPacks.storage.BackpackStorage;
import me.RalteTra.savanaBackPacks.util.ItemSerializer;
import me.RalteTra.savanaBackPacks.util.MaterialUtil;
import me.RalteTra.savanaBackPacks.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class BackpackService {
    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final BackpackItem backpackItem;
    /**
     * Not final because setStorage can swap the backend while the service is running.
     */
    private BackpackStorage storage;
    /**
     * Ids that are being opened, deposited into or saved. add returns false when the id is already
     * present, so a second open or deposit is refused until one of the completion paths removes
     * it.
     */
    private final Set<UUID> busyBackpacks = ConcurrentHashMap.newKeySet();
    /**
     * One session per backpack id, keyed by that id. closeInventory removes the entry, so only the
     * first close of a given inventory acts on it.
     */
    private final Map<UUID, BackpackSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * The latest async save future for each backpack. Loads are chained after it so they never
     * read data older than the last close or deposit.
     */
    private final Map<UUID, CompletableFuture<Void>> pendingSaves = new ConcurrentHashMap<>();
    // Access-ordered, so the first key is always the least recently used entry.
    private final Map<UUID, BackpackRecord> recordCache = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Guards recordCache. LinkedHashMap is not thread-safe, and with access order even get
     * reorders it. The cache is also touched from storage-future callbacks such as the
     * exceptionally handlers.
     */
    private final Object cacheLock = new Object();
    /**
     * Volatile so the flag set by prepareForBackupImport is seen wherever close events are
     * handled.
     */
    private volatile boolean ignoreCloseEvents;

    public BackpackService(JavaPlugin plugin, ConfigManager config, BackpackItem backpackItem, BackpackStorage storage) {
        this.plugin = plugin;
        this.config = config;
        this.backpackItem = backpackItem;
        this.storage = storage;
    }

    /**
     * Cached records describe the previous backend, so they are dropped to stop open and deposit
     * from trusting them.
     */
    public void setStorage(BackpackStorage storage) {
        this.storage = storage;
        clearCache();
    }

    public BackpackStorage storage() {
        return storage;
    }

    /**
     * Mints an unused id, caches an empty record for it and starts creating it in storage. The
     * cached record lets the new backpack open without a storage round trip. If creation fails,
     * the cache entry is dropped, and a later open falls through to a storage load.
     */
    public void giveBackpack(Player target, BackpackType type) {
        UUID id = newBackpackId();
        ItemStack item = backpackItem.create(type, id);
        BackpackRecord empty = BackpackRecord.empty(id, type.id(), target.getUniqueId());
        cacheRecord(empty);
        storage.createEmpty(id, type.id(), target.getUniqueId()).exceptionally(ex -> {
            plugin.getLogger().log(Level.SEVERE, "Could not pre-create backpack " + id, ex);
            removeCached(id);
            return null;
        });
        // addItem returns whatever did not fit. That part is dropped at the player's feet, and the
        // backpack is still handed out.
        Map<Integer, ItemStack> leftovers = target.getInventory().addItem(item);
        if (!leftovers.isEmpty()) {
            Location drop = target.getLocation();
            leftovers.values().forEach(left -> target.getWorld().dropItemNaturally(drop, left));
            target.sendMessage(config.message("inventory-full"));
        }
        target.sendMessage(config.message("backpack-received"));
    }

    /**
     * Returns silently for items without a backpack id or type id. Unknown types and missing
     * permissions each get their own message.
     */
    public void open(Player player, ItemStack item) {
        UUID id = backpackItem.getBackpackId(item).orElse(null);
        String itemTypeId = backpackItem.getBackpackTypeId(item).orElse(null);
        if (id == null || itemTypeId == null) {
            return;
        }
        BackpackType type = config.getBackpackType(itemTypeId).orElse(null);
        if (type == null) {
            player.sendMessage(config.message("unknown-backpack", Map.of("backpack", itemTypeId)));
            return;
        }
        if (!hasBackpackUsePermission(player, type)) {
            return;
        }
        // From here on, every exit path has to remove id from busyBackpacks, or the backpack stays
        // locked for the rest of the session.
        if (!busyBackpacks.add(id)) {
            return;
        }

        CompletableFuture<Void> previousSave = pendingSaves.get(id);
        BackpackRecord cached = cachedRecord(id);
        // The cache is used only when no save is pending. While one is in flight, the cached
        // record may be newer than storage, but the load path waits for the save and rereads.
        if (cached != null && previousSave == null) {
            if (!player.isOnline()) {
                busyBackpacks.remove(id);
                return;
            }
            openLoaded(player, type, cached, item);
            return;
        }
        // Load only after any save still in flight for this backpack has finished.
        CompletableFuture<Void> saveBarrier = previousSave == null ? CompletableFuture.completedFuture(null) : previousSave;
        // whenComplete hops back to the main thread because inventories and players may only be
        // touched there. If the previous save failed, thenCompose skips the load and the failure
        // arrives here as throwable.
        saveBarrier.thenCompose(ignored -> storage.load(id))
                .whenComplete((record, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    // The lock is released in both the failure branch and the offline branch, so a
                    // later open can try again.
                    if (throwable != null) {
                        busyBackpacks.remove(id);
                        plugin.getLogger().log(Level.SEVERE, "Could not load backpack " + id, throwable);
                        if (player.isOnline()) {
                            player.sendMessage(config.message("load-failed"));
                        }
                        return;
                    }
                    if (!player.isOnline()) {
                        busyBackpacks.remove(id);
                        return;
                    }
                    if (record == null) {
                        // No stored record: give the item a fresh id and open it empty.
                        openAsNewEmpty(player, item, type, id);
                        return;
                    }
                    cacheRecord(record);
                    openLoaded(player, type, record, item);
                }));
    }

    /**
     * Drops the lock and cache entry of the id that had no stored record, then writes a fresh id
     * into the item and locks that id instead.
     */
    private void openAsNewEmpty(Player player, ItemStack item, BackpackType type, UUID oldId) {
        busyBackpacks.remove(oldId);
        removeCached(oldId);
        UUID newId = newBackpackId();
        backpackItem.assignNewId(item, newId);
        // newBackpackId already skips busy ids, so this fails only if another operation took newId
        // in between.
        if (!busyBackpacks.add(newId)) {
            return;
        }

        BackpackRecord empty = BackpackRecord.empty(newId, type.id(), player.getUniqueId());
        cacheRecord(empty);
        // The inventory opens only after createEmpty completes, so the record exists in storage
        // before a close can issue its save.
        storage.createEmpty(newId, type.id(), player.getUniqueId()).whenComplete((ignored, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                busyBackpacks.remove(newId);
                removeCached(newId);
                plugin.getLogger().log(Level.SEVERE, "Could not create new empty backpack " + newId, throwable);
                if (player.isOnline()) {
                    player.sendMessage(config.message("load-failed"));
                }
                return;
            }
            if (!player.isOnline()) {
                busyBackpacks.remove(newId);
                return;
            }
            openLoaded(player, type, empty, item);
        }));
    }

    /**
     * Accepts either the type-specific node or the wildcard node. It sends the denial message
     * itself, so callers only need to stop.
     */
    private boolean hasBackpackUsePermission(Player player, BackpackType type) {
        String typeId = type.id();
        if (player.hasPermission("savanabackpacks.use." + typeId)
                || player.hasPermission("savanabackpacks.use.*")) {
            return true;
        }
        player.sendMessage(config.message("backpack-permission", Map.of("backpack", typeId)));
        return false;
    }

    /**
     * The BackpackHolder is what closeInventory recognises. Contents are deserialized into exactly
     * type.slots() entries, and the item's lore is refreshed with the count of non-air slots. If
     * anything throws, the lock is released and the player is told the load failed.
     */
    private void openLoaded(Player player, BackpackType type, BackpackRecord record, ItemStack sourceItem) {
        try {
            BackpackHolder holder = new BackpackHolder(record.id(), type.id());
            Inventory inventory = Bukkit.createInventory(holder, type.slots(), Text.color(type.title()));
            holder.setInventory(inventory);
            ItemStack[] contents = ItemSerializer.deserialize(record.contents(), type.slots());
            inventory.setContents(contents);
            backpackItem.updateLore(sourceItem, type, usedSlots(contents));
            BackpackSession session = new BackpackSession(record.id(), type.id(), player.getUniqueId(), inventory);
            // The session is registered before openInventory so that the close handling can find
            // it.
            activeSessions.put(record.id(), session);
            player.openInventory(inventory);
            type.openSound().ifPresent(sound -> player.playSound(player.getLocation(), sound, 1.0f, 0.62f));
        } catch (Exception ex) {
            busyBackpacks.remove(record.id());
            plugin.getLogger().log(Level.SEVERE, "Could not deserialize backpack " + record.id(), ex);
            player.sendMessage(config.message("load-failed"));
        }
    }

    /**
     * Ignores inventories that do not belong to a backpack and sessions already removed, for
     * example by closeAndSaveAllSync.
     */
    public void closeInventory(HumanEntity viewer, Inventory inventory) {
        if (!(inventory.getHolder() instanceof BackpackHolder holder)) {
            return;
        }
        BackpackSession session = activeSessions.remove(holder.backpackId());
        if (session == null) {
            return;
        }
        // During a backup import, only the lock is released. The inventory's contents are not
        // saved.
        if (ignoreCloseEvents) {
            busyBackpacks.remove(session.backpackId());
            return;
        }

        // type can be null when the configuration no longer defines it. Sanitizing then still
        // drops air and backpack items, but no type rules apply, and neither sound nor lore is
        // updated.
        BackpackType type = config.getBackpackType(session.typeId()).orElse(null);
        if (viewer instanceof Player player && type != null) {
            type.closeSound().ifPresent(sound -> player.playSound(player.getLocation(), sound, 0.85f, 0.62f));
        }

        final ItemStack[] sanitized;
        final byte[] contents;
        try {
            // If serialization fails, the edits are not stored. The lock is released and the
            // player gets the save-failed message.
            sanitized = sanitizeContents(session.inventory().getContents(), type);
            contents = ItemSerializer.serialize(sanitized);
        } catch (IOException ex) {
            busyBackpacks.remove(session.backpackId());
            plugin.getLogger().log(Level.SEVERE, "Could not serialize backpack " + session.backpackId(), ex);
            if (viewer instanceof Player player) {
                player.sendMessage(config.message("save-failed"));
            }
            return;
        }

        // The closing player becomes the record's owner. For a non-player viewer, the player who
        // opened the session is used instead.
        final UUID owner = viewer instanceof Player player ? player.getUniqueId() : session.playerId();
        final BackpackRecord cached = new BackpackRecord(session.backpackId(), session.typeId(), owner, contents);
        // The cache takes the new contents at once. Open and deposit only read it after
        // pendingSaves no longer holds this save.
        cacheRecord(cached);
        if (viewer instanceof Player player && type != null) {
            updateLoreInPlayerInventory(player, session.backpackId(), type, usedSlots(sanitized));
        }
        // The lock stays until the save completes, so the backpack cannot be reopened or deposited
        // into before its contents are persisted. remove(key, value) leaves any newer future under
        // the same id in place.
        CompletableFuture<Void> save = storage.save(session.backpackId(), session.typeId(), owner, contents);
        pendingSaves.put(session.backpackId(), save);
        save.whenComplete((ignored, throwable) -> {
            busyBackpacks.remove(session.backpackId());
            pendingSaves.remove(session.backpackId(), save);
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not save backpack " + session.backpackId(), throwable);
            }
        });
    }

    /**
     * Returns a new array of the same length with positions kept. Air, backpack items, shulker
     * boxes (when the type forbids them) and blocked materials become null, so they are left out
     * of the stored data. Kept items are cloned so the result shares no stacks with the live
     * inventory.
     */
    private ItemStack[] sanitizeContents(ItemStack[] contents, BackpackType type) {
        ItemStack[] result = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (MaterialUtil.isAir(item) || backpackItem.isBackpack(item)) {
                continue;
            }
            if (type != null && type.preventShulkerBox() && MaterialUtil.isShulkerBox(item)) {
                continue;
            }
            if (type != null && type.isMaterialBlocked(item.getType())) {
                continue;
            }
            result[i] = item.clone();
        }
        return result;
    }

    /**
     * Stores the cursor item into a backpack without opening it. Every refusal hands cursorItem
     * back through returnItem, which fills the player's inventory first and drops the rest.
     */
    public void depositItem(Player player, ItemStack backpackStack, ItemStack cursorItem) {
        UUID originalId = backpackItem.getBackpackId(backpackStack).orElse(null);
        String typeId = backpackItem.getBackpackTypeId(backpackStack).orElse(null);
        if (originalId == null || typeId == null || MaterialUtil.isAir(cursorItem)) {
            returnItem(player, cursorItem);
            return;
        }
        BackpackType type = config.getBackpackType(typeId).orElse(null);
        if (type == null) {
            returnItem(player, cursorItem);
            return;
        }
        if (!hasBackpackUsePermission(player, type)) {
            returnItem(player, cursorItem);
            return;
        }
        if (!canStore(cursorItem, type, player, true)) {
            returnItem(player, cursorItem);
            return;
        }
        if (!busyBackpacks.add(originalId)) {
            returnItem(player, cursorItem);
            return;
        }

        // The cache and save-barrier rule here is the same as in open.
        CompletableFuture<Void> previousSave = pendingSaves.get(originalId);
        BackpackRecord cached = cachedRecord(originalId);
        final CompletableFuture<BackpackRecord> loadFuture;
        if (cached != null && previousSave == null) {
            loadFuture = CompletableFuture.completedFuture(cached);
        } else {
            // Load only after any save still in flight for this backpack has finished.
            CompletableFuture<Void> saveBarrier = previousSave == null ? CompletableFuture.completedFuture(null) : previousSave;
            loadFuture = saveBarrier.thenCompose(ignored -> storage.load(originalId));
        }

        // The copy is taken before the async gap, so later changes to cursorItem do not change
        // what gets deposited.
        final ItemStack deposit = cursorItem.clone();
        deposit.setAmount(cursorItem.getAmount());
        loadFuture.whenComplete((record, throwable) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Tracks which id is currently locked, so the catch block releases the new id when one
            // was assigned.
            UUID activeId = originalId;
            try {
                if (throwable != null) {
                    plugin.getLogger().log(Level.SEVERE, "Could not load backpack for deposit " + originalId, throwable);
                    player.sendMessage(config.message("load-failed"));
                    returnItem(player, deposit);
                    busyBackpacks.remove(originalId);
                    return;
                }
                BackpackRecord safeRecord = record;
                // No stored record exists, so the backpack gets a new id and starts empty. The
                // original id stays locked until the save below completes.
                if (safeRecord == null) {
                    UUID newId = newBackpackId();
                    backpackItem.assignNewId(backpackStack, newId);
                    activeId = newId;
                    busyBackpacks.add(activeId);
                    safeRecord = BackpackRecord.empty(newId, type.id(), player.getUniqueId());
                    removeCached(originalId);
                }
                ItemStack[] contents = ItemSerializer.deserialize(safeRecord.contents(), type.slots());
                // Example: a stack of 64 of which 40 fit leaves 24. movedAny is then true, so the
                // store sound plays, and the 24 go back to the player with a backpack-full
                // message.
                int requestedAmount = deposit.getAmount();
                ItemStack leftover = addToContents(contents, deposit);
                int leftoverAmount = MaterialUtil.isAir(leftover) ? 0 : leftover.getAmount();
                boolean movedAny = leftoverAmount < requestedAmount;
                if (!MaterialUtil.isAir(leftover)) {
                    player.sendMessage(config.message("backpack-full"));
                    returnItem(player, leftover);
                }
                // Sanitized contents are what get serialized and cached. The lore is written both
                // on the given stack and on matching items in the inventory.
                byte[] serialized = ItemSerializer.serialize(sanitizeContents(contents, type));
                BackpackRecord updated = new BackpackRecord(safeRecord.id(), type.id(), player.getUniqueId(), serialized);
                cacheRecord(updated);
                backpackItem.updateLore(backpackStack, type, usedSlots(contents));
                updateLoreInPlayerInventory(player, updated.id(), type, usedSlots(contents));
                if (movedAny) {
                    playStoreSound(player);
                }
                CompletableFuture<Void> save = storage.save(updated.id(), type.id(), player.getUniqueId(), serialized);
                pendingSaves.put(updated.id(), save);
                // Releases the new id and, when it differs, the original id too. Only this save's
                // own pendingSaves entry is removed.
                save.whenComplete((ignored, saveThrowable) -> {
                    busyBackpacks.remove(updated.id());
                    if (!updated.id().equals(originalId)) {
                        busyBackpacks.remove(originalId);
                    }
                    pendingSaves.remove(updated.id(), save);
                    if (saveThrowable != null) {
                        plugin.getLogger().log(Level.SEVERE, "Could not save backpack deposit " + updated.id(), saveThrowable);
                    }
                });
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not deposit item into backpack " + activeId, ex);
                player.sendMessage(config.message("save-failed"));
                returnItem(player, deposit);
                busyBackpacks.remove(activeId);
                busyBackpacks.remove(originalId);
            }
        }));
    }

    /**
     * Checks run in this order: backpack inside backpack (when the plugin setting blocks it),
     * shulker box, blocked material. The first failing check decides the message, and air always
     * passes.
     */
    private boolean canStore(ItemStack item, BackpackType type, Player player, boolean sendMessage) {
        if (MaterialUtil.isAir(item)) {
            return true;
        }
        if (backpackItem.isBackpack(item) && config.pluginSettings().blockBackpacksInsideBackpacks()) {
            if (sendMessage) player.sendMessage(config.message("blocked-backpack"));
            return false;
        }
        if (type != null && type.preventShulkerBox() && MaterialUtil.isShulkerBox(item)) {
            if (sendMessage) player.sendMessage(config.message("blocked-shulker-in-backpack"));
            return false;
        }
        if (type != null && type.isMaterialBlocked(item.getType())) {
            if (sendMessage) player.sendMessage(config.message("blocked-item"));
            return false;
        }
        return true;
    }

    /**
     * Modifies contents in place and returns the part that did not fit, or null when everything
     * was placed. Example: a slot with 50 stone (max 64) and a deposit of 30: the first pass moves
     * 14, and the second puts the remaining 16 into the first empty slot.
     */
    private ItemStack addToContents(ItemStack[] contents, ItemStack item) {
        if (MaterialUtil.isAir(item)) {
            return null;
        }
        ItemStack remaining = item.clone();
        // First top up matching stacks, then fill empty slots.
        for (int i = 0; i < contents.length && remaining.getAmount() > 0; i++) {
            ItemStack slot = contents[i];
            // isSimilar compares the items without their amounts, so only stacks of the same item
            // are topped up.
            if (MaterialUtil.isAir(slot) || !slot.isSimilar(remaining)) {
                continue;
            }
            // Uses the smaller of the two maximum stack sizes. A slot already at or above it has
            // no space and is skipped.
            int max = Math.min(slot.getMaxStackSize(), remaining.getMaxStackSize());
            int space = max - slot.getAmount();
            if (space <= 0) {
                continue;
            }
            int move = Math.min(space, remaining.getAmount());
            slot.setAmount(slot.getAmount() + move);
            remaining.setAmount(remaining.getAmount() - move);
        }
        for (int i = 0; i < contents.length && remaining.getAmount() > 0; i++) {
            if (!MaterialUtil.isAir(contents[i])) {
                continue;
            }
            // Each empty slot takes at most one full stack, so a remainder larger than the maximum
            // spreads over several slots.
            int move = Math.min(remaining.getMaxStackSize(), remaining.getAmount());
            ItemStack placed = remaining.clone();
            placed.setAmount(move);
            contents[i] = placed;
            remaining.setAmount(remaining.getAmount() - move);
        }
        return remaining.getAmount() <= 0 ? null : remaining;
    }

    /**
     * The second sound is delayed by one tick, so the two sounds play one after the other.
     */
    private void playStoreSound(Player player) {
        // Sounds are looked up by name since they may not exist on every server version.
        playSoundIfPresent(player, "ITEM_BUNDLE_INSERT", 0.85f, 0.75f);
        Bukkit.getScheduler().runTaskLater(plugin, () ->
                playSoundIfPresent(player, "BLOCK_BUBBLE_COLUMN_BUBBLE_POP", 0.65f, 1.25f), 1L);
    }

    /**
     * Sound.valueOf throws IllegalArgumentException when no constant has that name. The pickup
     * sound is then used instead, with volume capped at 0.55, and any error from it is ignored.
     */
    private void playSoundIfPresent(Player player, String soundName, float volume, float pitch) {
        if (player == null || !player.isOnline()) {
            return;
        }
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), volume, pitch);
        } catch (IllegalArgumentException ignored) {
            try {
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, Math.min(0.55f, volume), 1.45f);
            } catch (Exception ignoredAgain) {
            }
        }
    }

    /**
     * Whatever does not fit in the inventory is dropped at the player's location. A player who
     * has gone offline has its inventory saved already, so all of it is dropped there.
     */
    private void returnItem(Player player, ItemStack item) {
        if (MaterialUtil.isAir(item)) {
            return;
        }
        Map<Integer, ItemStack> leftovers = player.isOnline() ? player.getInventory().addItem(item) : Map.of(0, item);
        leftovers.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * True only when the backpack has a session that belongs to this player.
     */
    public boolean isOpenBy(Player player, UUID backpackId) {
        BackpackSession session = activeSessions.get(backpackId);
        return session != null && session.playerId().equals(player.getUniqueId());
    }

    /**
     * Scans every active session, so the cost grows with the number of open backpacks.
     */
    public boolean isAnyBackpackOpenBy(Player player) {
        for (BackpackSession session : activeSessions.values()) {
            if (session.playerId().equals(player.getUniqueId())) return true;
        }
        return false;
    }

    /**
     * Does nothing unless the repair setting is on, and looks only at the main storage slots.
     * Backpacks of a type whose itemStack() is false are split so that each item holds one. Each
     * split-off copy gets a new id, an empty record and a used-slot count of 0. The original
     * item's contents stay with the copy that keeps the old id.
     */
    public void normalizePlayerInventory(Player player) {
        if (!config.pluginSettings().repairDuplicateItems()) {
            return;
        }
        Set<UUID> seen = new HashSet<>();
        List<ItemStack> extras = new ArrayList<>();
        ItemStack[] storageContents = player.getInventory().getStorageContents();
        boolean changed = false;
        for (int slot = 0; slot < storageContents.length; slot++) {
            ItemStack item = storageContents[slot];
            if (!backpackItem.isBackpack(item)) {
                continue;
            }
            String typeId = backpackItem.getBackpackTypeId(item).orElse(null);
            BackpackType type = config.getBackpackType(typeId).orElse(null);
            if (type == null) {
                continue;
            }

            // Split stacked backpacks into single items, each with its own empty record.
            if (!type.itemStack() && item.getAmount() > 1) {
                int amount = item.getAmount();
                item.setAmount(1);
                storageContents[slot] = item;
                for (int i = 1; i < amount; i++) {
                    UUID newId = newBackpackId();
                    ItemStack fork = backpackItem.fork(item, newId);
                    backpackItem.updateLore(fork, type, 0);
                    extras.add(fork);
                    createEmptyRecord(newId, type.id(), player.getUniqueId());
                }
                changed = true;
            }
            // The item that keeps its place still goes through the duplicate-id check after any
            // split.
            UUID id = backpackItem.getBackpackId(item).orElse(null);
            if (id == null) {
                continue;
            }
            // When several items share an id, the first one scanned keeps it. Each later one gets
            // a new id, an empty record and lore showing 0 used slots.
            if (seen.contains(id)) {
                UUID newId = newBackpackId();
                backpackItem.assignNewId(item, newId);
                backpackItem.updateLore(item, type, 0);
                createEmptyRecord(newId, type.id(), player.getUniqueId());
                storageContents[slot] = item;
                changed = true;
            } else {
                seen.add(id);
            }
        }
        // All slot changes go back to the player in a single write, and only when something
        // changed.
        if (changed) {
            player.getInventory().setStorageContents(storageContents);
        }
        for (ItemStack extra : extras) {
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(extra);
            leftovers.values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
    }

    /**
     * Caches the empty record before the async create, so it can be opened at once. The cache
     * entry is dropped if creation fails.
     */
    public void createEmptyRecord(UUID id, String typeId, UUID owner) {
        BackpackRecord empty = BackpackRecord.empty(id, typeId, owner);
        cacheRecord(empty);
        storage.createEmpty(id, typeId, owner).exceptionally(ex -> {
            plugin.getLogger().log(Level.SEVERE, "Could not create empty record " + id, ex);
            removeCached(id);
            return null;
        });
    }

    /**
     * Closes every open backpack while close events are ignored, so the handling in closeInventory
     * discards the edits instead of saving them over the data being imported. It then waits for
     * saves already under way and empties the cache so later opens reload from storage. The
     * finally block re-enables close handling even if a step throws.
     */
    public void prepareForBackupImport() {
        ignoreCloseEvents = true;
        try {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackHolder) {
                    player.closeInventory();
                }
            }
            activeSessions.clear();
            busyBackpacks.clear();
            waitForPendingSaves();
            clearCache();
        } finally {
            ignoreCloseEvents = false;
        }
    }

    /**
     * Saves each viewed backpack synchronously and removes its session before closing the view.
     * The close event that follows therefore finds no session and starts no async save.
     */
    public void closeAndSaveAllSync() {
        Set<UUID> saved = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof BackpackHolder holder) {
                BackpackSession session = activeSessions.remove(holder.backpackId());
                if (session != null) {
                    saveSessionSync(player, session);
                    saved.add(session.backpackId());
                }
                player.closeInventory();
            }
        }

        // Save sessions whose viewer is no longer looking at the backpack.
        for (BackpackSession session : new ArrayList<>(activeSessions.values())) {
            if (saved.add(session.backpackId())) {
                saveSessionSync(null, session);
            }
        }
        // Blocks until the async saves started earlier finish, then resets all shared state.
        waitForPendingSaves();
        pendingSaves.clear();
        activeSessions.clear();
        busyBackpacks.clear();
        clearCache();
    }

    /**
     * join blocks the calling thread. A failed save is logged and the wait moves on to the next
     * one. The values are copied first because completion callbacks remove entries while the loop
     * runs.
     */
    private void waitForPendingSaves() {
        for (CompletableFuture<Void> future : new ArrayList<>(pendingSaves.values())) {
            try {
                future.join();
            } catch (Exception ex) {
                plugin.getLogger().log(Level.SEVERE, "A pending backpack save failed", ex);
            }
        }
        pendingSaves.clear();
    }

    /**
     * With no player, the session's opener is the owner. The cache is updated only after saveSync
     * returns, and any failure is logged instead of being thrown.
     */
    private void saveSessionSync(Player player, BackpackSession session) {
        try {
            BackpackType type = config.getBackpackType(session.typeId()).orElse(null);
            byte[] contents = ItemSerializer.serialize(sanitizeContents(session.inventory().getContents(), type));
            UUID owner = player != null ? player.getUniqueId() : session.playerId();
            storage.saveSync(session.backpackId(), session.typeId(), owner, contents);
            cacheRecord(new BackpackRecord(session.backpackId(), session.typeId(), owner, contents));
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not sync save backpack " + session.backpackId(), ex);
        }
    }

    /**
     * Draws again while the id is cached or locked. Storage itself is not consulted.
     */
    private UUID newBackpackId() {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (cachedRecord(id) != null || busyBackpacks.contains(id));
        return id;
    }

    /**
     * Counts non-air slots, and a null array counts as 0. This is the number written into the
     * lore.
     */
    private int usedSlots(ItemStack[] contents) {
        int used = 0;
        if (contents == null) {
            return 0;
        }
        for (ItemStack item : contents) {
            if (!MaterialUtil.isAir(item)) {
                used++;
            }
        }
        return used;
    }

    /**
     * Every copy in the main storage slots and the off hand whose id matches gets the new lore.
     * setItem and setItemInOffHand write the changed item back.
     */
    private void updateLoreInPlayerInventory(Player player, UUID id, BackpackType type, int usedSlots) {
        for (int slot = 0; slot < player.getInventory().getStorageContents().length; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (backpackItem.getBackpackId(item).filter(id::equals).isPresent()) {
                backpackItem.updateLore(item, type, usedSlots);
                player.getInventory().setItem(slot, item);
            }
        }
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (backpackItem.getBackpackId(offhand).filter(id::equals).isPresent()) {
            backpackItem.updateLore(offhand, type, usedSlots);
            player.getInventory().setItemInOffHand(offhand);
        }
    }

    /**
     * A cache size of zero or less turns caching off. Example with size 2: put A, put B, get A
     * gives the order B, A. Putting C then makes three entries, so B, now first, is evicted.
     */
    private void cacheRecord(BackpackRecord record) {
        if (record == null || config.pluginSettings().cacheSize() <= 0) {
            return;
        }
        synchronized (cacheLock) {
            recordCache.put(record.id(), record);
            int max = config.pluginSettings().cacheSize();
            // Evict least recently used entries until the cache fits.
            while (recordCache.size() > max) {
                UUID eldest = recordCache.keySet().iterator().next();
                recordCache.remove(eldest);
            }
        }
    }

    /**
     * The lock is needed even for get, because in access order the lookup moves the entry to the
     * end.
     */
    private BackpackRecord cachedRecord(UUID id) {
        synchronized (cacheLock) {
            return recordCache.get(id);
        }
    }

    private void removeCached(UUID id) {
        synchronized (cacheLock) {
            recordCache.remove(id);
        }
    }

    private void clearCache() {
        synchronized (cacheLock) {
            recordCache.clear();
        }
    }
}
