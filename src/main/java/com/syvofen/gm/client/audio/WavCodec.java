package com.syvofen.gm.client.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes mono float samples as a 16-bit PCM RIFF WAV, the only form
 * libGDX's WAV loader reads.
 */
final class WavCodec {

    private static final int HEADER_BYTES = 44;

    private WavCodec() {}

    /** {@code pcm} samples in [-1, 1] (values outside are clipped) to a complete WAV file. */
    static byte[] encode(float[] pcm, int sampleRate) {
        int dataBytes = pcm.length * 2;
        ByteBuffer buf = ByteBuffer.allocate(HEADER_BYTES + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(HEADER_BYTES - 8 + dataBytes);
        buf.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // fmt chunk: 16 bytes, PCM (1), one channel, rate, byte rate, block align 2, 16 bits.
        buf.putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        buf.put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataBytes);
        for (float s : pcm) {
            buf.putShort((short) Math.round(Math.max(-1f, Math.min(1f, s)) * Short.MAX_VALUE));
        }
        return buf.array();
    }
}
