package welveLor

import ast.{LatticeParser, _}
import exceptions.TypeCheckException
import scalax.collection.GraphEdge.DiEdge
import type_system._

import scala.io.Source
import scala.sys.exit
import java.io.{File, PrintWriter}

/**
 * Dynamic Information-flow Tracking (DIFT) Interactive Interpreter
 *
 */
object LambdaDIFT {

  val print = new PrettyPrinter

  /**
   * Auxiliary method - Generate a SecurityLabel with indexes containing
   * variables instead of constants/numeric indexes.
   *
   * Example:
   * - Input:  A[0:2]
   * - Output: (x0, x1), A[x1:x0]
   *
   * @param label SecurityLabel used to create new SecurityLabel.
   * @return Sequence containing all fresh variables created and
   *         the SecurityLabel with corresponding variables in indexes.
   */
  private def generateVarIndexedLabel(label: SecurityLabel): (Seq[String], SecurityLabel) = {
    // vars grows left to right but indexes are prepended, so their order is reversed: two indexes
    // give vars = (x0, x1) and the label A[x1:x0].
    var vars: Seq[String] = Seq.empty
    var indexes: List[Index] = List.empty
    var c = 0
    label.indexes.foreach(_ => {
      val variable = s"x$c"
      vars :+= variable
      indexes ::= FieldOrVarIndex(variable)
      c += 1
    })
    (vars, SecurityLabel(label.label, indexes))
  }

  /**
   * Auxiliary method - Create a SecurityLabel with the same size (number of indexes)
   * as the input label, however, with all indexes replaced by BOT.
   *
   * Example:
   * - Input:  A[0:2], B[1]
   * - Output: A[BOT:BOT], B[BOT]
   *
   * @param label SecurityLabel used to create new SecurityLabel.
   * @return SecurityLabel with all indexes replaced by BOT.
   */
  private def generateBotLabel(label: SecurityLabel): SecurityLabel = {
    var indexes: List[Index] = List.empty
    // Prepending order does not matter here, since every index is the same BOT.
    label.indexes.foreach(_ => indexes ::= BotIndex())
    SecurityLabel(label.label, indexes)
  }

  /**
   * Auxiliary method - Create a SecurityLabel with the same size (number of indexes)
   * as the input label, however, with all indexes replaced by TOP.
   *
   * Example:
   * - Input:  A[0:2], B[1]
   * - Output: A[TOP:TOP], B[TOP]
   *
   * @param label SecurityLabel used to create new SecurityLabel.
   * @return SecurityLabel with all indexes replaced by TOP.
   */
  private def generateTopLabel(label: SecurityLabel): SecurityLabel = {
    var indexes: List[Index] = List.empty
    label.indexes.foreach(_ => indexes ::= TopIndex())
    SecurityLabel(label.label, indexes)
  }

