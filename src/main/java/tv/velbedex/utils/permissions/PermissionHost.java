/*
 * Activity-side store keeping the PermissionHandlerData between a permission request and its
 * result.
 */
package tv.velbedex.utils.permissions;

public interface PermissionHost
{
	void onSavePermissionHandlerData(PermissionHandlerData handlerData);

	PermissionHandlerData onLoadPermissionHandlerData();
}
