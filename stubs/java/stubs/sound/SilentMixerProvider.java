/*
 * Stand-in for a sound card, for machines that have none (CI, servers, an Xvfb display). Without
 * any mixer, MicroEmulator's Manager.createPlayer throws IllegalArgumentException, which no
 * phone does. This mixer hands out clips that take any audio and play silence. Java Sound finds
 * it through META-INF/services; the tests and the README start command put it on the class path.
 */
package stubs.sound;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * Any info, even one this provider never listed, gets a silent mixer here; MixerProvider's
     * contract throws IllegalArgumentException for an info it does not supply.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) silent(Mixer.class);
    }

    /** A mixer or clip whose methods do nothing, with the answers Java Sound asks of a mixer. */
    private static Object silent(Class<?> type) {
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                Class<?> result = method.getReturnType();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("getLine")) {
                    return silent(Clip.class);
                } else if (name.equals("isLineSupported")) {
                    return ((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class);
                } else if (name.equals("getSourceLineInfo")) {
                    return new Line.Info[] {new Line.Info(Clip.class)};
                } else if (name.equals("equals")) {
                    return self == args[0];
                } else if (name.equals("hashCode")) {
                    return System.identityHashCode(self);
                } else if (name.equals("toString")) {
                    return "silent " + type.getSimpleName();
                } else if (result.isArray()) {
                    return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
                } else if (result == boolean.class) {
                    return Boolean.FALSE;
                } else if (result == int.class) {
                    return 0;
                } else if (result == long.class) {
                    return 0L;
                } else if (result == float.class) {
                    return 0f;
                }
                return null;
            }
        };
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
