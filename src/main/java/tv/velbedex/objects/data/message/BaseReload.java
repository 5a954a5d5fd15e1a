package tv.velbedex.objects.data.message;

/**
 * Simple marker class, which doesn't hold any data within. It acts as a message which notifies the
 * client to reload data.
 */
public class BaseReload {}