  /**
   * Auxiliary method - Generate the partial order axioms on the given SecurityLabel
   * to create boundaries for lattice generation.
   *
   * Basically, 3 axioms are generated:
   * (Considering A as the SecurityLabel)
   * - BOT <= A[x1, ... , xn]
   * - A[x1, ... , xn] <= A[x1', ... , xn']
   * - A[x1, ... , xn] <= TOP
   *
   * If label has only one index, the second axiom is not generated.
   *
   * @param label  SecurityLabel to generate the boundaries of the lattice
   * @param labels current list of generated labels
   * @return list with the axioms generated
   */
  private def generateAxioms(label: SecurityLabel, labels: List[String]): List[(Seq[String], SecurityLabel, SecurityLabel)] = {
    var assertions: List[(Seq[String], SecurityLabel, SecurityLabel)] = List.empty
    val (vars, indexed_labelA) = generateVarIndexedLabel(label)
    // A label with zero indexes falls to the else branch, where foreach runs no iterations and the
    // result is empty.
    if (label.indexes.size == 1) {
      assertions ::= (vars, generateBotLabel(label), indexed_labelA)
      assertions ::= (vars, indexed_labelA, generateTopLabel(label))
    }
    else {
      var gen_labels: List[SecurityLabel] = List.empty
      var vars: Seq[String] = Seq.empty
      var c = 0
      // Computed once while c is still 0, so every axiom in this branch uses the single variable
      // x0, and vars holds only that name.
      val variable = s"x$c"
      vars :+= variable
      // Example with two indexes: for c = 0 the prepends give A[BOT, x0], and the chain is
      // BOT-label <= A[BOT, x0] <= A[_, x0] <= A[TOP, x0] <= TOP-label; for c = 1 the variable
      // lands first, A[x0, BOT].
      label.indexes.foreach(_ => {
        var ind = 0
        var indexes: List[Index] = List.empty
        label.indexes.foreach(_ => {
          if (ind == c) {
            indexes ::= FieldOrVarIndex(variable)
          }
          else {
            indexes ::= BotIndex()
          }
          ind += 1
        })
        c += 1
        var gen_label = SecurityLabel(label.label, indexes)
        gen_labels ::= gen_label
        assertions ::= (vars, generateBotLabel(label), gen_label)
        indexes = indexes.map {
          // "_" marks the non-variable positions for the middle step of the chain; the next map
          // turns them into TOP.
          case BotIndex() => FieldOrVarIndex("_")
          case elem => elem
        }
        assertions ::= (vars, gen_label, SecurityLabel(label.label, indexes))
        gen_label = SecurityLabel(label.label, indexes)
        indexes = indexes.map {
          // The pattern variable shadows the outer one; the guard matches only the "_"
          // placeholders.
          case FieldOrVarIndex(variable) if variable == "_" => TopIndex()
          case elem => elem
        }
        assertions ::= (vars, gen_label, SecurityLabel(label.label, indexes))
        gen_label = SecurityLabel(label.label, indexes)
        assertions ::= (vars, gen_label, generateTopLabel(label))
      })
    }
    assertions
  }

  /**
   * Auxiliary method - Generate the lattice based on the input from a given configuration file
   *
   * @param lattice_file configuration file for lattice generation
   * @return generated SecurityLattice
   */
  private def generateLatticeFromFile(lattice_file: String): SecurityLattice = {
    var assertions: List[(Seq[String], SecurityLabel, SecurityLabel)] = List.empty
    val bot = SecurityLabel("BOT", Nil)
    val top = SecurityLabel("TOP", Nil)
    // BOT and TOP are always nodes, even when the file never mentions them.
    var lattice_nodes: Set[SecurityLabel] = Set(bot, top)
    var lattice_edges: Set[scalax.collection.GraphEdge.DiEdge[SecurityLabel]] = Set.empty
    val source = Source.fromFile(lattice_file)
    val lines = source.getLines()
    var labels: List[String] = List.empty
    val parser = new LatticeParser()
    // mkString consumes the lazy line iterator, so it has to run before source.close below.
    parser.parse(lines.mkString("\n")) match {
      case parser.Success(list, _) =>
        list.foreach(l => {
          val sec_labelA = l._1
          val sec_labelB = l._2
          // Entries with no quantified variables become concrete edges between nodes; entries with
          // variables are kept only as assertions.
          if (l._3.isEmpty) {
            lattice_edges += DiEdge(sec_labelA, sec_labelB)
            lattice_nodes += sec_labelA
            lattice_nodes += sec_labelB
          }
          else assertions ::= (l._3, sec_labelA, sec_labelB)
          // Axioms are generated once per label name, from its first occurrence; a later use of
          // the same name with a different index count gets none.
          if (!labels.contains(sec_labelA.label)) {
            assertions = generateAxioms(sec_labelA, labels) ::: assertions
            labels ::= sec_labelA.label
          }
          if (!labels.contains(sec_labelB.label)) {
            assertions = generateAxioms(sec_labelB, labels) ::: assertions
            labels ::= sec_labelB.label
          }
        })
      case error: parser.NoSuccess =>
        println(s"Lattice syntax error: $error")
        exit()
    }
    source.close()
    new SecurityLattice(lattice_nodes.toList, lattice_edges.toList, assertions)
  }

