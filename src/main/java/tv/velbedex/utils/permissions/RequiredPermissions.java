/*
 * Runtime-retained annotation listing the permissions a target class needs, read reflectively by
 * PermissionUtils.
 */
package tv.velbedex.utils.permissions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredPermissions
{
	String[] value();
}
