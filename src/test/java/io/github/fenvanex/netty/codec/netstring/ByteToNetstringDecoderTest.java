/*
 * Checks through an EmbeddedChannel that the netstring decoder, capped at 10, emits complete
 * frames as strings, holds partial ones and rejects long or non-numeric lengths.
 */
package io.github.fenvanex.netty.codec.netstring;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.TooLongFrameException;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class ByteToNetstringDecoderTest {
    @Test
    public void decodesFramesWrittenTogetherAndSplit() {
        // Three whole frames and the start of a fourth share one buffer; the 0:, frame must yield
        // an empty string.
        EmbeddedChannel channel = write("5:hello,0:,10:abcdefghij,5:he");
        assertEquals("hello", channel.readInbound());
        assertEquals("", channel.readInbound());
        assertEquals("abcdefghij", channel.readInbound());
        // The partial 5:he stays buffered and nothing is emitted until llo, arrives.
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.copiedBuffer("llo,", StandardCharsets.UTF_8));
        assertEquals("hello", channel.readInbound());
    }

    @Test
    public void rejectsLongOrMalformedLengths() {
        assertThrows(TooLongFrameException.class, () -> write("11:abc"));
        // Eleven digits with no colon must fail at once, without waiting for more input.
        assertThrows(TooLongFrameException.class, () -> write("12345678901"));
        // A non-numeric length surfaces as a DecoderException wrapping a NumberFormatException.
        DecoderException e = assertThrows(DecoderException.class, () -> write("ab:hello,"));
        assertTrue(e.getCause() instanceof NumberFormatException);
    }

    private static EmbeddedChannel write(String input) {
        EmbeddedChannel channel = new EmbeddedChannel(new ByteToNetstringDecoder(10, StandardCharsets.UTF_8));
        channel.writeInbound(Unpooled.copiedBuffer(input, StandardCharsets.UTF_8));
        return channel;
    }
}
