// The start (see README): boots Robolectric outside `mvn test` and runs the app in it, reading what
// the screens, the user and the system do from standard input (Console).
package vip.fastvpn.xray.standin

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

object ConsoleMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Console::class.java)
        result.failures.forEach { println("console failure: ${it.testHeader}: ${it.exception}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
