/*
 * Turns AST nodes, types and security labels back into concrete-syntax text. apply matches each
 * node kind and builds its string, mostly through the p interpolator of the implicit
 * PrettyPrinting class, which hands each interpolated node to parensIfNeeded; that method calls
 * apply again, so printing recurses down the tree. Identifiers, literals, records and collections
 * are spliced bare, and every other sub-expression is wrapped in parentheses. Types, labels and
 * comma-separated lists are printed by PrettyPrinting methods reached through a fresh instance on
 * StringContext("", ""), whose two empty parts make p(a) yield just the rendered argument.
 */
package ast

import type_system._

/**
 * We are going to print each AST in terms of the concrete language API!
 */
class PrettyPrinter {

  /**
   * Delegates to pt, so a secured int labelled LOW with no indexes prints as int^LOW.
   */
  def printType(t: Type): String = PrettyPrinting(StringContext("", "")).pt(t)

  /**
   * Prints a security label with its indexes, e.g. LOW(p1, p2).
   */
  def printLabel(l: SecurityLabel): String = PrettyPrinting(StringContext("", "")).psl(l)

  /**
    * Implicit class to pretty print each Expr using a similar API
    * available when programming in our FG extension.
    */
  implicit class PrettyPrinting(val sc: StringContext) {

    /**
     * Each argument goes through parensIfNeeded before splicing, so p"$a * $b" with a = ASTAdd(x,
     * 1) and b = ASTId(y) gives (x + 1) * y.
     */
    def p(args: AST*): String = {
      sc.s(args map (expr => parensIfNeeded(expr)): _*)
    }

    def prec(args: (List[(String,SType,AST)])): String = { // [c1: int^LOW = 0, c2: bool^LOW = true]
      var pp = ""
      args.foreach{
        a => pp = pp + (a._1 + ": " + pt(a._2) + " = " + apply(a._3) + ", ")
      }
      // Drops the trailing ", " left by the loop, e.g. one field gives "c1: int^LOW = 0, " and
      // then "c1: int^LOW = 0"; no fields give "".
      if (args.isEmpty) pp else pp.substring(0, pp.length-2)
    }

    /**
     * Lambda parameters print as name:type with no space after the colon, and the trailing ", " is
     * cut as in prec.
     */
    def plistexpT(args: (List[(String, SType)])): String = {
      var pp = ""
      args.foreach{
        a => pp = pp + (a._1 + ":" + pt(a._2) + ", ")
      }
      if (args.isEmpty) pp else pp.substring(0, pp.length-2)
    }

    /**
     * Each element passes through p on the empty-parts context, so ids and literals stay bare
     * while an application or operator is parenthesised.
     */
    def plistexp(args: (List[AST])) = {
      var pp = ""
      args.foreach{
        a => pp = pp + (p(a) + ", ")
      }
      if (!args.isEmpty) pp.substring(0, pp.length-2) else pp
    }

    /**
     * Joins plain strings with ", ", e.g. List(a, b) gives a, b.
     */
    def slist(args: (List[String])): String = {
      var pp = ""
      args.foreach{
        a => pp = pp + (sc.s(a) + ", ")
      }
      pp.substring(0, pp.length-2)
    }

    /**
     * Recurses through nested types, e.g. a reference to a LOW int prints as ref(int^LOW).
     */
    def pt(ttype: Type): String = {
      ttype match {
        case NamedType(name) => s"$name"
        case BoolType() => "bool"
        case IntType() => "int"
        case CmdType() => "cmd"
        case RefType(stype: SType) => "ref(" + pt(stype) + ")"
        case CollectionType(elements: SType) => "{ " + pt(elements) + " }"
        // With no parameters ps stays empty and is not cut, giving (Pi().L; T).
        case DependentFunctionType(params: Seq[(String,SType)], rtype: SType, pcLabel) => // (Pi(y: int^LOW).LOW; int^LOW)
            var ps = ""
            params.foreach{
                x => ps = ps + (x._1 + ": " + pt(x._2) + ", ")
            }
            "(Pi(" + (if (params.isEmpty) ps else ps.substring(0, ps.size-2)) + ")." + psl(pcLabel) + "; " + pt(rtype) + ")"
        // Only the field list is printed; the second component of the sum type is ignored.
        case DependentSumType(fields: Seq[(String, SType)], _) => // Sigma[x: int, b: bool]
            var fs = ""
            fields.foreach{
                x => fs = fs + (x._1 + ": " + pt(x._2) + ", ")
            }
            if (fields.isEmpty) "Sigma[]" else "Sigma[" + fs.substring(0, fs.size-2) + "]"
        case SecurityType(ttype, label) =>
            ttype match {
              // A labelled collection drops its outer label, so it prints as { int^LOW } rather
              // than { int^LOW }^L.
              case _: CollectionType => pt(ttype)
              case _ => pt(ttype) + "^" + psl(label)
            }
      }
    }

    /**
     * An unindexed label prints as its bare name; otherwise each index is printed by pindex and
     * the list is closed in parentheses.
     */
    def psl(sl: SecurityLabel) : String = { // LOW(p1, p2, p3)
      if (sl.indexes.isEmpty) {
        sl.label
      } else {
        var indexesString = ""
        sl.indexes.foreach{
            i:Index => indexesString = indexesString + (pindex(i) + ", ")
        }
        sl.label + "(" + indexesString.substring(0, indexesString.size-2) + ")"
      }
    }

    def pindex(index: Index): String = {
      index match {
        case BotIndex() => "BOT"
        case IntIndex(n) => n.toString
        case BoolIndex(bool) => bool.toString
        case TopIndex() => "TOP"
        case FieldOrVarIndex(variable: String) => variable //LOCAL VAR or FIELD
      }
    }
  }

