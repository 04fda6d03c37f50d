package type_system

import ast.{LambdaParser, PrettyPrinter}
import exceptions.TypeCheckException
import org.junit.Assert._
import org.junit.Test
import scalax.collection.GraphEdge.DiEdge

class TypecheckerTest {

  private val LOW = SecurityLabel("LOW", Nil)
  private val HIGH = SecurityLabel("HIGH", Nil)
  // The lattice that the file line "LOW ~> HIGH" gives
  private val lattice = new SecurityLattice(
    List(SecurityLabel("BOT", Nil), SecurityLabel("TOP", Nil), LOW, HIGH), List(DiEdge(LOW, HIGH)), Nil)
  private val parser = new LambdaParser
  private val checker = new Typechecker(lattice, None)

  /**
   * @return what the interpreter prints for the program
   */
  private def check(program: String): String = parser.parse(program) match {
    case parser.Success(ast, _) =>
      checker.clean()
      try {
        val (t, message) = checker.typecheckWithReturn(ast, program)
        t.map("Type: " + new PrettyPrinter().printType(_)).getOrElse(message.get)
      } catch {
        case e: TypeCheckException => e.getErrorMsg
      }
    case failure => fail(failure.toString); ""
  }

  @Test def operationsJoinTheOperandsLabels(): Unit = {
    assertEquals("Type: int^LOW", check("let x: int^LOW = 5 in x * 2 - 1;;"))
    assertEquals("Type: bool^HIGH", check("let h: bool^HIGH = true in h and not false;;"))
    assertEquals("Illegal operands exception: int expected,\n found bool^BOT!", check("1 + true;;"))
    assertEquals("Illegal operands exception: bool expected,\n found int^BOT!", check("true or 1;;"))
  }

  @Test def equalityNeedsEqualIntOrBoolOperands(): Unit = {
    assertEquals("Type: bool^LOW", check("let x: int^LOW = 5 in x = 1;;"))
    assertEquals("Illegal operands exception: operand's types must be the same, found int and bool!", check("1 = true;;"))
    assertEquals("Illegal operands exception: either one these types List(int, bool) expected, found cmd^BOT!",
      check("unit = unit;;"))
  }

  @Test def conditionalTakesTheConditionsLabel(): Unit = {
    assertEquals("Type: int^HIGH", check("let h: bool^HIGH = true in if h then 1 else 2;;"))
    assertEquals("Type: cmd^HIGH", check("let h: bool^HIGH = true in if h then 1;;"))
    assertEquals("Illegal operands exception: bool expected,\n found int^BOT!", check("if 1 then 2 else 3;;"))
    assertEquals("Branches type do not match!\n Then branch type: int^BOT\n Else branch type: bool^BOT",
      check("if true then 1 else false;;"))
  }

  @Test def letBindsTheDeclaredType(): Unit = {
    assertEquals("Type: int^HIGH", check("let x: int^HIGH = 1 in x;;"))
    assertEquals("Wrong type: Expected declared type bool^LOW but found type int^BOT", check("let x: bool^LOW = 1 in x;;"))
    assertEquals("Wrong type: Expected declared type int^LOW but found type int^HIGH",
      check("let h: int^HIGH = 1 in let x: int^LOW = h in x;;"))
    assertEquals("Name <x> is already declared!", check("let x = 1 in let x = 2 in x;;"))
    assertEquals("Identifier y not declared!", check("y;;"))
  }

  @Test def applicationSubstitutesDependentArguments(): Unit = {
    assertEquals("Type: (Pi(x: int^LOW).BOT; int^LOW)^BOT", check("fun x: int^LOW => x + 1;;"))
    val f = "let f = fun x: int^BOT, y: int^User(x) => y in "
    assertEquals("Type: int^User(7)", check(f + "f(7, 5);;"))
    assertEquals("Type: int^User(k)", check("let k = 3 in " + f + "f(k, 5);;"))
    assertEquals("Type: int^LOW", check("let f = fun x: int^BOT, y: int^LOW => y in f(3 + 4, 5);;"))
    assertEquals("Constraint not well formed: Expression 3 + 4 is not pure!", check(f + "f(3 + 4, 5);;"))
    assertEquals("Wrong type on arguments: Expected declared type int^User(7) but found type int^HIGH!",
      check("let h: int^HIGH = 1 in " + f + "f(7, h);;"))
    assertEquals("Illegal number of arguments exception: arguments and parameters size do not match!", check(f + "f(1);;"))
    assertEquals("An unexpected error occurred... get your act together already!", check("1(2);;"))
  }

  @Test def functionsRunOnlyWhereTheContextMayFlowToTheirLabel(): Unit = {
    val call = "let h: bool^HIGH = true in let f = fun x: int^LOW => x in if h then f(1) else 2;;"
    assertEquals("Insecure flow detected from label HIGH to label BOT!", check(call))
    assertEquals("Type: int^HIGH", check("let h: bool^HIGH = true in let f = if h then fun x: int^HIGH => x else fun x: int^HIGH => x in if h then f(1) else 2;;"))
  }

  @Test def labelsNameOnlyBoundVariablesAndEarlierParameters(): Unit = {
    assertEquals("Well-formedness exception: Type int^User(z) is not well formed!", check("fun y: int^User(z) => y;;"))
    assertEquals("Well-formedness exception: Type int^User(x) is not well formed!",
      check("fun y: int^User(x), x: int^BOT => y;;"))
    assertEquals("Type: (Pi(y: int^User(z)).BOT; int^User(z))^BOT", check("let z = 1 in fun y: int^User(z) => y;;"))
    assertEquals("Type: int^BOT",
      check("let f = fun g: (Pi(x: int^BOT, y: int^User(x)).BOT; int^User(x))^BOT => 1 in 2;;"))
  }

  @Test def globalNamesLastUntilClear(): Unit = {
    assertEquals("Global name <g> declared with type int^BOT", check("let g = 5;;"))
    assertEquals("Type: int^BOT", check("g + 1;;"))
    assertEquals("Global name <g> is already declared!", check("let g = 6;;"))
    assertEquals("Name <g> is already declared!", check("let g = 6 in g;;"))
    // An error leaves a local scope and a raised pc behind, which clean drops
    assertEquals("Identifier y not declared!", check("let h: bool^HIGH = true in let a = 1 in if h then y else 1;;"))
    assertEquals("Type: (Pi(a: int^LOW).BOT; int^LOW)^BOT", check("fun a: int^LOW => a;;"))
    assertEquals("Global definitions cleared", check("clear;;"))
    assertEquals("Identifier g not declared!", check("g;;"))
  }
}
