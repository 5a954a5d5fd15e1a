package tv.velbedex.velbedex.broadcast;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import tv.velbedex.velbedex.configurations.BroadcasterConfig;

/**
 * A {@code Binding<SendLocationController>} implementation which satisfies
 * Dagger's infrastructure requirements including: 
 * <ul>
 * <li>Injecting the annotated fields.
 * </ul>
 */
public final class SendLocationController$$InjectAdapter
        extends Binding<SendLocationController> 
        implements MembersInjector<SendLocationController> {
    /**
     * Fills broadcasterConfig when DI.inject runs in the SendLocationController constructor.
     */
    private Binding<BroadcasterConfig> broadcasterConfig;
    
    public SendLocationController$$InjectAdapter() {
        // With no provide key this binding only injects members, and false marks it as not a
        // singleton.
        super(null, "members/tv.velbedex.velbedex.broadcast.SendLocationController", false, SendLocationController.class);
    }
    
    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key must be the fully qualified name under which BroadcasterConfig is bound.
        broadcasterConfig = (Binding<BroadcasterConfig>)linker.requestBinding("tv.velbedex.velbedex.configurations.BroadcasterConfig", SendLocationController.class);
    }

    /**
     * Returns the binding's dependencies.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Needed for member injection, not for construction.
        injectMembersBindings.add(broadcasterConfig);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying its dependencies.
     */
    @Override
    public void injectMembers(SendLocationController object) {
        object.broadcasterConfig = broadcasterConfig.get();
    }

}
