// Stand-in for Minecraft's SignBlockEntity: the text on both sides of a sign.
package net.minecraft.world.level.block.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private final Map<SignTextSlot, SignText> texts = new EnumMap<>(SignTextSlot.class);

    public SignBlockEntity(BlockPos pos) { super(pos); }

    public SignText getText(SignTextSlot slot) { return texts.getOrDefault(slot, new SignText(List.of())); }
    public void setText(SignTextSlot slot, SignText text) { texts.put(slot, text); }
}