  /**
   * Auxiliary method to parse each input.
   *
   * The variable 'begin' indicates the begining of a new input (line).
   *
   * The input might be from a input file (optional argument) or
   * from the user input directly in the terminal. The input is then
   * written in the 'output' file if defined.
   *
   * @param input  Optional argument to the input file.
   * @param output Optional argument to the output file.
   * @param begin  indicate the begining of a new input (line)
   * @return The complete input as a String, or null once standard input has ended.
   */
  private def parseInput(input: Option[Iterator[String]], output: Option[PrintWriter], begin: Boolean): String = {
    var input_str = ""
    // Callers test checkEOF first, since next() on an exhausted iterator throws.
    if (begin) input_str = if (input.isDefined) input.get.next() else readLine("DIFT> ")
    else {
      // The leading space keeps the last token of the previous line from fusing with the first
      // token of this one.
      input_str = if (input.isDefined) " " + input.get.next() else Option(readLine()).map(" " + _).orNull
    }
    // readLine gives null once standard input has ended, and the loop then exits as at the end of a file.
    if (input_str == null) return null
    if (output.isDefined) output.get.write(input_str + "\n")
    // The trailing " \n" is what the ";;" check in loop strips off; the output file gets the line
    // without it.
    input_str + " \n"
  }

  /**
   * Auxiliary method - Check optional output file.
   *
   * The output file is created if it does not exist.
   *
   * Note: Overwrite any existing file with the same name.
   *
   * @param output_file Optional argument to the (output) file.
   * @return Optional PrintWriter variable.
   */
  private def checkOutputFile(output_file: Option[String]): (Option[PrintWriter]) = {
    if (output_file.isDefined) {
      val file = new File(output_file.get)
      // PrintWriter on a File truncates an existing file and throws FileNotFoundException if it
      // cannot be created.
      Some(new PrintWriter(file))
    }
    else None
  }

  /**
   * Auxiliary method - Check optional input file.
   *
   * In case the input file is defined, an Source and iterator are
   * created to be passed on. In case the file does not exist, the
   * interpreter is terminated.
   *
   * @param input_file Optional argument to the (input) file.
   * @return Optional Iterator[String], Optional Source tuple variable.
   */
  private def checkInputFile(input_file: Option[String]): (Option[Iterator[String]], Option[Source]) = {
    if (input_file.isDefined) {
      val file = new File(input_file.get)
      if (!file.exists()) {
        println(s"Could not find input file: ${input_file.get}")
        exit()
      }
      // The Source is returned alongside its iterator so closeFilesAndExit can close it.
      val source = Source.fromFile(input_file.get)
      (Some(source.getLines()), Some(source))
    }
    else (None, None)
  }

  /**
   * Auxiliary method - Flush optional debug and output file.
   *
   * @param debugLog Optional debug file.
   * @param output   Optional output file.
   */
  private def flushFiles(debugLog: Option[PrintWriter], output: Option[PrintWriter]) = {
    if (debugLog.isDefined) debugLog.get.flush()
    if (output.isDefined) output.get.flush()
  }

  /**
   * Auxiliary method - Close optional input and output file and exit.
   *
   * @param debugLog    Optional debug file.
   * @param output      Optional output file.
   * @param source_file Optional Source variable to input_file.
   */
  private def closeFilesAndExit(debugLog: Option[PrintWriter], output: Option[PrintWriter], source_file: Option[Source]) = {
    if (debugLog.isDefined) debugLog.get.close()
    if (output.isDefined) output.get.close()
    if (source_file.isDefined) source_file.get.close()
    exit()
  }

  /**
   * Auxiliary method - Check EOF (End-Of-File).
   *
   * @param input Optional input file.
   * @return true if the input file is defined and has no more lines.
   */
  private def checkEOF(input: Option[Iterator[String]]): Boolean = {
    // Without an input file this is always false, so interactive mode ends on "#exit" or when
    // parseInput finds the end of standard input.
    if (input.isDefined) !input.get.hasNext
    else false
  }

