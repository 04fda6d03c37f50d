/*
 * Error types the type checker throws, all under one trait so callers can catch a single type and
 * print getErrorMsg. Each case class holds the offending types, security labels, names or
 * expressions as fields, and builds its message only when getErrorMsg is called. Types and labels
 * are rendered through PrettyPrinter, and plain names are joined in as they are.
 */
package exceptions

import ast.{AST, PrettyPrinter}
import type_system.{SType, SecurityLabel, Type}

/* Exception utilities for the type checker */
trait TypeCheckException extends Exception {
  /**
   * Each case builds its text here rather than through Exception's own message, so callers must
   * call getErrorMsg to get the readable description.
   */
  def getErrorMsg: String
}

/**
 * Compares argument types as SType, while DiffersFromDeclaredTypeException takes plain Type
 * values.
 */
case class ArgDiffersFromDeclaredTypeException(expected: SType, found: SType) extends TypeCheckException {
  /**
   * Each instance creates its own PrettyPrinter when it is constructed, and getErrorMsg reuses it
   * on every call.
   */
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Wrong type on arguments: Expected declared type " +
      printer.printType(expected) + " but found type " + printer.printType(found) + "!"
}

/**
 * The AST is rendered with the printer's apply method, not printType, because the offending value
 * is an expression rather than a type.
 */
case class ConstraintNotWellFormedException(exp: AST) extends TypeCheckException {
  val printer = new ast.PrettyPrinter
  override def getErrorMsg: String = "Constraint not well formed: Expression " + printer.apply(exp) + " is not pure!"
}

case class DiffersFromDeclaredTypeException(expected: Type, found: Type) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Wrong type: Expected declared type " + printer.printType(expected) + " but found type " + printer.printType(found)
}

case class EqualTypesException(ttype: Type, otype: Type) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Illegal operands exception: operand's types must be the same, found " +
      printer.printType(ttype) + " and " + printer.printType(otype) + "!"
}

case class FieldNotFoundException(f: String) extends TypeCheckException {
  override def getErrorMsg: String = "Field " + f + " not found!"
}

/**
 * Used for names declared at global scope; LetNameAlreadyExistsException carries the same kind of
 * message without the "Global" prefix.
 */
case class GlobalLetNameAlreadyExistsException(name: String) extends TypeCheckException {
  override def getErrorMsg: String = "Global name <" + name + "> is already declared!"
}

case class IdentifierNotDeclaredException(id: String) extends TypeCheckException {
  override def getErrorMsg: String = "Identifier " + id + " not declared!"
}

case class IllegalBranchesTypeException(t: Type, s: Type) extends TypeCheckException {
  val printer = new PrettyPrinter
  /**
   * The message spans three lines, with the then-branch type first and the else-branch type
   * second.
   */
  override def getErrorMsg: String =
    "Branches type do not match!\n Then branch type: " + printer.printType(t) + "\n Else branch type: " + printer.printType(s)
}

/**
 * The accepted type names are joined through List's own toString, so two names Int and Bool appear
 * as "List(Int, Bool)".
 */
case class IllegalEqualOperandsException(ttypes: List[String], otype: Type) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Illegal operands exception: either one these types " + ttypes +
      " expected, found " + printer.printType(otype) + "!"
}

case class IllegalOperandsException(ttype: Type, otype: Type) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Illegal operands exception: " + printer.printType(ttype) + " expected,\n found " + printer.printType(otype) + "!"
}

/**
 * Labels come in the order the cast goes, from lab1 down to lab2.
 */
case class InsecureCastException(lab1: SecurityLabel, lab2: SecurityLabel) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Insecure down cast of context level: from label " + printer.printLabel(lab1) + " to label " + printer.printLabel(lab2) + "!"
}

/**
 * The flow runs from lab1 to lab2, and the message reports them in that order.
 */
case class InsecureFlowException(lab1: SecurityLabel, lab2: SecurityLabel) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Insecure flow detected from label " + printer.printLabel(lab1) + " to label " + printer.printLabel(lab2) + "!"
}

/**
 * The value v is joined through its own toString rather than the printer, so variable "x" with v =
 * 3 gives "Invalid substitution: variable x/ 3".
 */
case class InvalidSubstitutionException[T](variable: String, v: T) extends TypeCheckException {
  val printer = new ast.PrettyPrinter
  override def getErrorMsg: String = "Invalid substitution: variable " + variable + "/ " + v
}

case class LetNameAlreadyExistsException(name: String) extends TypeCheckException {
  override def getErrorMsg: String = "Name <" + name + "> is already declared!"
}

case class TypeDefinitionNameAlreadyExistsException(name: String) extends TypeCheckException {
  override def getErrorMsg: String = "Type definition name <" + name + "> is already declared!"
}

case class TypeNameNotFoundException(name: String) extends TypeCheckException {
  override def getErrorMsg: String = "Type definition " + name + " is not declared!"
}

case class TypeNotWellFormedException(ttype: Type) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Well-formedness exception: Type " + printer.printType(ttype) + " is not well formed!"
}

/**
 * l1 is the label that could not be raised, and l2 is the label it was expected to reach.
 */
case class Unable2RaiseLabelException(l1: SecurityLabel, l2: SecurityLabel) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Cannot raise security label " + printer.printLabel(l1) + " to the expected label " + printer.printLabel(l2) + " !"
}

/**
 * Raised for a label that is not in the security lattice.
 */
case class UnexistantLabelException(label: SecurityLabel) extends TypeCheckException {
  val printer = new PrettyPrinter
  override def getErrorMsg: String =
    "Security label " + printer.printLabel(label) + " does not exist in the security lattice!"
}
