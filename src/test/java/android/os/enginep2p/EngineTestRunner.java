package android.os.enginep2p;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric instruments every package that starts with "android.", this app's too, which would
 * turn its native methods into no-ops and freeze its clocks. This runner keeps the app as written,
 * and starts the stub servers before any test, so the app's settings, read when its classes load,
 * point at them.
 */
public class EngineTestRunner extends RobolectricTestRunner {

    public EngineTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            TestHost.startStubs();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("android.os.enginep2p")
                .build();
    }
}
