// Stand-in of a sound device, for tests only: these machines have no sound card.
package com.syvofen.gm.client.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * A sound card for tests on machines without one: the mixer "capture", whose lines accept
 * 16-bit little-endian PCM and keep the loudest sample written. Registered in META-INF/services.
 */
public class CapturingMixerProvider extends MixerProvider {

    public static final String NAME = "capture";
    private static final Mixer.Info INFO = new Mixer.Info(NAME, "test", "keeps the loudest sample written", "1") { };
    /** Loudest sample written to any capture line since the last reset. */
    public static volatile int peak;

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("not the capture mixer");
        return (Mixer) proxy(Mixer.class);
    }

    /** Answers getLine with a SourceDataLine, write by scanning the bytes, everything else with a zero value. */
    private static Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(CapturingMixerProvider.class.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "isLineSupported": return true;
                case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
                case "getLine": return proxy(SourceDataLine.class);
                case "write":
                    byte[] b = (byte[]) args[0];
                    for (int i = (int) args[1]; i + 1 < (int) args[1] + (int) args[2]; i += 2) {
                        peak = Math.max(peak, Math.abs((short) ((b[i + 1] << 8) | (b[i] & 0xff))));
                    }
                    return args[2];
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return NAME;
                default:
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == long.class) return 0L;
                    if (r == float.class) return 0f;
                    if (r == int.class) return 0;
                    return r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
            }
        });
    }
}
