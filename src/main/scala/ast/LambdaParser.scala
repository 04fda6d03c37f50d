/*
 * Reads one top-level form of source text into an AST. The StdLexical scanner splits the text into
 * tokens using the delimiter and keyword sets. phrase(program) then requires a single form ending
 * in ";;" to use up every token. Expression rules go from the loosest binding (let, type, fun, if,
 * foreach, :=) through or, and, not, =, ::, additive, multiplicative, unary and postfix down to
 * atoms. Each level reads its operands at the next tighter level. Types have their own rules, and
 * labels come from the inherited SecurityLabelParsers.
 */
package ast

import type_system._
import scala.util.parsing.combinator.lexical.StdLexical

/**
 * Parser of the language's programs, reading the concrete syntax that PrettyPrinter writes. Every
 * astType is left null, but ASTEmpty's, which holds the written type.
 */
class LambdaParser extends SecurityLabelParsers {

  type Tokens = StdLexical
  val lexical = new StdLexical
  // StdLexical tries longer delimiters before shorter ones. So ";;", "=>", ":=" and "::" are each
  // read as one token, not as two single-character tokens.
  lexical.delimiters ++= ("( ) [ ] { } , . : ; ;; = => := :: + - * / ! ^".split(' '))
  // Reserved words come out as keywords, never as identifiers, so none of them can name a
  // variable, field or type. For example, "let first = 1" fails.
  lexical.reserved   ++= ("let in type fun if then else foreach with do or and not ref first downcast clear unit int bool cmd Pi Sigma bot BOT top TOP true false".split(' '))

  /**
   * ";;" closes each alternative on its own: `|` commits to the first success, so "let x = e" must
   * fail as a global let before it is read as the start of "let x = e in e2".
   */
  lazy val program:      P[AST] = ("clear" <~ ";;") ^^ { _ => ASTClearDef(null) } | (globalTypeDef <~ ";;") | (globalLet <~ ";;") | (expr <~ ";;")

  /**
   * A global let takes no type annotation; the bound name gets whatever type the checker finds for
   * the expression.
   */
  lazy val globalLet:    P[AST] = ("let" ~> ident) ~ ("=" ~> expr)                                  ^^ { case x ~ e => ASTGLet(x, e, null) }
  lazy val globalTypeDef: P[AST] = ("type" ~> ident) ~ ("=" ~> stype)                              ^^ { case n ~ t => ASTGlobalTypeDef(n, t) }

  // Expressions, loosest first
  lazy val expr:         P[AST] = let | typeDef | lambda | conditional | foreach | assign

  /**
   * With no ": type", orNull passes a null declared type. The checker reads that as binding x to
   * e1's type.
   */
  lazy val let:          P[AST] = ("let" ~> ident) ~ opt(":" ~> stype) ~ ("=" ~> expr) ~ ("in" ~> expr) ^^ { case x ~ t ~ e1 ~ e2 => ASTLet(x, t.orNull, e1, e2, null) }
  lazy val typeDef:      P[AST] = ("type" ~> ident) ~ ("=" ~> stype) ~ ("in" ~> expr)               ^^ { case n ~ t ~ e => ASTTypeDef(n, t, e) }
  /**
   * The body is a full expr and reaches as far right as it can, so "fun x: int^LOW => x + 1" takes
   * the whole sum as its body.
   */
  lazy val lambda:       P[AST] = ("fun" ~> rep1sep(param, ",")) ~ ("=>" ~> expr)                   ^^ { case ps ~ e => ASTLambda(ps, e, null, null) }
  /**
   * The then branch is a full expr, so an inner if keeps the else. "if c then if d then 1 else 2"
   * groups the else with d. A missing else gives null.
   */
  lazy val conditional:  P[AST] = ("if" ~> expr) ~ ("then" ~> expr) ~ opt("else" ~> expr)          ^^ { case c ~ t ~ e => ASTIf(c, t, e.orNull, null) }
  lazy val foreach:      P[AST] =
    ("foreach" ~> "(" ~> ident) ~ ("in" ~> expr <~ ")") ~ ("with" ~> param) ~ ("=" ~> expr) ~ ("do" ~> "{" ~> expr <~ "}") ^^ {
      // The doubled parentheses destructure the (name, type) pair that param yields.
      case x ~ e1 ~ ((y, t)) ~ e2 ~ e3 => ASTForeach(x, e1, y, t, e2, e3, null)
    }
  /**
   * The right side is a full expr, so "a := b := c" nests to the right. Without ":=", the orExpr
   * is returned as it is.
   */
  lazy val assign:       P[AST] = orExpr ~ opt(":=" ~> expr)                                        ^^ {
    case e1 ~ None => e1
    case e1 ~ Some(e2) => ASTAssign(e1, e2, null)
  }

