/*
 * Tests the server in process: site builds a throwaway document root, send issues one HTTP
 * request, and withServer starts the server on an OS-chosen port, hands that port to a test body
 * and stops the server afterwards. The tests cover argument parsing, files and 404s, extensionless
 * and HEAD requests, escape from the root, directory listings and request logging.
 */
package smol

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Assert.*
import org.junit.Test
import scala.jdk.CollectionConverters.*

object SmolTest:
  /** A temporary site: hello.txt, docs/intro.html and docs/notes.txt, with secret.html beside it. */
  def site(): Path =
    // secret.html is written beside the returned site directory, not inside it, so a request that
    // reaches it has left the document root.
    val tmp = Files.createTempDirectory("smol")
    val docs = Files.createDirectories(tmp.resolve("site/docs"))
    Files.writeString(tmp.resolve("site/hello.txt"), "hello")
    Files.writeString(docs.resolve("intro.html"), "<p>intro</p>")
    Files.writeString(docs.resolve("notes.txt"), "notes")
    Files.writeString(tmp.resolve("secret.html"), "secret")
    tmp.resolve("site")

  def send(port: Int, path: String, method: String = "GET"): HttpResponse[String] =
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
      .method(method, HttpRequest.BodyPublishers.noBody()).build()
    HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())

class SmolTest:
  import SmolTest.*

  /**
   * Port 0 lets the OS pick a free port, which is read back from the bound address. stop(0) in
   * finally frees the port even when an assertion fails.
   */
  private def withServer(logEnabled: Boolean = false, logger: Logger = Logger.Noop)(body: Int => Unit): Unit =
    val server = Smol.start(Config(dir = site().toString, port = 0, logEnabled = logEnabled), logger)
    try body(server.getAddress.getPort)
    finally server.stop(0)

  @Test def parseArgsTakesBothFlagForms(): Unit =
    val args = Array("--dir", "site", "--host=0.0.0.0", "--port=8080", "--no-log", "--verbose")
    assertEquals(Config("site", "0.0.0.0", 8080, false), Smol.parseArgs(args))

  /**
   * A non-numeric value and a flag with no value both leave the port from the base Config, here
   * 4000.
   */
  @Test def parseArgsKeepsBasePortForMalformedValues(): Unit =
    assertEquals(4000, Smol.parseArgs(Array("--port", "abc"), Config(port = 4000)).port)
    assertEquals(4000, Smol.parseArgs(Array("--port"), Config(port = 4000)).port)

  @Test def servesFilesAnd404(): Unit = withServer() { port =>
    val file = send(port, "/hello.txt")
    assertEquals((200, "hello"), (file.statusCode, file.body))
    assertEquals(404, send(port, "/missing.txt").statusCode)
  }

  @Test def servesExtensionlessUrlsFromInsideRoot(): Unit = withServer() { port =>
    val get = send(port, "/docs/intro")
    assertEquals((200, "<p>intro</p>"), (get.statusCode, get.body))
    assertEquals("text/html; charset=utf-8", get.headers.firstValue("Content-Type").get)
    val head = send(port, "/docs/intro", "HEAD")
    assertEquals((200, ""), (head.statusCode, head.body))
    // secret.html sits outside the root, so any status other than 200 shows the path was not
    // followed upward.
    assertNotEquals(200, send(port, "/../secret").statusCode)
  }

  @Test def listsDirectories(): Unit = withServer() { port =>
    val body = send(port, "/docs/").body
    assertTrue(body, body.contains("intro.html") && body.contains("notes.txt"))
  }

  @Test def logsRequestsOnlyWhenEnabled(): Unit =
    def logged(enabled: Boolean): List[String] =
      // A concurrent queue is used because the logger may be called on a server thread, while the
      // test thread reads the queue afterwards.
      val seen = ConcurrentLinkedQueue[String]()
      val logger = new Logger:
        def log(msg: => String): Unit = seen.add(msg)
      // Handlers run one at a time, so the second reply follows the first request's [END].
      withServer(enabled, logger) { port => send(port, "/hello.txt"); send(port, "/") }
      seen.asScala.toList
    val lines = logged(true)
    assertTrue(lines.toString, lines.contains("[REQ] GET /hello.txt"))
    assertTrue(lines.toString, lines.exists(_.startsWith("[END] GET /hello.txt")))
    // With logging off, not even the request line may be logged.
    assertEquals(Nil, logged(false))
