/*
 * Creates a free constraint configuration and adds it to a physics pipeline entirely through
 * reflection. The configuration constructor is found by trying each candidate class name in turn.
 * The addConstraint method is found by scanning the pipeline's public methods for that name with
 * three parameters that accept the runtime arguments. Both results are cached in volatile static
 * fields, so later calls skip the search. The constructor cache is never checked again, while the
 * method cache is rechecked against each call's arguments.
 */
package ace.flight.compat;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Adds FCC-created Sable constraints reflectively, so they keep working across Sable package moves.
 */
public final class SableConstraintCompat {
    /**
     * The order matters: the first name that loads and has a (Vector3dc, Vector3dc, Quaterniondc)
     * constructor wins.
     */
    private static final String[] FREE_CONSTRAINT_CONFIGURATION_CLASS_NAMES = {
            "dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration",
            "dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration"
    };

    /**
     * Both fields are written only after a successful lookup. Volatile makes a value stored by one
     * thread visible to the others, and a race only repeats the search.
     */
    private static volatile Constructor<?> freeConstraintConstructor;
    private static volatile Method addConstraintMethod;

    private SableConstraintCompat() {
    }

    public static PhysicsConstraintHandle addFreeConstraint(
            Object pipeline, Object bodyA, Object bodyB, Vector3dc posA, Vector3dc posB, Quaterniondc orientation) {
        if (pipeline == null) {
            throw new IllegalArgumentException("Sable physics pipeline is required");
        }
        try {
            Object configuration = createFreeConstraintConfiguration(posA, posB, orientation);
            Method method = findAddConstraintMethod(pipeline.getClass(), bodyA, bodyB, configuration);
            Object result = method.invoke(pipeline, bodyA, bodyB, configuration);
            // Any result that is not a handle, including null, becomes an IllegalStateException.
            if (result instanceof PhysicsConstraintHandle handle) {
                return handle;
            }
            throw new IllegalStateException("Sable addConstraint returned " + result);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Failed to add Sable free constraint", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to add Sable free constraint", e);
        }
    }

    private static Object createFreeConstraintConfiguration(Vector3dc posA, Vector3dc posB, Quaterniondc orientation)
            throws ReflectiveOperationException {
        Constructor<?> constructor = findFreeConstraintConstructor();
        return constructor.newInstance(posA, posB, orientation);
    }

    private static Constructor<?> findFreeConstraintConstructor() throws ReflectiveOperationException {
        Constructor<?> cached = freeConstraintConstructor;
        if (cached != null) {
            return cached;
        }

        // Only the last candidate's exception is kept, and earlier failures are dropped. The
        // ClassNotFoundException below is reached only if the name array is empty.
        ReflectiveOperationException lastFailure = null;
        for (String className : FREE_CONSTRAINT_CONFIGURATION_CLASS_NAMES) {
            try {
                Class<?> type = Class.forName(className);
                Constructor<?> constructor = type.getConstructor(Vector3dc.class, Vector3dc.class, Quaterniondc.class);
                freeConstraintConstructor = constructor;
                return constructor;
            } catch (ReflectiveOperationException e) {
                lastFailure = e;
            }
        }
        if (lastFailure != null) {
            throw lastFailure;
        }
        throw new ClassNotFoundException("No supported Sable FreeConstraintConfiguration class found");
    }

    private static Method findAddConstraintMethod(Class<?> pipelineClass, Object bodyA, Object bodyB, Object configuration)
            throws NoSuchMethodException {
        Method cached = addConstraintMethod;
        // A cached method is reused only while it still accepts this call's arguments; otherwise
        // the scan below replaces it.
        if (cached != null && accepts(cached, bodyA, bodyB, configuration)) {
            return cached;
        }

        // getMethods returns public methods, including inherited ones, in no fixed order, so the
        // first fitting overload found is the one used and cached.
        for (Method method : pipelineClass.getMethods()) {
            if (accepts(method, bodyA, bodyB, configuration)) {
                addConstraintMethod = method;
                return method;
            }
        }
        throw new NoSuchMethodException("No compatible Sable PhysicsPipeline.addConstraint method found");
    }

    private static boolean accepts(Method method, Object bodyA, Object bodyB, Object configuration) {
        if (!"addConstraint".equals(method.getName())) {
            return false;
        }
        Class<?>[] parameterTypes = method.getParameterTypes();
        return parameterTypes.length == 3
                && accepts(parameterTypes[0], bodyA)
                && accepts(parameterTypes[1], bodyB)
                && accepts(parameterTypes[2], configuration);
    }

    private static boolean accepts(Class<?> parameterType, Object value) {
        // Null matches any parameter type, so null bodies or configuration never rule a method
        // out.
        return value == null || parameterType.isInstance(value);
    }
}
