/*
 * Runs a one-shot UMS lookup for one module info type. The constructor creates the client with
 * this object as its connection listener. execute connects, onConnected subscribes to the type,
 * and the first module info or module-disabled notice is forwarded to the caller's listener before
 * the client disconnects.
 */
package tv.velbedex.velbedex.ums;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoListener;
import tv.velbedex.ums.ModuleInfoType;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.api.ContentDescriptor;

public class UmsModuleQuery<T extends InboundUmsMessage.ModuleInfo> implements ModuleInfoListener<T>, UmsClient.UmsClientListener {
    private static final Logger logger = LoggerFactory.getLogger(UmsModuleQuery.class);

    private final UmsClient ums;
    private final ModuleInfoListener<T> listener;

    private final ModuleInfoType<T> type;

    public UmsModuleQuery(Context context, ContentDescriptor contentDescriptor, ModuleInfoType<T> type, ModuleInfoListener<T> listener)  {
        this.type = type;
        this.listener = listener;
        ums = new UmsClientFactory().create(context, contentDescriptor, this);
    }

    /**
     * Call before execute, so the password is set on the client before it connects.
     */
    public void setPassword(String password) {
        ums.setPassword(password);
    }

    public void execute() {
        ums.connect();
    }

    /*********** UmsClientListener ***********/
    @Override
    public void onConnected(boolean reconnected) {
        // Runs on reconnects too, since the flag is ignored.
        ums.subscribe(type, this);
    }

    /**
     * Disconnects, connection errors and rejects are not forwarded to the caller's listener.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionError() {

    }

    @Override
    public void onReject(InboundUmsMessage.Reject reject) {

    }
    /*****************************************/


    /*********** ModuleInfoListener ***********/
    @Override
    public void onModuleInfo(T moduleInfo) {
        listener.onModuleInfo(moduleInfo);
        ums.disconnect();
    }

    @Override
    public void onModuleDisabled() {
        listener.onModuleDisabled();
        ums.disconnect();
    }
    /******************************************/
}
