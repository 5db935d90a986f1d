package org.brarimex.filters3.pdf.activator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class ActivatorTest {

    @Test
    void keepsTheContextFromStartToStop() throws Exception {
        File data = new File("data");
        BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> method.getName().equals("getDataFile")
                        ? new File(data, (String) args[0]) : null);
        Activator activator = new Activator();
        assertNull(Activator.getContext());
        activator.start(context);
        assertEquals(new File(data, "bcl-res-temp/"), Activator.getContext().getDataFile("bcl-res-temp/"));
        activator.stop(context);
        assertNull(Activator.getContext());
    }
}
