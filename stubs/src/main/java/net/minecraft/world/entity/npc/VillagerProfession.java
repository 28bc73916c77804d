// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.npc.VillagerProfession: the villager professions by name.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VillagerProfession {
    private static final List<VillagerProfession> ALL = new ArrayList<>();

    public static final VillagerProfession f_35585_ = register("none");
    public static final VillagerProfession f_35586_ = register("armorer");
    public static final VillagerProfession f_35587_ = register("butcher");
    public static final VillagerProfession f_35588_ = register("cartographer");
    public static final VillagerProfession f_35589_ = register("cleric");
    public static final VillagerProfession f_35590_ = register("farmer");
    public static final VillagerProfession f_35591_ = register("fisherman");
    public static final VillagerProfession f_35592_ = register("fletcher");
    public static final VillagerProfession f_35593_ = register("leatherworker");
    public static final VillagerProfession f_35594_ = register("librarian");
    public static final VillagerProfession f_35595_ = register("mason");
    public static final VillagerProfession f_35596_ = register("nitwit");
    public static final VillagerProfession f_35597_ = register("shepherd");
    public static final VillagerProfession f_35598_ = register("toolsmith");
    public static final VillagerProfession f_35599_ = register("weaponsmith");

    /**
     * Only the name is kept; vanilla's profession record also holds job-site tests, requested
     * items, secondary blocks and a work sound.
     */
    private final String name;

    private VillagerProfession(String name) {
        this.name = name;
    }

    private static VillagerProfession register(String name) {
        VillagerProfession profession = new VillagerProfession(name);
        ALL.add(profession);
        return profession;
    }

    /** Every profession, in registration order (what the trade setup walks). */
    public static List<VillagerProfession> values() {
        // Vanilla has no such list and reads professions from its registry.
        return Collections.unmodifiableList(ALL);
    }

    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
