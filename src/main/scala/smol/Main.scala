/*
 * Checks that the served directory exists (exiting with status 1 if not), starts the server,
 * prints its address, then blocks until interrupted.
 */
package smol

import java.nio.file.{Files, Path}

@main def runServer(args: String*): Unit =
  val config = Smol.parseArgs(args.toArray)

  val root = Path.of(config.dir)
  if !Files.exists(root) then
    System.err.println(
      s"Error: Directory does not exist: ${config.dir}\n\n" +
        s"Options:\n" +
        s"  1. Create the directory: mkdir -p ${config.dir}\n" +
        s"  2. Specify a different directory: --dir <path>\n\n" +
        s"(Default directory: out)"
    )
    System.exit(1)

  val server = Smol.start(config)

  // Read from the bound socket, because port 0 binds an ephemeral port.
  val actualPort = server.getAddress.getPort
  println(s"\nServer running at http://${config.host}:$actualPort\n")
  println(s"Serving: ${root.toAbsolutePath}")
  println("Press Ctrl-C to stop\n")

  // A thread joining itself never returns, so this keeps main alive until interrupted.
  try Thread.currentThread().join()
  catch case _: InterruptedException => ()
  finally server.stop(0)
