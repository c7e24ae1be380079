/*
 * Splits an incoming byte stream into netstrings of the form length, colon, data, comma, and emits
 * each data part as a String in the configured charset. Each call decodes at most one frame and
 * rewinds the reader to its mark when the frame is still incomplete.
 */
package io.github.fenvanex.netty.codec.netstring;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.TooLongFrameException;

import java.nio.charset.Charset;
import java.util.List;

public class ByteToNetstringDecoder extends ByteToMessageDecoder {
    private final int maxLength;
    private final Charset charset;

    public ByteToNetstringDecoder(int maxLength, Charset charset) {
        this.maxLength = maxLength;
        this.charset = charset;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The mark lets an incomplete frame be rewound after the length digits have already been
        // consumed.
        in.markReaderIndex();

        int readableBytes = in.readableBytes();

        if (readableBytes < 3) {
            // netstrings have a minimum possible size of 3 bytes
            return;
        }

        // Gives the count of length digits, for example 1 for "5:hello,".
        int sizeLength = in.bytesBefore((byte) ':');
        if (sizeLength < 0) {
            // We haven't seen a colon yet
            if (readableBytes > maxLength) {
                throw new TooLongFrameException("Frame too big " + readableBytes + " > " + maxLength);
            }
            return;
        }

        // The digits are consumed here, so the reader now sits on the colon.
        int dataLength = readLength(in, sizeLength);

        if (dataLength > maxLength) {
            // ensure that we only allocate what we actually support in maxLength
            throw new TooLongFrameException("Frame too big " + dataLength + " > " + maxLength);
        }

        // For "5:hello," the buffer holds 7 bytes after the digit, which meets 5 + 2.
        if (in.readableBytes() < dataLength + 2) {
            // not enough data for the entire netstring (remember: +2 for ':' and ',')
            in.resetReaderIndex();
            return;
        }

        in.skipBytes(1); // skip the ':'

        String value = in.readCharSequence(dataLength, charset).toString();

        if (in.readByte() != ',') {
            throw new CorruptedFrameException("Expected ',' after " + dataLength + " bytes of data");
        }

        out.add(value);
    }

    /**
     * Consumes exactly length bytes and parses them as a decimal integer.
     */
    private int readLength(ByteBuf buffer, int length) {
        byte[] data = new byte[length];
        buffer.readBytes(data);
        return Integer.parseInt(new String(data, charset));
    }
}
