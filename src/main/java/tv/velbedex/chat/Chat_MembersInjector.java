/*
 * Fills Chat's injectable members: the ListView supertype injector runs first, then the executor
 * field is set from its provider. Instances are built through the static create method.
 */
package tv.velbedex.chat;

import android.widget.ListView;

import dagger.MembersInjector;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class Chat_MembersInjector implements MembersInjector<Chat> {
  private final MembersInjector<ListView> supertypeInjector;
  private final Provider<ExecutorService> executorProvider;

  public Chat_MembersInjector(MembersInjector<ListView> supertypeInjector,
      Provider<ExecutorService> executorProvider) {  
    // These asserts run only when assertions are enabled; otherwise null providers pass until
    // injectMembers uses them.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
  }

  @Override
  public final void injectMembers(Chat instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Takes whatever the provider returns at this call, so each injected Chat gets the provider's
    // current ExecutorService.
    instance.executor = executorProvider.get();
  }

  public static MembersInjector<Chat> create(MembersInjector<ListView> supertypeInjector, 
      Provider<ExecutorService> executorProvider) {  
      return new Chat_MembersInjector(supertypeInjector, executorProvider);
  }
}
