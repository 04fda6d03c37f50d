/*
 * Runs programs through the parser and the type checker and compares what the interpreter would
 * print: either "Type: " with the printed type, a definition message, or the error message of the
 * broken rule. One lattice, with LOW below HIGH, is used throughout.
 */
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
  /**
   * JUnit makes a new test instance per test method, so each test starts with fresh global
   * definitions. Within a test, globals carry over between check calls.
   */
  private val checker = new Typechecker(lattice, None)

  /**
   * @return what the interpreter prints for the program
   */
  private def check(program: String): String = parser.parse(program) match {
    case parser.Success(ast, _) =>
      // Each program starts after clean, so scopes or a raised pc left by an earlier failed
      // program do not leak into it.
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
    // Each operand is int; labels join as LOW, BOT and BOT, giving LOW.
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
    // Both branches are int^BOT, so the result label is BOT joined with the condition's HIGH.
    assertEquals("Type: int^HIGH", check("let h: bool^HIGH = true in if h then 1 else 2;;"))
    // With no else branch, the result is cmd labelled with the condition.
    assertEquals("Type: cmd^HIGH", check("let h: bool^HIGH = true in if h then 1;;"))
    assertEquals("Illegal operands exception: bool expected,\n found int^BOT!", check("if 1 then 2 else 3;;"))
    assertEquals("Branches type do not match!\n Then branch type: int^BOT\n Else branch type: bool^BOT",
      check("if true then 1 else false;;"))
  }

  @Test def letBindsTheDeclaredType(): Unit = {
    assertEquals("Type: int^HIGH", check("let x: int^HIGH = 1 in x;;"))
    assertEquals("Wrong type: Expected declared type bool^LOW but found type int^BOT", check("let x: bool^LOW = 1 in x;;"))
    // h is HIGH, which cannot flow to x's declared LOW.
    assertEquals("Wrong type: Expected declared type int^LOW but found type int^HIGH",
      check("let h: int^HIGH = 1 in let x: int^LOW = h in x;;"))
    // A let may not shadow a name already in scope.
    assertEquals("Name <x> is already declared!", check("let x = 1 in let x = 2 in x;;"))
    assertEquals("Identifier y not declared!", check("y;;"))
  }

  @Test def applicationSubstitutesDependentArguments(): Unit = {
    assertEquals("Type: (Pi(x: int^LOW).BOT; int^LOW)^BOT", check("fun x: int^LOW => x + 1;;"))
    val f = "let f = fun x: int^BOT, y: int^User(x) => y in "
    // x = 7 is substituted into y's type and into the return type, giving int^User(7). The
    // argument 5 is BOT, which flows to User(7).
    assertEquals("Type: int^User(7)", check(f + "f(7, 5);;"))
    // An identifier argument substitutes its own name, so the label reads User(k).
    assertEquals("Type: int^User(k)", check("let k = 3 in " + f + "f(k, 5);;"))
    // No later type names x here, so the impure argument 3 + 4 is allowed.
    assertEquals("Type: int^LOW", check("let f = fun x: int^BOT, y: int^LOW => y in f(3 + 4, 5);;"))
    // y's label names x, so the argument for x must be a literal or an identifier.
    assertEquals("Constraint not well formed: Expression 3 + 4 is not pure!", check(f + "f(3 + 4, 5);;"))
    assertEquals("Wrong type on arguments: Expected declared type int^User(7) but found type int^HIGH!",
      check("let h: int^HIGH = 1 in " + f + "f(7, h);;"))
    // One argument for two parameters.
    assertEquals("Illegal number of arguments exception: arguments and parameters size do not match!", check(f + "f(1);;"))
    // 1 is not a function type, so the call fails as an unexpected error.
    assertEquals("An unexpected error occurred... get your act together already!", check("1(2);;"))
  }

  @Test def functionsRunOnlyWhereTheContextMayFlowToTheirLabel(): Unit = {
    val call = "let h: bool^HIGH = true in let f = fun x: int^LOW => x in if h then f(1) else 2;;"
    // f was made at pc BOT, so its context label is BOT. Calling it under "if h" gives a call
    // label of HIGH, which cannot flow to BOT.
    assertEquals("Insecure flow detected from label HIGH to label BOT!", check(call))
    // Both lambdas are made under pc HIGH, so f's context label is HIGH. The if also gives f the
    // label HIGH, so the call label HIGH may flow there.
    assertEquals("Type: int^HIGH", check("let h: bool^HIGH = true in let f = if h then fun x: int^HIGH => x else fun x: int^HIGH => x in if h then f(1) else 2;;"))
  }

  @Test def labelsNameOnlyBoundVariablesAndEarlierParameters(): Unit = {
    // z is neither bound nor an earlier parameter.
    assertEquals("Well-formedness exception: Type int^User(z) is not well formed!", check("fun y: int^User(z) => y;;"))
    assertEquals("Well-formedness exception: Type int^User(x) is not well formed!",
      check("fun y: int^User(x), x: int^BOT => y;;"))
    assertEquals("Type: (Pi(y: int^User(z)).BOT; int^User(z))^BOT", check("let z = 1 in fun y: int^User(z) => y;;"))
    // Inside a Pi type, y's label may name the earlier x, and the return type sees every
    // parameter.
    assertEquals("Type: int^BOT",
      check("let f = fun g: (Pi(x: int^BOT, y: int^User(x)).BOT; int^User(x))^BOT => 1 in 2;;"))
  }

  @Test def globalNamesLastUntilClear(): Unit = {
    assertEquals("Global name <g> declared with type int^BOT", check("let g = 5;;"))
    assertEquals("Type: int^BOT", check("g + 1;;"))
    // A second global let of the same name is refused.
    assertEquals("Global name <g> is already declared!", check("let g = 6;;"))
    // A local let is also refused, because the global g is in scope.
    assertEquals("Name <g> is already declared!", check("let g = 6 in g;;"))
    // An error leaves a local scope and a raised pc behind, which clean drops
    assertEquals("Identifier y not declared!", check("let h: bool^HIGH = true in let a = 1 in if h then y else 1;;"))
    // Had clean not dropped the failed program's raised pc, this lambda would carry HIGH rather
    // than BOT after its dot.
    assertEquals("Type: (Pi(a: int^LOW).BOT; int^LOW)^BOT", check("fun a: int^LOW => a;;"))
    assertEquals("Global definitions cleared", check("clear;;"))
    assertEquals("Identifier g not declared!", check("g;;"))
  }

  @Test def recordFieldsFitTheirTypesAfterEarlierFields(): Unit = {
    // The Sigma keeps the declared User(id); only the check uses id = 4.
    assertEquals("Type: Sigma[id: int^BOT, data: int^User(id)]^BOT", check("[id: int^BOT = 4, data: int^User(id) = 9];;"))
    // With id = 4 substituted, d's User(5) must flow to User(4), and it does not.
    assertEquals("Wrong type: Expected declared type int^User(4) but found type int^User(5)",
      check("let d: int^User(5) = 9 in [id: int^BOT = 4, data: int^User(id) = d];;"))
    // k is neither an earlier field nor a bound name.
    assertEquals("Well-formedness exception: Type int^User(k) is not well formed!", check("[id: int^BOT = 4, data: int^User(k) = 9];;"))
    assertEquals("Wrong type: Expected declared type int^LOW but found type bool^BOT", check("[a: int^LOW = true];;"))
  }

  @Test def fieldAccessTakesTheRecordsLabel(): Unit = {
    // Field b is HIGH, and joining it with the record's BOT label leaves HIGH.
    assertEquals("Type: bool^HIGH", check("let r = [a: int^LOW = 1, b: bool^HIGH = true] in r.b;;"))
    // The parameter's HIGH label raises field a from BOT to HIGH.
    assertEquals("Type: (Pi(p: Sigma[a: int^BOT]^HIGH).BOT; int^HIGH)^BOT", check("fun p: Sigma[a: int^BOT]^HIGH => p.a;;"))
    assertEquals("Field c not found!", check("let r = [a: int^LOW = 1] in r.c;;"))
    // A value that is not a record reports a missing field, not an unexpected error.
    assertEquals("Field c not found!", check("1.c;;"))
  }

  @Test def assignmentsMustNotLowerALabel(): Unit = {
    assertEquals("Type: ref(int^BOT)^BOT", check("ref 5;;"))
    // The up cast makes the cell's content type int^LOW.
    val r = "let r = ref [int^LOW]5 in "
    // Dereferencing gives the content type, joined with r's BOT label.
    assertEquals("Type: int^LOW", check(r + "!r;;"))
    assertEquals("Type: cmd^BOT", check(r + "r := 7;;"))
    // The value's HIGH label cannot flow into a LOW cell.
    assertEquals("Insecure flow detected from label HIGH to label LOW!", check("let h: int^HIGH = 1 in " + r + "r := h;;"))
    // Both assignments run under pc HIGH, which cannot flow into the LOW cell.
    assertEquals("Insecure flow detected from label HIGH to label LOW!",
      check("let h: bool^HIGH = true in " + r + "if h then r := 1 else r := 2;;"))
    assertEquals("Wrong type: Expected declared type int^LOW but found type bool^BOT", check(r + "r := true;;"))
    // Only a reference can be dereferenced.
    assertEquals("An unexpected error occurred... get your act together already!", check("!5;;"))
  }

  @Test def nodesKeepTheirTypes(): Unit = {
    val ref = parser.parse("ref [int^LOW]5;;").get.asInstanceOf[ast.ASTRef]
    checker.typecheckWithReturn(ref, "")
    assertEquals(SecurityType(RefType(SecurityType(IntType(), LOW)), SecurityLabel("BOT", Nil)), ref.astType)
    // ref.t holds the content type, separate from the node's reference type.
    assertEquals(SecurityType(IntType(), LOW), ref.t)
    assertEquals(SecurityType(IntType(), LOW), ref.e.asInstanceOf[ast.ASTUpCast].astType)
  }

  @Test def collectionsHoldOneType(): Unit = {
    // The head must equal the element type, and the result is a BOT collection of it.
    assertEquals("Type: { int^BOT }", check("0 :: {1, 2};;"))
    assertEquals("Type: int^BOT", check("first({1, 2});;"))
    assertEquals("Type: { int^LOW }", check("{ }: { int^LOW };;"))
    val illegal = "Illegal collection exception: all elements must have the same type!"
    assertEquals(illegal, check("{1, true};;"))
    assertEquals(illegal, check("true :: {1};;"))
    assertEquals(illegal, check("first(1);;"))
    // The written type of an empty literal must itself be a collection.
    assertEquals(illegal, check("{ }: int^LOW;;"))
  }

  @Test def foreachBodyFitsTheAccumulator(): Unit = {
    // The body must fit the declared accumulator type. Here s + x is int^BOT.
    assertEquals("Type: int^BOT", check("foreach (x in {1, 2, 3}) with s: int^BOT = 0 do { s + x };;"))
    assertEquals("Wrong type: Expected declared type int^BOT but found type bool^BOT",
      check("foreach (x in {1, 2}) with s: int^BOT = 0 do { x = 1 };;"))
    // The initial value true does not fit int^BOT.
    assertEquals("Wrong type: Expected declared type int^BOT but found type bool^BOT",
      check("foreach (x in {1, 2}) with s: int^BOT = true do { s };;"))
    // The down cast labels the collection HIGH, so the body runs under pc HIGH and cannot write
    // the LOW cell.
    assertEquals("Insecure flow detected from label HIGH to label LOW!",
      check("let r = ref [int^LOW]0 in foreach (x in downcast({1}, HIGH)) with s: cmd^BOT = unit do { r := x };;"))
  }

  @Test def castsRaiseOrLowerLabels(): Unit = {
    assertEquals("Cannot raise security label HIGH to the expected label LOW !", check("let h: int^HIGH = 1 in [int^LOW]h;;"))
    assertEquals("Wrong type: Expected declared type int^HIGH but found type bool^BOT", check("[int^HIGH]true;;"))
    // At pc BOT a down cast may lower HIGH to LOW.
    assertEquals("Type: int^LOW", check("let h: int^HIGH = 1 in downcast(h, LOW);;"))
    // Under pc HIGH the target LOW is below the context, so the cast is refused.
    assertEquals("Insecure down cast of context level: from label HIGH to label LOW!",
      check("let h: bool^HIGH = true in if h then downcast(1, LOW) else 2;;"))
    // A down cast is not pure, so it cannot stand for x in y's label.
    assertEquals("Constraint not well formed: Expression downcast(1, BOT) is not pure!",
      check("let f = fun x: int^BOT, y: int^User(x) => y in f(downcast(1, BOT), 5);;"))
  }

  @Test def typeNamesStandForTheirDefinitions(): Unit = {
    assertEquals("Type: int^HIGH", check("type N = int^HIGH in let x: N = 1 in x;;"))
    // A nested type definition may not reuse a name already defined.
    assertEquals("Type definition name <N> is already declared!", check("type N = int^LOW in type N = int^HIGH in 1;;"))
    // An up cast to an undefined type name fails when resolved.
    assertEquals("Type definition N is not declared!", check("[N]1;;"))
    assertEquals("Type definition <P> declared", check("type P = Sigma[a: int^LOW]^BOT;;"))
    // The global P stands for its Sigma type in the parameter, so p.a is int^LOW.
    assertEquals("Type: int^LOW", check("let f = fun p: P => p.a in f([a: int^LOW = 3]);;"))
    assertEquals("Type definition name <P> is already declared!", check("type P = int^LOW;;"))
    assertEquals("Global definitions cleared", check("clear;;"))
    // After clear, the name P can be defined again.
    assertEquals("Type definition <P> declared", check("type P = int^LOW;;"))
  }
}
