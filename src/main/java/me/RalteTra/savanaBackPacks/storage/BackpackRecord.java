package me.RalteTra.savanaBackPacks.storage;

import java.util.UUID;

/**
 * Un backpack guardado: el ID (UUID), su tipo, quién fue su último dueño y sus contenidos
 * serializados a bytes. Un record con contents vacío significa "todavía no hay nada guardado".
 */
public record BackpackRecord(UUID id, String typeId, UUID lastOwner, byte[] contents) {

    /**
     * Zero-length contents, the same form storage uses for null or NULL contents.
     */
    public static BackpackRecord empty(UUID id, String typeId, UUID lastOwner) {
        return new BackpackRecord(id, typeId, lastOwner, new byte[0]);
    }
}
