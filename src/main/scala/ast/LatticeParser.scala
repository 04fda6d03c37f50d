/*
 * Parses a text of information-flow rules into triples of source label, target label and bound
 * variable names. Each rule is written `l1 ~> l2`, optionally prefixed by `forall [x, y]`, and the
 * whole text is zero or more rules. The label and index rules come from SecurityLabelParsers,
 * which reads tokens from the lexical set up here. parse and parseStream both wrap the program in
 * phrase, so any trailing unparsed token makes the whole result a failure.
 */
package ast

import type_system._
import scala.util.parsing.combinator.PackratParsers
import scala.util.parsing.combinator.lexical.StdLexical
import scala.util.parsing.combinator.syntactical._

class LatticeParser extends SecurityLabelParsers {

  type Tokens = StdLexical
  val lexical = new StdLexical
  // StdLexical splits multi-character delimiters such as `~>` and `//` by longest match, and `_`
  // is what lets id_index accept a wildcard index.
  lexical.delimiters ++= ("( ) ~> _ [ ] , / * //".split(' '))
  // Reserving `forall` keeps it from being read as an ident, so a label can never be named forall.
  lexical.reserved   ++= ("bot BOT top TOP true false forall".split(' '))

  // (SecurityLabel, SecurityLabel, Seq[String]) == (l1, l2, ctx) <==> (l1 -> l2)[ctx] i.e. l1 ~> l2
  lazy val program: P[Seq[(SecurityLabel, SecurityLabel, Seq[String])]] = instruction*

  /**
   * For example, `forall [x] A(x) ~> B` yields (A(x), B, Seq("x")), while `A ~> B` yields an empty
   * name list.
   */
  lazy val instruction:  P[(SecurityLabel, SecurityLabel, Seq[String])] = forall | flow
  /**
   * The indexed form must come first: if the bare name matched `A` in `A(1)`, the next "~>" would
   * fail on "(" with no retry of the other branch.
   */
  lazy val flow:         P[(SecurityLabel, SecurityLabel, Seq[String])] =
                                    ((security_label | security_label_noindex) ~ ("~>" ~> (security_label | security_label_noindex)))                      ^^ { case (l1 ~ l2) => (l1, l2, Seq.empty) }
  lazy val forall:       P[(SecurityLabel, SecurityLabel, Seq[String])] =
                                    "forall" ~> "[" ~> varList ~ ("]" ~> flow)                                                                           ^^ { case (v ~ l) => (l._1, l._2, v) }

  /**
   * repsep accepts zero names, so `forall []` gives the same triple as a plain flow.
   */
  lazy val varList: Parser[List[String]] = repsep(ident, ",")

  def parseStream(source: scala.util.parsing.input.Reader[Char]):
    ParseResult[Seq[(SecurityLabel, SecurityLabel, Seq[String])]] = {
    val tokens = new lexical.Scanner(source)
    phrase(program)(tokens)
  }

  def parse(source: String):
    ParseResult[Seq[(SecurityLabel, SecurityLabel, Seq[String])]] = {
    val tokens = new lexical.Scanner(source)
    phrase(program)(tokens)
  }
}

/**
 * The rules of a security label and its indexes, shared by the lattice file's parser and the
 * language's parser (LambdaParser). Each parser sets up its own lexical, with the delimiters
 * ( ) , and the reserved words bot BOT top TOP true false that these rules read.
 */
trait SecurityLabelParsers extends StdTokenParsers with PackratParsers {

  type P[+T] = PackratParser[T]

  lazy val security_label:          P[SecurityLabel] =
                                    ((ident | "BOT" | "bot" | "TOP" | "top") ~ ("(" ~> repsep(label_indexes, ",") <~ ")"))                               ^^ { case (lab~ind) => SecurityLabel(lab, ind) }

  lazy val security_label_noindex:  P[SecurityLabel] =
                                    ((ident | "BOT" | "bot" | "TOP" | "top"))                                                                          ^^ { case (x) => SecurityLabel(x, List.empty[Index]) }

  lazy val label_indexes:           P[Index] =
                                    // A written `_` becomes FieldOrVarIndex("_"). An index written
                                    // as `()` is valid and yields an empty index list.
                                    bot_index | top_index | int_index | bool_index | id_index

  lazy val bot_index:               P[Index] = ("BOT" | "bot")                                                                                              ^^^ { BotIndex() }
  lazy val top_index:               P[Index] = ("TOP" | "top")                                                                                              ^^^ { TopIndex() }
  /**
   * numericLit holds only digits, so a literal beyond the Int range makes toInt throw rather than
   * produce a parse failure.
   */
  lazy val int_index:               P[Index] = (numericLit)                                                                                                 ^^  { x => IntIndex(x.toInt)}
  lazy val bool_index:              P[Index] = ("true" | "false")                                                                                           ^^  { x => BoolIndex(x.toBoolean)}
  lazy val id_index:                P[Index] = (ident | "_")                                                                                                ^^  { x => FieldOrVarIndex(x) }
}
