/*
 * Reads a module-info update object keyed by module name. Each name that ModuleInfoType recognises
 * is either added to the unloaded set, when its value marks it disabled, or deserialized as that
 * module's info class into the loaded map. Names ModuleInfoType does not recognise are dropped
 * without logging.
 */
package tv.velbedex.ums.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.UnmodifiableMap;
import quince.UnmodifiableSet;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoType;

class ModuleInfoUpdateDeserializer implements JsonDeserializer<InboundUmsMessage.ModuleInfoUpdate> {

    private static final Logger logger = LoggerFactory.getLogger(ModuleInfoUpdateDeserializer.class);

    @Override
    public InboundUmsMessage.ModuleInfoUpdate deserialize(final JsonElement json,
                                                          final Type type,
                                                          final JsonDeserializationContext context)
            throws JsonParseException {

        // Reading into a map of raw elements leaves each value untouched, so it can be checked
        // before its class is chosen.
        final Map<String, JsonElement> moduleInfoUpdate =
                context.deserialize(json, new TypeToken<Map<String, JsonElement>>() {}.getType());

        final UnmodifiableSet.Builder<ModuleInfoType<?>> unloadedModules = new UnmodifiableSet.Builder<>();
        final UnmodifiableMap.Builder<ModuleInfoType<?>, InboundUmsMessage.ModuleInfo> loadedModules =
                UnmodifiableMap.builder();

        for (final Map.Entry<String, JsonElement> v : moduleInfoUpdate.entrySet()) {
            final String name = v.getKey();
            final JsonElement infoJsonElement = v.getValue();

            // For example, with two known names a and b, a: false puts a's type in the unloaded
            // set, while b holding an object puts b's type and its parsed info in the loaded map.
            final Optional<? extends ModuleInfoType<?>> status = ModuleInfoType.forName(name);
            if (status.isPresent()) {
                // A value of true gets no special handling and is deserialized with the module's
                // class like any other value.
                if (isModuleDisabled(infoJsonElement)) {
                    unloadedModules.add(status.get());
                } else {
                    final InboundUmsMessage.ModuleInfo moduleInfo =
                            context.deserialize(infoJsonElement, status.get().clazz);
                    loadedModules.put(status.get(), moduleInfo);
                }
            }
        }

        return new InboundUmsMessage.ModuleInfoUpdate(unloadedModules.build(),
                loadedModules.build());
    }


    // A module counts as disabled when its info is the boolean value false.
    private boolean isModuleDisabled(final JsonElement infoJsonElement) {
        // Anything that is not a primitive, such as an object, an array or JSON null, is treated
        // as enabled.
        boolean moduleDisabled = false;
        if (infoJsonElement instanceof JsonPrimitive) {
            final JsonPrimitive value = infoJsonElement.getAsJsonPrimitive();
            moduleDisabled = value.isBoolean() && !value.getAsBoolean();
        }
        return moduleDisabled;
    }
}
