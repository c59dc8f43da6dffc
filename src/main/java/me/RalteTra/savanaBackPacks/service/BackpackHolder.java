package me.RalteTra.savanaBackPacks.service;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Holder de los inventarios abiertos como sesión de backpack; guarda el ID del backpack, su tipo
 * y el inventario asignado con setInventory.
 */
public final class BackpackHolder implements InventoryHolder {

    private final UUID backpackId;
    private final String typeId;
    /**
     * Set only through setInventory; until that call, getInventory returns null despite the
     * NotNull annotation.
     */
    private Inventory inventory;

    public BackpackHolder(UUID backpackId, String typeId) {
        this.backpackId = backpackId;
        this.typeId = typeId;
    }

    public UUID backpackId() {
        return backpackId;
    }

    public String typeId() {
        return typeId;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
