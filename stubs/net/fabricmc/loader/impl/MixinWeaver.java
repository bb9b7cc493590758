// Stand-in for the Mixin transformer as Fabric Loader runs it (see ../shared/STANDIN.md): a Java agent that reads
// fabric.mod.json -> "mixins" -> each config's "package" and "mixins", and weaves those mixins into their targets as
// the targets load: interfaces, fields with their initialisers, methods, @Inject at RETURN of <init>, @WrapMethod and
// @Accessor getters. Only what this mod's two mixins use.
package net.fabricmc.loader.impl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinWeaver implements ClassFileTransformer {

    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String WRAP_METHOD = "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String ORIGINAL = Type.getInternalName(Original.class);

    /** Target class (internal name) to the class files of the mixins woven into it. */
    private final Map<String, List<byte[]>> mixins = new HashMap<>();

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        var weaver = new MixinWeaver();
        for (var config : FabricLoaderImpl.readJson("fabric.mod.json").getAsJsonArray("mixins")) {
            var json = FabricLoaderImpl.readJson(config.getAsString());
            var pkg = json.get("package").getAsString().replace('.', '/');
            // Only each config's common "mixins" list is read. Mixin also applies the config's
            // "client" or "server" list for the side it runs on.
            for (var name : json.getAsJsonArray("mixins")) {
                var resource = pkg + "/" + name.getAsString() + ".class";
                try (var in = ClassLoader.getSystemResourceAsStream(resource)) {
                    if (in == null) {
                        throw new IOException("no mixin class " + resource);
                    }
                    var bytes = in.readAllBytes();
                    for (var target : (List<?>) value(read(bytes).invisibleAnnotations, MIXIN, "value")) {
                        weaver.mixins.computeIfAbsent(((Type) target).getInternalName(), t -> new ArrayList<>())
                                .add(bytes);
                    }
                }
            }
        }
        instrumentation.addTransformer(weaver);
    }

    @Override
    public byte @Nullable [] transform(ClassLoader loader, String className, Class<?> redefining,
            ProtectionDomain domain, byte[] bytes) {
        var woven = mixins.get(className);
        if (woven == null) {
            return null;
        }
        try {
            var target = read(bytes);
            for (var mixin : woven) {
                weave(target, mixin);
            }
            var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException ex) {
            // The JVM would drop this silently and load the class unwoven.
            System.err.println("[mixin] could not weave " + className);
            ex.printStackTrace();
            throw ex;
        }
    }

    private static void weave(ClassNode target, byte[] bytes) {
        var plain = read(bytes);
        if ((plain.access & Opcodes.ACC_INTERFACE) != 0) {
            target.interfaces.add(plain.name);
            for (var method : plain.methods) {
                var field = (String) value(annotations(method), ACCESSOR, "value");
                if (field != null) {
                    target.methods.add(accessor(target, method, field));
                }
            }
            return;
        }
        var mixin = new ClassNode();
        new ClassReader(bytes).accept(new ClassRemapper(mixin, new SimpleRemapper(plain.name, target.name)), 0);
        target.interfaces.addAll(mixin.interfaces);
        // Every field of the mixin is added as it stands, and below, every other method too. Mixin
        // leaves out @Shadow members, which stand for the target's own, and gives injector
        // handlers new, prefixed names.
        target.fields.addAll(mixin.fields);
        var constructors = target.methods.stream().filter(method -> method.name.equals("<init>")).toList();
        for (var method : mixin.methods) {
            if (method.name.equals("<init>")) {
                constructors.forEach(constructor -> addInitialisers(target, constructor, method));
                continue;
            }
            target.methods.add(method);
            var injectInto = (List<?>) value(annotations(method), INJECT, "method");
            if (injectInto != null) {
                var at = (List<?>) value(annotations(method), INJECT, "at");
                if (!injectInto.equals(List.of("<init>"))
                        || !"RETURN".equals(value(List.of((AnnotationNode) at.get(0)), "Lorg/spongepowered/asm/mixin/injection/At;", "value"))) {
                    throw new IllegalStateException("only @Inject at RETURN of <init> is woven: " + method.name);
                }
                constructors.forEach(constructor -> injectAtReturn(target, constructor, method));
            }
            var wrapped = (List<?>) value(annotations(method), WRAP_METHOD, "method");
            if (wrapped != null) {
                wrapped.forEach(name -> wrap(target, (String) name, method));
            }
        }
    }

    /** Puts the mixin's field initialisers right after each constructor's super() call. */
    private static void addInitialisers(ClassNode target, MethodNode constructor, MethodNode mixinConstructor) {
        var code = new InsnList();
        boolean afterSuper = false;
        for (var insn : mixinConstructor.instructions) {
            if (afterSuper && insn.getOpcode() >= 0 && insn.getOpcode() != Opcodes.RETURN) {
                code.add(insn.clone(Map.of()));
            }
            afterSuper |= insn.getOpcode() == Opcodes.INVOKESPECIAL && ((MethodInsnNode) insn).name.equals("<init>");
        }
        for (var insn : constructor.instructions) {
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                    && call.name.equals("<init>") && (call.owner.equals(target.superName) || call.owner.equals(target.name))) {
                if (call.owner.equals(target.superName)) {
                    constructor.instructions.insert(call, code);
                }
                return; // A constructor that calls this(...) gets the initialisers through the other one.
            }
        }
    }

    private static void injectAtReturn(ClassNode target, MethodNode constructor, MethodNode handler) {
        var handlerArgs = Type.getArgumentTypes(handler.desc);
        var takes = Type.getMethodDescriptor(Type.VOID_TYPE, List.of(handlerArgs).subList(0, handlerArgs.length - 1)
                .toArray(Type[]::new));
        // A constructor is matched only when its parameters equal the handler's, less the
        // CallbackInfo. Mixin also accepts a handler that takes none of the target's parameters,
        // only the CallbackInfo.
        if (!constructor.desc.equals(takes)) {
            return;
        }
        for (var insn : constructor.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.RETURN) {
                var call = new InsnList();
                call.add(new VarInsnNode(Opcodes.ALOAD, 0));
                loadArguments(call, constructor.desc);
                call.add(new TypeInsnNode(Opcodes.NEW, CALLBACK_INFO));
                call.add(new InsnNode(Opcodes.DUP));
                call.add(new LdcInsnNode(constructor.name));
                call.add(new InsnNode(Opcodes.ICONST_0));
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK_INFO, "<init>", "(Ljava/lang/String;Z)V"));
                call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc));
                constructor.instructions.insertBefore(insn, call);
            }
        }
    }

    /** Renames the target method aside and puts in its place one that calls the handler with an Operation for it. */
    private static void wrap(ClassNode target, String name, MethodNode handler) {
        var original = target.methods.stream().filter(method -> method.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no method " + name + " in " + target.name));
        var wrapper = new MethodNode(original.access, name, original.desc, original.signature,
                original.exceptions.toArray(String[]::new));
        original.name = name + "$original";
        original.access = original.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
        var code = wrapper.instructions;
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        loadArguments(code, original.desc);
        code.add(new TypeInsnNode(Opcodes.NEW, ORIGINAL));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new LdcInsnNode(original.name));
        code.add(new LdcInsnNode(original.desc));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ORIGINAL, "<init>",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V"));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, target.name, handler.name, handler.desc));
        code.add(new InsnNode(Type.getReturnType(original.desc).getOpcode(Opcodes.IRETURN)));
        target.methods.add(wrapper);
    }

    private static MethodNode accessor(ClassNode target, MethodNode method, String field) {
        var type = Type.getReturnType(method.desc);
        // Each @Accessor becomes a getter, and one whose annotation has no value is skipped above.
        // Mixin also turns a void method taking one argument into a setter, and takes the field
        // name from the method name when value is left out.
        var getter = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, method.signature, null);
        getter.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        getter.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, target.name, field, type.getDescriptor()));
        getter.instructions.add(new InsnNode(type.getOpcode(Opcodes.IRETURN)));
        return getter;
    }

    private static void loadArguments(InsnList code, String descriptor) {
        int slot = 1;
        for (var type : Type.getArgumentTypes(descriptor)) {
            code.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
            slot += type.getSize();
        }
    }

    private static ClassNode read(byte[] bytes) {
        var node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    private static List<AnnotationNode> annotations(MethodNode method) {
        var all = new ArrayList<AnnotationNode>();
        if (method.visibleAnnotations != null) {
            all.addAll(method.visibleAnnotations);
        }
        if (method.invisibleAnnotations != null) {
            all.addAll(method.invisibleAnnotations);
        }
        return all;
    }

    private static @Nullable Object value(@Nullable List<AnnotationNode> annotations, String descriptor, String name) {
        for (var annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (annotation.desc.equals(descriptor) && annotation.values != null) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals(name)) {
                        return annotation.values.get(i + 1);
                    }
                }
            }
        }
        return null;
    }

    /** The Operation a @WrapMethod handler is handed: it calls the target's original method. */
    public static final class Original implements Operation<Object> {

        private final MethodHandle method;

        public Original(Object self, String name, String descriptor) throws ReflectiveOperationException {
            var type = MethodType.fromMethodDescriptorString(descriptor, self.getClass().getClassLoader());
            this.method = MethodHandles.publicLookup().findVirtual(self.getClass(), name, type).bindTo(self);
        }

        @Override
        public Object call(Object... args) {
            try {
                return method.invokeWithArguments(args);
            } catch (Throwable ex) {
                throw MixinWeaver.<RuntimeException>rethrow(ex);
            }
        }
    }

    /** Lets the original method's own exceptions, checked ones too, pass through the Operation unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
