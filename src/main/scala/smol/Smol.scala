package smol

import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.file.{Files, Path}
import com.sun.net.httpserver.{HttpServer, SimpleFileServer}

/** Configuration for the HTTP server.
  *
  * @param dir
  *   root directory to serve files from
  * @param host
  *   host interface to bind to (default: 127.0.0.1)
  * @param port
  *   port to listen on (0 for ephemeral port)
  * @param logEnabled
  *   whether to log requests
  */
final case class Config(
    dir: String = "out",
    host: String = "127.0.0.1",
    port: Int = 3030,
    logEnabled: Boolean = true
)

/** Logger interface for request logging. */
trait Logger:
  def log(msg: => String): Unit

object Logger:
  /** Console logger that prints to stdout. */
  object Console extends Logger:
    def log(msg: => String): Unit = println(msg)

  /** No-op logger that discards all messages. */
  object Noop extends Logger:
    def log(msg: => String): Unit = ()

/** Utilities for argument parsing and server startup. */
object Smol:

  /** Parse command-line arguments into Config.
    *
    * Supports:
    *   - `--port <n>` or `--port=<n>`: set port
    *   - `--dir <path>` or `--dir=<path>`: set directory
    *   - `--host <host>` or `--host=<host>`: set host
    *   - `--no-log`: disable logging
    *
    * Unknown flags are ignored. Malformed values fall back to defaults.
    */
  def parseArgs(args: Array[String], base: Config = Config()): Config =
    // Returns the value of `--flag=value` if present, else the argument after `--flag`; e.g.
    // `--port=8080 --port 9000` yields 8080. A flag given last yields None.
    def opt(flag: String): Option[String] =
      val i = args.indexOf(flag)
      val next = if i >= 0 && i + 1 < args.length then Some(args(i + 1)) else None
      args
        .find(_.startsWith(flag + "="))
        .flatMap(_.split("=", 2).lift(1))
        .orElse(next)

    // A non-numeric value falls back to base, so `--port abc` keeps 3030 with the default Config.
    val port = opt("--port").flatMap(_.toIntOption).getOrElse(base.port)
    val dir = opt("--dir").getOrElse(base.dir)
    val host = opt("--host").getOrElse(base.host)
    // base.logEnabled is not read; logging is on unless `--no-log` appears.
    val log = !args.contains("--no-log")
    base.copy(dir = dir, host = host, port = port, logEnabled = log)

  /** Start an HTTP server with the given configuration.
    *
    * Features:
    *   - Serves static files from the configured directory
    *   - Extensionless URL support: /foo -> /foo.html
    *   - Auto-index for directories (via SimpleFileServer)
    *   - Request logging (if enabled)
    *   - Graceful shutdown via JVM shutdown hook
    *
    * @param config
    *   server configuration
    * @param logger
    *   logger for request logging
    * @return
    *   running HttpServer instance
    */
  def start(config: Config, logger: Logger = Logger.Console): HttpServer =
    // The candidate containment check compares against this normalized absolute root;
    // SimpleFileServer also rejects a relative path.
    val root = Path.of(config.dir).toAbsolutePath.normalize()

    val server = HttpServer.create(new InetSocketAddress(config.host, config.port), 0)
    val fileHandler = SimpleFileServer.createFileHandler(root)

    // One context serves every path. A path with no trailing slash and no dot is first tried as
    // `<path>.html`, e.g. /docs/intro -> root/docs/intro.html. The startsWith check stops `..`
    // from leaving root, and anything unmatched goes to the file handler.
    server.createContext(
      "/",
      ex =>
        val t0 = System.nanoTime()
        val method = ex.getRequestMethod
        val path = Option(ex.getRequestURI.getPath).getOrElse("/")

        if config.logEnabled then logger.log(s"[REQ] $method $path")

        val handled =
          // Serve extensionless URLs: /foo -> /foo.html
          if !path.endsWith("/") && !path.contains(".") then
            val candidate = root.resolve(path.stripPrefix("/") + ".html").normalize()
            if candidate.startsWith(root) && Files.isRegularFile(candidate) then
              val bytes = if method == "HEAD" then Array.emptyByteArray else Files.readAllBytes(candidate)
              val h = ex.getResponseHeaders
              h.set("Content-Type", "text/html; charset=utf-8")
              h.set("Cache-Control", "no-store")
              h.set("X-Content-Type-Options", "nosniff")
              // A HEAD reply takes -1: the JDK warns on any other length and sends no body either way.
              ex.sendResponseHeaders(200, if method == "HEAD" then -1L else bytes.length.toLong)
              val os: OutputStream = ex.getResponseBody
              try os.write(bytes)
              finally os.close()
              true
            else false
          else false

        if !handled then fileHandler.handle(ex)

        if config.logEnabled then
          val elapsed = System.nanoTime() - t0
          logger.log(s"[END] $method $path (${elapsed}ns)")
    )

    // A null executor selects the default, which runs handlers on the server's own thread, one
    // request at a time.
    server.setExecutor(null)
    server.start()

    if config.logEnabled then logger.log(s"[smol] Serving $root at http://${config.host}:${server.getAddress.getPort}")

    Runtime.getRuntime.addShutdownHook(new Thread(() =>
      try server.stop(0)
      catch case _: InterruptedException => ()
    ))
    server
