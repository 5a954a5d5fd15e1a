/*
 * Receives typed module info of type T, or notice that the module is disabled.
 */
package tv.velbedex.ums;

public interface ModuleInfoListener<T extends InboundUmsMessage.ModuleInfo> {
    public void onModuleInfo(T moduleInfo);

    public void onModuleDisabled();
}