  /**
   * This rule and the two-operand rules below are written left-recursively, so a chain groups to
   * the left: "1 - 2 + 3" becomes (1 - 2) + 3.
   */
  lazy val orExpr:       P[AST] = orExpr ~ ("or" ~> andExpr)                                        ^^ { case a ~ b => ASTOr(a, b, null) } | andExpr
  lazy val andExpr:      P[AST] = andExpr ~ ("and" ~> notExpr)                                      ^^ { case a ~ b => ASTAnd(a, b, null) } | notExpr
  /**
   * "not" applies to another notExpr, so "not not a" nests.
   */
  lazy val notExpr:      P[AST] = ("not" ~> notExpr)                                                ^^ { e => ASTNot(e, null) } | equal
  /**
   * Both sides are cons, so only one "=" is read at this level; "a = b = c" needs parentheses.
   */
  lazy val equal:        P[AST] = cons ~ ("=" ~> cons)                                              ^^ { case a ~ b => ASTEqual(a, b, null) } | cons
  /**
   * The right operand recurses into cons, so "1 :: 2 :: xs" groups as 1 :: (2 :: xs).
   */
  lazy val cons:         P[AST] = additive ~ ("::" ~> cons)                                         ^^ { case a ~ b => ASTCons(a, b, null) } | additive
  lazy val additive:     P[AST] =
    additive ~ ("+" ~> multiplicative)                                                              ^^ { case a ~ b => ASTAdd(a, b, null) } |
    additive ~ ("-" ~> multiplicative)                                                              ^^ { case a ~ b => ASTSub(a, b, null) } | multiplicative
  lazy val multiplicative: P[AST] =
    multiplicative ~ ("*" ~> unary)                                                                 ^^ { case a ~ b => ASTMul(a, b, null) } |
    multiplicative ~ ("/" ~> unary)                                                                 ^^ { case a ~ b => ASTDiv(a, b, null) } | unary
  /**
   * An up cast and a record both open with "[": the cast fails on the record's ":" and the record
   * is then read as an atom.
   */
  lazy val unary:        P[AST] =
    ("!" ~> unary)                                                                                  ^^ { e => ASTDeref(e, null) } |
    ("ref" ~> unary)                                                                                ^^ { e => ASTRef(e, null, null) } |
    ("[" ~> stype <~ "]") ~ unary                                                                   ^^ { case t ~ e => ASTUpCast(e, t, null) } | postfix
  /**
   * Calls and field accesses chain left to right: "f(1)(2).a" reads as ((f(1))(2)).a.
   */
  lazy val postfix:      P[AST] =
    postfix ~ ("(" ~> repsep(expr, ",") <~ ")")                                                     ^^ { case f ~ args => ASTApp(f, args, null) } |
    postfix ~ ("." ~> ident)                                                                        ^^ { case r ~ f => ASTFieldAccess(r, f, null) } | atom
  /**
   * "{ }" fails the collection alternative, which needs at least one element, and is then read as
   * an empty collection followed by ": type". A numeric literal too large for an Int makes toInt
   * throw NumberFormatException.
   */
  lazy val atom:         P[AST] =
    ("first" ~> "(" ~> expr <~ ")")                                                                 ^^ { e => ASTFirst(e, null) } |
    ("downcast" ~> "(" ~> expr) ~ ("," ~> label <~ ")")                                             ^^ { case e ~ l => ASTDownCast(e, l, null) } |
    numericLit                                                                                      ^^ { n => ASTNumLit(n.toInt, null) } |
    ("true" | "false")                                                                              ^^ { b => ASTBoolLit(b.toBoolean, null) } |
    "unit"                                                                                          ^^ { _ => ASTUnitLit(null) } |
    ident                                                                                           ^^ { x => ASTId(x, null) } |
    ("(" ~> expr <~ ")") |
    ("[" ~> rep1sep(field, ",") <~ "]")                                                             ^^ { fs => ASTRecord(fs, null) } |
    ("{" ~> rep1sep(expr, ",") <~ "}")                                                              ^^ { es => ASTCollection(es, null) } |
    ("{" ~> "}" ~> ":" ~> stype)                                                                    ^^ { t => ASTEmpty(t) }

