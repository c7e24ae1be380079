/*
 * Reads standard input in chunks of up to 4096 bytes, feeds each one to a netstring decoder capped
 * at 1024 and prints frames as they complete.
 */
package io.github.fenvanex.netty.codec.netstring;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class NetstringExample {
    public static void main(String[] args) throws IOException {
        EmbeddedChannel channel = new EmbeddedChannel(new ByteToNetstringDecoder(1024, StandardCharsets.UTF_8));
        byte[] chunk = new byte[4096];
        int read;
        while ((read = System.in.read(chunk)) != -1) {
            channel.writeInbound(Unpooled.copiedBuffer(chunk, 0, read));
            // Drains every frame this chunk completed; a partial frame waits for the next read.
            for (Object value; (value = channel.readInbound()) != null; ) {
                System.out.println(value);
            }
        }
    }
}
