/*
 * Tests JsonUmsMessageFormat.decode, which turns JSON with a cmd name and an args array into an
 * Either. The Either holds an InboundUmsMessage on success or an Exception on failure. moduleInfo
 * becomes a ModuleInfoUpdate with per-module data and a set of disabled modules, and reject with
 * passwordLock becomes PasswordLock. A missing required field or cut-off text gives the failure
 * side.
 */
package tv.velbedex.ums.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quince.Either;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoType;

public class JsonUmsMessageFormatTest {

    private final JsonUmsMessageFormat format = new JsonUmsMessageFormat();

    @Test
    public void moduleInfoGivesTheStreamUrlAndDisabledModules() {
        // chat is given as false rather than as an object, and it decodes as a disabled module.
        // The stream module carries only the hls/rfc format, with one DIRECT access entry.
        final Either<Exception, InboundUmsMessage> result = format.decode("{\"cmd\":\"moduleInfo\",\"args\":[{"
                + "\"stream\":{\"contentAvailable\":true,\"sourceMedia\":1,\"version\":1,\"streamFormats\":{\"hls/rfc\":"
                + "{\"contentAccess\":{\"accessMode\":\"DIRECT\",\"accessList\":[{\"data\":{\"provider\":\"local\","
                + "\"url\":\"http://127.0.0.1:8080/x/playlist.m3u8\"}}]}}}},\"chat\":false}]}");

        // The Either's text is the assertion message, so a failed decode shows its exception.
        assertTrue(String.valueOf(result), result.isSuccess());
        final InboundUmsMessage.ModuleInfoUpdate update = (InboundUmsMessage.ModuleInfoUpdate) result.getSuccess();
        assertTrue(update.disabled.contains(ModuleInfoType.chat));
        // The stream module's outline is reached through a cast, keyed by ModuleInfoType.stream.
        final InboundUmsMessage.StreamFormatHolder formats =
                ((InboundUmsMessage.StreamModule) update.moduleInfo.get(ModuleInfoType.stream)).streamOutline.streamFormats;
        // Formats missing from the JSON become absent instead of null.
        assertFalse(formats.hlsImproved.isPresent());
        // The DIRECT access mode makes the entry a StreamAccessDirect, whose url comes from the
        // entry's data object.
        final InboundUmsMessage.StreamAccessDirect access =
                (InboundUmsMessage.StreamAccessDirect) formats.hlsRfc.get().contentAccess.accessList.get(0);
        assertEquals("http://127.0.0.1:8080/x/playlist.m3u8", access.url);
    }

    @Test
    public void passwordRejectIsDecoded() {
        final Either<Exception, InboundUmsMessage> result =
                format.decode("{\"cmd\":\"reject\",\"args\":[{\"passwordLock\":{\"generatedPassword\":false}}]}");

        // A passwordLock with generatedPassword false must equal PasswordLock(false).
        assertEquals(new InboundUmsMessage.PasswordLock(false), result.getSuccess());
    }

    @Test
    public void missingRequiredFieldIsAnError() {
        // generatedPassword is left out, and decoding reports a failure rather than defaulting it.
        final Either<Exception, InboundUmsMessage> result =
                format.decode("{\"cmd\":\"reject\",\"args\":[{\"passwordLock\":{}}]}");

        assertFalse(result.isSuccess());
    }

    @Test
    public void truncatedTextIsAnError() {
        // The text ends inside the args object, and the parse error lands on the failure side of
        // the Either instead of being thrown.
        final Either<Exception, InboundUmsMessage> result = format.decode("{\"cmd\":\"reject\",\"args\":[{");

        assertFalse(result.isSuccess());
    }
}