  /**
   * Decides which sub-expressions need parentheses when spliced: names, literals, collections and
   * records are unambiguous, anything else gets them.
   */
  def parensIfNeeded(expr: AST): String = {
    expr match {
      case ASTId(name, _) => name
      case ASTBoolLit(bool, _) => apply(expr)
      case ASTNumLit(n, _) => apply(expr)
      case ASTCollection(e, _) => apply(expr)
      case ASTRecord(fields, _) => apply(expr)
      case _ => "(" + apply(expr) + ")"
    }
  }

  /**
   * Prints a record field as name:type= value, using the SType's own string form rather than pt.
   */
  def parensIfNeeded(expr: (String,SType,AST)): String = expr match {
    case (m, _, _) => m + ":" + expr._2 + "= " + parensIfNeeded(expr._3)
  }

  def apply(expr: AST): String = {

    expr match {
      case ASTTypeDef(_, _, e) => p"$e"
      // An empty collection keeps its element type after the braces, e.g. { }: int.
      case ASTEmpty(tipo) => "{ }: " + PrettyPrinting(StringContext("", "")).pt(tipo)
      case ASTLambda(arg, body, _, _) =>
        "fun " + PrettyPrinting(StringContext("", "")).plistexpT(arg) + " => " + p"$body"
      case ASTApp(fun, arg, _) =>
        p"$fun" + "(" + PrettyPrinting(StringContext("", "")).plistexp(arg) + ")"
      // Core
      case ASTId(name, _) => s"$name"
      case ASTBoolLit(bool, _) => s"$bool"
      case ASTNumLit(n, _) => s"$n"
      case ASTUnitLit(_) => "unit"
      case ASTFieldAccess(rec, field, _) => p"$rec." + s"$field"
      case ASTIf(e1, e2, e3, _) =>
        // A null else branch selects the one-armed form.
        if (e3 == null) p"if $e1 then $e2" else p"if $e1 then $e2 else $e3"
      // Primitives
      case ASTEqual(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 = $e2"
      case ASTAdd(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 + $e2"
      case ASTSub(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 - $e2"
      case ASTMul(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 * $e2"
      case ASTDiv(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 / $e2"
      case ASTAnd(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 and $e2"
      case ASTOr(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 or $e2"
      case ASTNot(e: AST, _) if (e != null) => p"not $e"
      // Objects
      case ASTRecord(fields, _) =>
        "[" + PrettyPrinting(StringContext("", "")).prec(fields) + "]"
      // Both the bound expression and the body go through p, so let x = 1 in y prints without
      // parentheses but an application body gets them.
      case ASTLet(x, _, e1, e2, _) => s"let $x" + " = " + p"$e1 in $e2"
      case ASTCons(e1, e2, _) => p"$e1::$e2"
      case ASTCollection(e, _) => "{" + PrettyPrinting(StringContext("", "")).plistexp(e) + "}"
      case ASTFirst(e, _) => "first(" + p"$e" + ")"
      // The third binder's type is not printed; the loop body sits inside literal braces.
      case ASTForeach(x, e1, y, _, e2, e3, _) =>
        s"foreach ($x in " + p"$e1) with " + s"$y = " + p"$e2 do { $e3 }"
      // References
      case ASTRef(e, _, _) => p"ref" + p" $e"
      case ASTAssign(e1: AST, e2: AST, _) if (e1 != null && e2 != null) => p"$e1 := $e2"
      case ASTDeref(e: AST, _) if (e != null) => p"!$e"
      // Helpers and SafeFG
      case ASTUpCast(e, cast, _) if (e != null) =>
        "[" + PrettyPrinting(StringContext("", "")).pt(cast) + "]" + p"$e"
      case ASTDownCast(e, castLabel, _) =>
        "downcast(" + p"$e" + ", " + PrettyPrinting(StringContext("", "")).psl(castLabel) + ")"
      // Programs
      case ASTGLet(x, e1, _) => s"let $x = " + p"$e1"
      case ASTGlobalTypeDef(name, ttype) => s"type $name = " + PrettyPrinting(StringContext("", "")).pt(ttype)
      case ASTClearDef(_) => "clear"
    }
  }
}
