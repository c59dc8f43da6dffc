package me.RalteTra.savanaBackPacks.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Qué debe soportar todo storage de backpacks. Los métodos de escritura retornan futuros que se
 * completan cuando el backend terminó de escribir: FileBackpackStorage tras el flush debounced,
 * MySqlBackpackStorage tras ejecutar la query.
 */
public interface BackpackStorage extends AutoCloseable {
    /**
     * MySqlBackpackStorage creates its pool here, so its other methods need init to have run
     * first.
     */
    void init() throws Exception;

    /**
     * Completes with null when no record exists for the ID, in both implementations.
     */
    CompletableFuture<BackpackRecord> load(UUID backpackId);

    /**
     * Both implementations leave an existing record untouched.
     */
    CompletableFuture<Void> createEmpty(UUID backpackId, String typeId, UUID lastOwner);

    CompletableFuture<Void> save(UUID backpackId, String typeId, UUID lastOwner, byte[] contents);

    /** Snapshot de cada backpack, keyed por ID. */
    CompletableFuture<Map<UUID, BackpackRecord>> exportAll();

    /** Reemplaza todo el contenido guardado por los records dados. */
    CompletableFuture<Void> importAll(Map<UUID, BackpackRecord> records);

    /** Guardado SÍNCRONO: retorna recién cuando el backend escribió el record. */
    void saveSync(UUID backpackId, String typeId, UUID lastOwner, byte[] contents) throws Exception;

    @Override
    void close();
}
