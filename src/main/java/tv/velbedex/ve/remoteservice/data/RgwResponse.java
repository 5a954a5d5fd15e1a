package tv.velbedex.ve.remoteservice.data;

/**
 * Base of every JSON gateway reply: the success flag and, on failure, error{code,message}. The
 * fields and ErrorObject come from the broadcaster client's reply type, which has the same shape.
 */
public class RgwResponse extends velbedex.bc.rgw.RgwResponse {
}
