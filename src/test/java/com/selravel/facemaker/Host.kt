package com.selravel.facemaker

import android.content.pm.Signature
import android.os.Looper
import android.util.Base64
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.selravel.facemaker.app.api.Api
import com.selravel.facemaker.stub.server.StandInServer
import com.selravel.facemaker.ui.setting.debug.ServerSettingConfig
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** What the tests need of the host: the stand-in server, the app's server setting, the device's signing certificate. */
object Host {

    /** This sandbox's own copy of the server; Robolectric loads one per sandbox (e.g. per graphics mode). */
    private val owner = Any()

    /** Starts the server unless this sandbox's copy holds the port; another sandbox's copy is stopped first. */
    private fun startServer() {
        val props = System.getProperties()
        if (props["standin.owner"] === owner) return
        (props["standin.stop"] as? AutoCloseable)?.close()
        StandInServer.start()
        props["standin.owner"] = owner
        props["standin.stop"] = AutoCloseable { StandInServer.stop() }
    }

    /** A self-signed certificate, as a device gives an installed app (Robolectric gives none). */
    private const val CERT = "MIIBNjCB3aADAgECAghiBP9FRI8nYTAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwRUZXN0MCAXDTI2MTIxNjE1NTkzN1oYDzIxMjYxMTIyMTU1OTM3WjAPMQ0wCwYDVQQDEwRUZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOE77IoLZwmeodd6S56aHouOAusjOjuu/MfmaOhdhZ8311MAazNOLSn6OHu9x/0A0WTvzENcseJPsi9MhCi6csKMhMB8wHQYDVR0OBBYEFNO1AzCcwOfIXrh1uXVHnFW8lTCiMAoGCCqGSM49BAMCA0gAMEUCIQDGa2XFqJePZjepel9IC8LGlRGVhgrI/Bu+9QBuBXy8iAIgKHNemmm1knoV76+QCImTqiM7WDmFcQJW2Q6mi1KT21Y="

    /** Starts the stand-in server, points the app's server setting at it (as the debug switch saves it) and signs the app. */
    fun setUp() {
        startServer()
        // Glide and FileProvider keep the folders of the test that first used them; each test has its own.
        Glide.tearDown()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        ServerSettingConfig.saveServerAddress(Api.ServerConfig.SERVER_LOCAL)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(Base64.decode(CERT, Base64.DEFAULT)))
    }
}

/**
 * Runs the main looper until [done] holds: requests, database tasks and downloads report there from
 * other threads. The looper's clock moves on with each turn, so delayed posts come due too.
 */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
