/*
 * Keeps Robolectric's default class loader setup for each test method and changes one thing:
 * packages starting with org.apache.http. are not acquired by the instrumenting loader, so those
 * classes come from the ordinary test class path.
 */
package com.qualafen.petcheck;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the real httpclient jars: android-all's few legacy org.apache.http classes
 * must not shadow them. Every test uses it, as the sandbox is shared between tests.
 */
public class PetCheckTestRunner extends RobolectricTestRunner {

    public PetCheckTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Built from the default configuration for this method, so only the one exclusion differs;
        // the trailing dot limits it to that package and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
