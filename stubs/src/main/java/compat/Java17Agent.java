/*
 * Stand-in for the Java 8 runtime that Corda 3.3 was built for: a Java agent that lets Corda 3.3,
 * Quasar 0.7.9 and their libraries run on Java 17. Give it with -javaagent before Quasar's agent
 * (JDK_JAVA_OPTIONS reaches the webserver JVMs that the driver starts too). It
 *  - opens every package of every boot-layer module to all unnamed modules (Kryo, Corda's
 *    serialisation and sun.security.* references need deep reflection);
 *  - empties the JDK's reflection field filter, so Corda's H2 fix can read Field.modifiers;
 *  - lets Quasar's shaded ASM 5 read class files newer than Java 8, so it can instrument fibers;
 *  - answers "" for RuntimeMXBean.getBootClassPath(), which throws on Java 9+ and is logged at start.
 */
package compat;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Java17Agent {

    private static final String QUASAR_CLASS_READER = "co/paralleluniverse/asm/ClassReader";

    public static void premain(String args, Instrumentation inst) throws Exception {
        openAllModules(inst);
        Object unsafe = unsafe();
        clearFieldFilter(unsafe);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                return QUASAR_CLASS_READER.equals(className) ? acceptNewerClassFiles(bytes) : null;
            }
        });
        answerEmptyBootClassPath(unsafe);
    }

    private static void openAllModules(Instrumentation inst) throws Exception {
        Module self = Java17Agent.class.getModule();
        inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(self)),
                Set.of(), Map.of());
        Method open = Module.class.getDeclaredMethod("implAddOpensToAllUnnamed", String.class);
        open.setAccessible(true);
        for (Module module : ModuleLayer.boot().modules()) {
            for (String pkg : module.getPackages()) {
                open.invoke(module, pkg);
            }
        }
    }

    private static Object unsafe() throws Exception {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return field.get(null);
    }

    private static void putStatic(Object unsafe, Field field, Object value) throws Exception {
        Class<?> type = unsafe.getClass();
        Object base = type.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        long offset = (Long) type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
        type.getMethod("putObjectVolatile", Object.class, long.class, Object.class).invoke(unsafe, base, offset, value);
    }

    private static void clearFieldFilter(Object unsafe) throws Exception {
        Class<?> reflection = Class.forName("jdk.internal.reflect.Reflection");
        Method declaredFields = Class.class.getDeclaredMethod("getDeclaredFields0", boolean.class);
        declaredFields.setAccessible(true);
        for (Field field : (Field[]) declaredFields.invoke(reflection, false)) {
            if (field.getName().equals("fieldFilterMap")) {
                putStatic(unsafe, field, new HashMap<Class<?>, Set<String>>());
            }
        }
    }

    /** Turns the version check "bipush 52; if_icmple" into "bipush 127; if_icmple". */
    private static byte[] acceptNewerClassFiles(byte[] bytes) {
        byte[] patched = bytes.clone();
        for (int i = 0; i + 2 < patched.length; i++) {
            if (patched[i] == 0x10 && patched[i + 1] == 52 && patched[i + 2] == (byte) 0xa4) {
                patched[i + 1] = 127;
            }
        }
        return patched;
    }

    private static void answerEmptyBootClassPath(Object unsafe) throws Exception {
        RuntimeMXBean real = ManagementFactory.getRuntimeMXBean();
        Object proxy = Proxy.newProxyInstance(Java17Agent.class.getClassLoader(), new Class<?>[]{RuntimeMXBean.class},
                (self, method, methodArgs) -> method.getName().equals("getBootClassPath") ? "" : method.invoke(real, methodArgs));
        Field field = Class.forName("sun.management.ManagementFactoryHelper").getDeclaredField("runtimeMBean");
        putStatic(unsafe, field, proxy);
    }
}
