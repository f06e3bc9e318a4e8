// Stand-in for Minecraft's AdvancementProgress: done or not (criteria are not modelled).
package net.minecraft.advancements;

public class AdvancementProgress {
    private boolean done;

    public boolean isDone() { return done; }
    public void grant() { done = true; }
}
