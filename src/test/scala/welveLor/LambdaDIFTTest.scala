/*
 * Tests the LambdaDIFT program end to end by writing lattice and program files into a temporary
 * directory, running the program as a separate JVM, and comparing what it prints or writes. Each
 * test builds its files with write, starts the program through run with command-line flags and
 * typed console input, and reads back the console capture and any output or debug files with read.
 */
package welveLor

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

/**
 * Runs the program as its own java process, since its exit() would end the test JVM.
 */
class LambdaDIFTTest {

  /**
   * All files a test writes go here, including the console capture that run overwrites on each
   * call.
   */
  private val dir: Path = Files.createTempDirectory("lambda-dift")

  private def write(name: String, lines: String*): String = {
    val file = dir.resolve(name)
    // Every line gets a trailing newline, so write("a", "x", "y") stores "x\ny\n".
    Files.write(file, lines.mkString("", "\n", "\n").getBytes(UTF_8))
    file.toString
  }

  private def read(file: String): String = new String(Files.readAllBytes(new File(file).toPath), UTF_8)

  /**
   * @param typed what the user types at the prompt before standard input ends
   * @return what the program printed on the console
   */
  private def run(typed: String, args: String*): String = {
    val java = System.getProperty("java.home") + "/bin/java"
    // The child reuses this JVM's java binary and classpath so it can load welveLor.LambdaDIFT.
    val command = Seq(java, "-cp", System.getProperty("java.class.path"), "welveLor.LambdaDIFT") ++ args
    val console = dir.resolve("console").toFile
    // Standard error is merged into the same file, so errors such as syntax errors appear in the
    // console text.
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(console).start()
    process.getOutputStream.write(typed.getBytes(UTF_8))
    // Closing standard input is how the program sees input end, which the last test relies on.
    process.getOutputStream.close()
    // A program that never ends fails the test instead of hanging it
    val ended = process.waitFor(60, TimeUnit.SECONDS)
    process.destroyForcibly()
    val printed = read(console.toString)
    // Both assertions take the console text as their message, so a failure shows what the program
    // printed.
    assertTrue(printed, ended)
    assertEquals(printed, 0, process.exitValue())
    printed
  }

  @Test def checksProgramsFromAnInputFile(): Unit = {
    val lattice = write("lattice", "LOW ~> HIGH")
    val input = write("input", "let x: int^LOW = 5 in", "x * 2;;", "let g = 5;;", "g + 1;;", "1 + true;;", "1 + ;;")
    val output = dir.resolve("output").toString
    val debug = dir.resolve("debug").toString
    val console = run("", "-lattice", lattice, "-input", input, "-output", output, "-debug", debug)
    assertTrue(console, console.startsWith("Generating security lattice...\nSecurity lattice generated!\n"))
    assertTrue(console, console.contains("Syntax error:"))
    // Each program is echoed before its result; the one with a syntax error is echoed with no
    // result after it.
    assertEquals(
      "let x: int^LOW = 5 in\n x * 2;;\n\nType: int^LOW\n" +
        "let g = 5;;\n\nGlobal name <g> declared with type int^BOT\n" +
        "g + 1;;\n\nType: int^BOT\n" +
        "1 + true;;\n\nIllegal operands exception: int expected,\n found bool^BOT!\n" +
        "1 + ;;\n",
      read(output))
    // The debug file is expected to echo the program and then give one line per AST node with its
    // type.
    assertTrue(read(debug), read(debug).startsWith("let x: int^LOW = 5 in \n x * 2;;\nASTNumLit: int^BOT\nASTId: int^LOW\n"))
    assertTrue(read(debug), read(debug).contains("\nASTMul: int^LOW\nASTLet: int^LOW\n"))
  }

  @Test def checksWithTheLatticeFilesEntries(): Unit = {
    val lattice = write("entries", "LOW ~> HIGH", "Doc(1) ~> LOW", "forall [x] User(x) ~> HIGH",
      "forall [x, y] Link(x, y) ~> Link2(y, x)")
    val input = write("programs", "let d: int^Doc(1) = 0 in [int^HIGH]d;;", "let u: int^User(1) = 5 in let r = ref u in r := u;;",
      "let v: int^Link(1, 2) = 0 in [int^Link2(2, 1)]v;;", "let f = fun x: int^BOT => fun y: int^User(x) => y in f(1);;")
    assertTrue(run("", "-lattice", lattice, "-input", input).endsWith(
      "Type: int^HIGH\nType: cmd^BOT\nType: int^Link2(2, 1)\nType: (Pi(y: int^User(1)).BOT; int^User(1))^BOT\n"))
    // A and B sit side by side between LOW and HIGH, so a + b takes their join HIGH, which may not
    // flow into a LOW reference.
    val diamond = write("diamond", "BOT ~> LOW", "LOW ~> A", "LOW ~> B", "A ~> HIGH", "B ~> HIGH", "HIGH ~> TOP")
    val join = write("join", "let a: int^A = 1 in let b: int^B = 2 in let r = ref [int^LOW]0 in r := a + b;;")
    assertTrue(run("", "-lattice", diamond, "-input", join).endsWith("Insecure flow detected from label HIGH to label LOW!\n"))
  }

  @Test def checksTypedProgramsUntilStandardInputEnds(): Unit = {
    val lattice = write("typed", "LOW ~> HIGH")
    val console = "Generating security lattice...\nSecurity lattice generated!\nDIFT> Type: int^BOT\nDIFT> "
    assertEquals(console, run("1 + 2;;\n", "-lattice", lattice))
    // An unfinished program with no closing ";;" before input ends adds nothing after the second
    // prompt.
    assertEquals(console, run("1 + 2;;\nlet x = 1 in\n", "-lattice", lattice))
  }
}
