package tv.velbedex.ve.remoteservice.data;

/**
 * Reply of sendSocialStreamMessage; only the inherited success flag and error are sent.
 */
public class SendSuccess extends RgwResponse {
}
