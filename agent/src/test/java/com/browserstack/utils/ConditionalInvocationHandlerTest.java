/*
 * Tests ConditionalInvocationHandler as the handler of a dynamic proxy around RealService. Methods
 * marked with Gated run only when the condition yields true. When it yields false, a gated call
 * returns the zero of its primitive return type. When the target throws, the caller receives the
 * target's own exception rather than a reflective wrapper.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class ConditionalInvocationHandlerTest {

    /**
     * Runtime retention lets the handler find the annotation by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Gated {
    }

    interface Service {
        boolean ready();

        long count();

        double ratio();

        void fail();
    }

    /**
     * The annotation sits on the implementation's methods, not the interface's, and fail is not
     * gated.
     */
    static class RealService implements Service {
        @Gated
        public boolean ready() {
            return true;
        }

        @Gated
        public long count() {
            return 7L;
        }

        @Gated
        public double ratio() {
            return 0.5;
        }

        public void fail() {
            throw new IllegalStateException("broken");
        }
    }

    private static Service proxy(boolean condition) {
        return (Service) Proxy.newProxyInstance(Service.class.getClassLoader(), new Class[] { Service.class },
                new ConditionalInvocationHandler(new RealService(), Gated.class, () -> condition));
    }

    @Test
    void skippedCallsReturnTheZeroOfEachPrimitiveType() {
        Service service = proxy(false);
        // A null from the handler would fail when unboxed to the primitive return types, so false,
        // 0L and 0.0 are expected instead.
        assertFalse(service.ready());
        assertEquals(0L, service.count());
        assertEquals(0.0, service.ratio());
    }

    @Test
    void anExceptionOfTheTargetReachesTheCallerUnwrapped() {
        // Calling the target by reflection would wrap the exception in InvocationTargetException,
        // but the caller expects the original IllegalStateException and message.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> proxy(true).fail());
        assertEquals("broken", thrown.getMessage());
    }
}
