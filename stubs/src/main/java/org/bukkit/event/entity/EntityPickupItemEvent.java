// Stand-in for the Bukkit API (not the real artifact), written from the plug-in's calls: see README.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Item item;

    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }
}
