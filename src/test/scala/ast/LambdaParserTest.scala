/*
 * Tests the parser by parsing source text and either printing the AST back through PrettyPrinter
 * or comparing it with nodes built by hand. Types are tested by wrapping them in an empty
 * collection literal.
 */
package ast

import org.junit.Assert._
import org.junit.Test

class LambdaParserTest {

  private val parser = new LambdaParser
  private val printer = new PrettyPrinter

  /**
   * fail throws, so the null after it is never returned; it only satisfies the AST result type.
   */
  private def parse(program: String): AST = parser.parse(program) match {
    case parser.Success(ast, _) => ast
    case failure => fail(failure.toString); null
  }

  /**
   * The printer puts each compound operand in parentheses, so it shows how the parser grouped.
   */
  @Test def operatorsBindByPrecedenceAndAssociativity(): Unit = {
    // "1 - 2 + 3 * 4" shows that - and + group left and that * binds tighter than both.
    assertEquals("(1 - 2) + (3 * 4)", printer(parse("1 - 2 + 3 * 4;;")))
    assertEquals("(not a) or (b and (c = (1 + 2)))", printer(parse("not a or b and c = 1 + 2;;")))
    assertEquals("1::(2::xs)", printer(parse("1 :: 2 :: xs;;")))
    assertEquals("r := ((!r) + 1)", printer(parse("r := !r + 1;;")))
    assertEquals("((f(1))(2)).a", printer(parse("f(1)(2).a;;")))
    // The else belongs to the inner if, leaving the outer one with no else.
    assertEquals("if c then (if d then 1 else 2)", printer(parse("if c then if d then 1 else 2;;")))
  }

  @Test def bracketsOpenAnUpCastOrARecord(): Unit = {
    assertEquals(ASTUpCast(ASTNumLit(5, null), parseType("int^LOW"), null), parse("[int^LOW]5;;"))
    assertEquals(ASTRecord(List(("a", parseType("int^LOW"), ASTNumLit(5, null))), null), parse("[a: int^LOW = 5];;"))
  }

  @Test def globalDefinitionsEndAtTheSemicolons(): Unit = {
    assertEquals(ASTGLet("g", ASTNumLit(5, null), null), parse("let g = 5;;"))
    assertEquals(ASTLet("g", null, ASTNumLit(5, null), ASTId("g", null), null), parse("let g = 5 in g;;"))
    assertEquals(ASTClearDef(null), parse("clear;;"))
    // A missing operand before ";;" gives NoSuccess rather than an exception.
    assertTrue(parser.parse("1 + ;;").isInstanceOf[parser.NoSuccess])
  }

  @Test def typesReadAsTheyArePrinted(): Unit = {
    for (t <- Seq("(Pi(x: int^BOT, y: int^User(x, TOP, true)).LOW; ref({ bool^HIGH })^BOT)^TOP",
                  "Sigma[id: int^BOT, data: cmd^Doc(id)]^LOW", "T"))
      assertEquals(t, printer.printType(parseType(t)))
  }

  /**
   * An empty collection is the only node whose astType holds the written type, so it serves to
   * read a bare type.
   */
  private def parseType(t: String) = parse("{ }: " + t + ";;").asInstanceOf[ASTEmpty].astType
}
