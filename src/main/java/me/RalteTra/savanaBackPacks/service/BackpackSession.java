package me.RalteTra.savanaBackPacks.service;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

/** Sesión abierta de backpack: el ID del backpack, su tipo, quién lo abrió y su inventario. */
public record BackpackSession(UUID backpackId, String typeId, UUID playerId, Inventory inventory) {
}
