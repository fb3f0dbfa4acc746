package com.jalnevia.strata

import android.graphics.Bitmap
import android.graphics.Canvas
import com.jalnevia.strata.testing.AppLaunch
import com.jalnevia.strata.testing.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B test -Dtest=AppStart`. Starts the stub server, starts the app
 * from its launcher entry under Robolectric (the host here) with its server setting pointed at the
 * stub, prints the screen's text and writes target/app-start.png. With -Dstrata.user=NAME and
 * -Dstrata.password=PASSWORD it signs in through the sign-in screen first (the stub server takes that
 * user); otherwise the start is a fresh one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val user = System.getProperty("strata.user")
        val password = System.getProperty("strata.password")
        val users = if (user != null && password != null) arrayOf("$user:$password") else emptyArray()
        StubServer(*users).use { server ->
            val activity = AppLaunch.start(server).get()
            if (users.isNotEmpty()) AppLaunch.signIn(activity, user!!, password!!)
            println("---- screen ----\n" + AppLaunch.screenText(activity) + "\n----------------")
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/app-start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen written to ${png.absolutePath}")
        }
    }
}
