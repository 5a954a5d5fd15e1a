/*
 * Acts as a fixed, enum-like set of typed keys, one per module info class, each pairing a wire
 * name with the class that module is read into. Each constant adds itself to the static values
 * list as it is constructed, and forName searches that list case-insensitively to map a received
 * name to its type.
 */
package tv.velbedex.ums;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import quince.Optional;

public final class ModuleInfoType<T extends InboundUmsMessage.ModuleInfo> {
    /**
     * Must stay declared before the constants: static fields initialize in order and each
     * constructor adds to this list, so it would otherwise still be null.
     */
    private static final List<ModuleInfoType<?>> values = new ArrayList<ModuleInfoType<?>>();
    public static final ModuleInfoType<InboundUmsMessage.CdnConfigModule> cdnConfig = new ModuleInfoType<InboundUmsMessage.CdnConfigModule>("cdnConfig", InboundUmsMessage.CdnConfigModule.class);
    public static final ModuleInfoType<InboundUmsMessage.StreamModule> stream = new ModuleInfoType<InboundUmsMessage.StreamModule>("stream", InboundUmsMessage.StreamModule.class);
    public static final ModuleInfoType<InboundUmsMessage.AllViewersModule> allViewers = new ModuleInfoType<InboundUmsMessage.AllViewersModule>("allViewers", InboundUmsMessage.AllViewersModule.class);
    public static final ModuleInfoType<InboundUmsMessage.ViewersModule> viewers = new ModuleInfoType<InboundUmsMessage.ViewersModule>("viewers", InboundUmsMessage.ViewersModule.class);
    public static final ModuleInfoType<InboundUmsMessage.LogoModule> logo = new ModuleInfoType<InboundUmsMessage.LogoModule>("logo", InboundUmsMessage.LogoModule.class);
    public static final ModuleInfoType<InboundUmsMessage.MetaModule> meta = new ModuleInfoType<InboundUmsMessage.MetaModule>("meta", InboundUmsMessage.MetaModule.class);
    public static final ModuleInfoType<InboundUmsMessage.AgeLockModule> ageLock = new ModuleInfoType<InboundUmsMessage.AgeLockModule>("ageLock", InboundUmsMessage.AgeLockModule.class);
    public static final ModuleInfoType<InboundUmsMessage.ChatModule> chat = new ModuleInfoType<InboundUmsMessage.ChatModule>("chat", InboundUmsMessage.ChatModule.class);
    /**
     * The wire name differs from the field name, so forName("broadcastStartTime") finds nothing
     * while forName("WENTONLINEINUNIXTS") matches.
     */
    public static final ModuleInfoType<InboundUmsMessage.BroadcastStartTimeModule> broadcastStartTime = new ModuleInfoType<InboundUmsMessage.BroadcastStartTimeModule>("wentOnlineInUnixTs", InboundUmsMessage.BroadcastStartTimeModule.class);
    private final String name;
    public final Class<T> clazz;

    /**
     * Linear scan in declaration order that returns the first match; a null name matches nothing,
     * because equalsIgnoreCase returns false for null.
     */
    public static Optional<? extends ModuleInfoType<?>> forName(String moduleInfoTypeName) {
        for (ModuleInfoType<?> moduleInfoType : values) {
            if (moduleInfoType.name.equalsIgnoreCase(moduleInfoTypeName)) {
                return Optional.of(moduleInfoType);
            }
        }

        return Optional.absent();
    }

    /**
     * Private, so the list holds exactly the nine constants declared above.
     */
    private ModuleInfoType(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
        values.add(this);
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        ModuleInfoType<?> that = (ModuleInfoType<?>) obj;

        // Compares both class and name, consistent with hashCode below.
        return clazz.equals(that.clazz) && name.equals(that.name);
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode();

        result = 31 * result + clazz.hashCode();

        return result;
    }

    @Override
    public final String toString() {
        // For example, stream prints as ModuleInfoType.stream and broadcastStartTime as
        // ModuleInfoType.wentOnlineInUnixTs.
        return "ModuleInfoType." + name;
    }
}