  lazy val param:        P[(String, SType)] = ident ~ (":" ~> stype)                                ^^ { case x ~ t => (x, t) }
  /**
   * Every record field must carry its declared type as well as its value.
   */
  lazy val field:        P[(String, SType, AST)] = ident ~ (":" ~> stype) ~ ("=" ~> expr)          ^^ { case f ~ t ~ e => (f, t, e) }

  // Types and labels
  lazy val stype:        P[SType] = basicType | refType | collectionType | piType | sigmaType | namedType

  lazy val label:        P[SecurityLabel] = security_label | security_label_noindex
  /**
   * A base type is never written bare; it always needs "^label".
   */
  lazy val basicType:    P[SType] =
    ("int" ^^^ IntType() | "bool" ^^^ BoolType() | "cmd" ^^^ CmdType()) ~ ("^" ~> label)           ^^ { case t ~ l => SecurityType(t, l) }
  lazy val refType:      P[SType] = ("ref" ~> "(" ~> stype <~ ")") ~ ("^" ~> label)                ^^ { case t ~ l => SecurityType(RefType(t), l) }
  /**
   * A collection type has no written label; it is always labelled BOT.
   */
  lazy val collectionType: P[SType] = ("{" ~> stype <~ "}")                                        ^^ { t => SecurityType(CollectionType(t), SecurityLabel("BOT", Nil)) }
  /**
   * Written as "(Pi(params).pcLabel; returnType)^label", the label after the dot being the
   * function's context label.
   */
  lazy val piType:       P[SType] =
    ("(" ~> "Pi" ~> "(" ~> rep1sep(param, ",") <~ ")") ~ ("." ~> label) ~ (";" ~> stype <~ ")") ~ ("^" ~> label) ^^ {
      case ps ~ pc ~ r ~ l => SecurityType(DependentFunctionType(ps, r, pc), l)
    }
  /**
   * The one written label serves both as the Sigma type's own label and as the outer label.
   */
  lazy val sigmaType:    P[SType] = ("Sigma" ~> "[" ~> rep1sep(param, ",") <~ "]") ~ ("^" ~> label) ^^ { case fs ~ l => SecurityType(DependentSumType(fs, l), l) }
  /**
   * Any identifier that is not a keyword is taken as a type name, to be resolved later against the
   * type definitions.
   */
  lazy val namedType:    P[SType] = ident                                                           ^^ { n => NamedType(n) }

  /**
   * phrase succeeds only if the whole token stream is consumed. The result is a Success holding
   * the AST or a NoSuccess describing where reading stopped.
   */
  def parse(source: String): ParseResult[AST] = {
    val tokens = new lexical.Scanner(source)
    phrase(program)(tokens)
  }
}
