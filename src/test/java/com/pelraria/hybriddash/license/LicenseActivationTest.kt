/*
 * Checks licence activation at two levels. First, the access object refuses before any network
 * call when no vehicle is known or the build fails the release-signing check. Second, the HTTP
 * client for the Lemon Squeezy licence API reads refusals from a local server's error responses.
 * RefusingLicenseServer records every request and refuses it, so an empty record shows that
 * nothing was sent.
 */
package com.pelraria.hybriddash.license

import android.app.Application
import com.pelraria.hybriddash.comfort.DoorLockTrialPreferences
import com.pelraria.hybriddash.core.license.ActivationResult
import com.pelraria.hybriddash.core.license.ProLicenseState
import com.pelraria.hybriddash.core.license.VehicleFingerprint
import com.pelraria.hybriddash.stubs.RefusingLicenseServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseActivationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val vehicle = VehicleFingerprint.fromVin("JTDKBABC0N3000001")

    @Test
    fun activationIsRefusedBeforeAnyCallToTheServer() = runBlocking {
        val access = ProLicenseModule.provideLicense(context, ProLicenseStore(context), DoorLockTrialPreferences(context))
        // The vehicle check comes first: with no vehicle identified, the key is not looked at.
        assertEquals(ActivationResult.NO_VEHICLE, access.activate("ABCD-1234"))
        access.onVehicleIdentified(vehicle)
        // This build is not signed with the release certificate: every key, empty or not, stops there.
        assertEquals(ActivationResult.TAMPERED, access.activate("ABCD-1234"))
        // A blank key is not turned away as blank; the signing check answers before any check on
        // the key.
        assertEquals(ActivationResult.TAMPERED, access.activate("  "))
        // A refused activation leaves the state waiting for a key for the same vehicle, with no
        // masked key shown.
        assertEquals(ProLicenseState.ActivationRequired(vehicle), access.state.value)
        assertFalse(access.accessAllowed)
        assertNull(access.info.value.maskedKey)

        // Wired the same way to the refusing server: nothing reaches it.
        RefusingLicenseServer().use { server ->
            val license = LemonSqueezyProLicense(
                HttpLemonSqueezyLicenseApi(server.baseUrl), ProLicenseStore(context), 486232, 1426864,
                { SigningCheck.isReleaseSigned(context) }, CoroutineScope(Dispatchers.IO),
            )
            // The signing check is handed in as a lambda, so this instance refuses on the same
            // ground as the one from the module.
            license.onVehicleIdentified(vehicle)
            assertEquals(ActivationResult.TAMPERED, license.activate(""))
            assertEquals(ActivationResult.TAMPERED, license.activate("ABCD-1234"))
            assertTrue(server.requests.isEmpty())
        }
    }

    @Test
    fun serverRefusalsAreReadFromTheErrorBody() = runBlocking {
        RefusingLicenseServer().use { server ->
            val api = HttpLemonSqueezyLicenseApi(server.baseUrl)
            // The key goes to the server exactly as given, space included. The result is a
            // Response rather than an error because the server did answer.
            val refused = api.activate("ABCD 1234", vehicle.instanceName) as LicenseApiResult.Response
            assertFalse(refused.success)
            assertEquals("license_key not found.", refused.error)
            assertNull(refused.instanceId)
            // Each request is recorded as the endpoint name paired with its parameters.
            assertEquals("activate" to mapOf("license_key" to "ABCD 1234", "instance_name" to vehicle.instanceName), server.requests.single())
            assertFalse((api.validate("ABCD-1234", "i-1") as LicenseApiResult.Response).success)
            assertFalse((api.deactivate("ABCD-1234", "i-1") as LicenseApiResult.Response).success)
        }
        // Nobody listening: a network error, not a refusal.
        val closed = RefusingLicenseServer().also { it.close() }
        // The address is still readable after close, but nothing accepts the connection, which the
        // client reports as NetworkError.
        assertTrue(HttpLemonSqueezyLicenseApi(closed.baseUrl).activate("ABCD-1234", "x") is LicenseApiResult.NetworkError)
    }
}
