/**
 * The JVM's own TLS for every test and the launcher: Robolectric's Conscrypt provider, once OkHttp
 * has taken it in one test, breaks TLS handshakes in the tests after it.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package android.os.enginep2p;

import org.robolectric.annotation.ConscryptMode;
