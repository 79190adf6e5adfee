/*
 * Drives AndroidAuth under Robolectric against a local StubServer, whose url serves as both URLs,
 * and calls register() and auth() directly from the test thread.
 */
package tech.zendania.justpassme

import android.app.Activity
import android.credentials.GetCredentialException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import java.io.ByteArrayOutputStream
import java.util.logging.*

@RunWith(RobolectricTestRunner::class)
class AndroidAuthTest {
    // JUnit makes a new instance for every test, so each test gets its own server and activity.
    private val server = StubServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun androidAuth(sessionId: String) = AndroidAuth(activity, server.url, server.url, sessionId)

    @After
    fun stopServer() = server.close()

    @Test
    fun registerReturnsRegisteredSession() {
        val log = ByteArrayOutputStream()
        val handler = StreamHandler(log, SimpleFormatter())
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(handler)
        assertEquals(mapOf("sessionId" to "s1", "status" to "registered"), androidAuth("s1").register())
        // close() flushes the StreamHandler's buffer into log, so the check below sees everything
        // that was written.
        handler.close()
        assertFalse("s1" in log.toString())
    }

    @Test
    fun authAfterRegisterAuthenticates() {
        val auth = androidAuth("s2")
        auth.register()
        assertEquals("authenticated", auth.auth()["status"])
    }

    // Without a registration, the server's options allow no credential, so the shadow finds no
    // passkey and the test expects its GetCredentialException to come out of auth().
    @Test(expected = GetCredentialException::class)
    fun authWithoutPasskeyThrowsPromptError() {
        androidAuth("s3").auth()
    }
}
