/*
 * Runs smol.runServer in a child JVM on this test's classpath and checks it end to end: it serves
 * a file until normal termination, and it exits with code 1 and a stderr hint when the directory
 * is missing.
 */
package smol

import java.io.{BufferedReader, InputStreamReader}
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test

class MainTest:
  private def launch(args: String*): Process =
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString
    val command = Seq(java, "-cp", System.getProperty("java.class.path"), "smol.runServer") ++ args
    ProcessBuilder(command*).start()

  @Test(timeout = 60000) def servesUntilSigterm(): Unit =
    val process = launch("--port", "0", "--dir", SmolTest.site().toString)
    try
      val out = BufferedReader(InputStreamReader(process.getInputStream))
      // With port 0 the real port is known only from the startup line, so stdout is read until
      // that line appears. If output ends first, get throws.
      val port = Iterator.continually(out.readLine()).takeWhile(_ != null)
        .collectFirst { case s"Server running at http://127.0.0.1:$port" => port.toInt }.get
      assertEquals("hello", SmolTest.send(port, "/hello.txt").body)
      process.destroy()
      assertTrue(process.waitFor(30, TimeUnit.SECONDS))
    finally process.destroyForcibly()

  @Test(timeout = 60000) def missingDirExitsWithHint(): Unit =
    val missing = SmolTest.site().resolve("missing").toString
    val process = launch("--dir", missing)
    val err = String(process.getErrorStream.readAllBytes())
    assertEquals(1, process.waitFor())
    assertTrue(err, err.contains(s"Directory does not exist: $missing"))