  /**
   * Starts the interpreter's main loop.
   *
   * Interpreter terminates when:
   * - '#exit' is read from command line (user)
   * - EOF is reached, when reading from an input_file or from standard input
   *
   * @param input_file  Optional filename to an input file
   * @param output_file Optional filename to an output file
   * @param debug       Optional filename to a debug file
   */
  private def loop(input_file: Option[String], output_file: Option[String], debug: Option[String], lattice_file: String) {
    if (!new File(lattice_file).exists()) {
      println(s"Could not find lattice configuration file: $lattice_file")
      exit()
    }
    println("Generating security lattice...")
    val security_lattice = generateLatticeFromFile(lattice_file)
    println("Security lattice generated!")
    val parser = new LambdaParser
    val input_result = checkInputFile(input_file)

    var output = checkOutputFile(output_file)
    var debugLog = checkOutputFile(debug)

    val input_lines = input_result._1
    val source_file = input_result._2

    val typecheck = new Typechecker(security_lattice, debugLog)

    var counter = 1
    var sourceCode: String = ""
    while (true) {
      if (checkEOF(input_lines)) closeFilesAndExit(debugLog, output, source_file)
      sourceCode = Option(parseInput(input_lines, output, begin = true)).getOrElse(closeFilesAndExit(debugLog, output, source_file))
      typecheck.clean()
      // "#exit" is recognized only as the first line of a program; trim removes the appended "
      // \n".
      if (sourceCode.trim.equals("#exit")) closeFilesAndExit(debugLog, output, source_file)
      // keep reading lines until the program is terminated by ";;"
      while (!sourceCode.substring(0, sourceCode.length - 2).trim.endsWith(";;")) {
        // At EOF the interpreter exits, and a program not yet closed by ";;" is dropped
        // unevaluated.
        if (checkEOF(input_lines)) closeFilesAndExit(debugLog, output, source_file)
        sourceCode += Option(parseInput(input_lines, output, begin = false)).getOrElse(closeFilesAndExit(debugLog, output, source_file))
      }
      parser.parse(sourceCode) match {
        case parser.Success(program, _) =>
          try {
            val resultTypechecker = typecheck.typecheckWithReturn(program, sourceCode)
            val result =
              if (resultTypechecker._1.isDefined)
                "Type: " + print.printType(resultTypechecker._1.get)
              else resultTypechecker._2.get
            if (output.isDefined) output.get.write("\n" + result + "\n")
            else println(result)
          } catch {
            case typeErr: TypeCheckException =>
              if (output.isDefined) output.get.write("\n" + typeErr.getErrorMsg + "\n")
              else println(typeErr.getErrorMsg)
          }
        case err: parser.NoSuccess =>
          // Syntax errors always go to the console, even when an output file is set.
          println(s"Syntax error: $err")
      }
      // Flushing after each program keeps the results written so far on disk.
      flushFiles(debugLog, output)
      counter += 1
    }
  }

  def main(args: Array[String]): Unit = {
    var lattice_file: String = "default_lattice"
    var debug_file: Option[String] = None
    var input_file: Option[String] = None
    var output_file: Option[String] = None
    // Options are read in order and a repeated option overwrites the earlier value; -help or any
    // unknown argument exits at once, before the interpreter starts.
    if (args.length != 0) {
      val it = args.iterator
      while (it.hasNext) {
        val arg = it.next()
        arg match {
          case "-help" =>
            println("Options:")
            println(" -debug <path_to_debug_file> to write debug information in the given filename")
            println(" -input <filename> to read (multiple) programs from a file.")
            println(" -output <filename> to write typechecker's result(s) to a file.")
            println(" -lattice <filename> to choose a configuration file to generate the security lattice. Default is configuration file 'default_lattice'.")
            println(" -help to show all options avaiable")
            exit()
          case "-input" =>
            if (it.hasNext) {
              input_file = Option(it.next())
            }
            else {
              println("Option error! Expected filname: -input <path_to_input_file>")
              exit()
            }
          case "-output" =>
            if (it.hasNext) {
              output_file = Option(it.next())
            }
            else {
              println("Option error! Expected filname: -output <path_to_output_file>")
              exit()
            }
          case "-debug" =>
            if (it.hasNext) {
              debug_file = Option(it.next())
            }
            else {
              println("Option error! Expected filname: -debug <path_to_debug_file>")
              exit()
            }
          case "-lattice" =>
            if (it.hasNext) {
              lattice_file = it.next()
            }
            else {
              println("Option error! Expected lattice filename: -lattice <filename>")
              exit()
            }
          case _ =>
            println("Invalid option!")
            println("Options:")
            println(" -debug <path_to_debug_file> to write debug information in the given filename")
            println(" -input <filename> to read (multiple) programs from a file.")
            println(" -output <filename> to write typechecker's result(s) to a file.")
            println(" -lattice <filename> to choose a configuration file to generate the security lattice. Default is configuration file 'default_lattice'.")
            println(" -help to show all options avaiable")
            exit()
        }
      }
    }
    loop(input_file, output_file, debug_file, lattice_file)
  }
}
