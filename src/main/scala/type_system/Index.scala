/*
 * Indexes that parameterise a security label are either fixed Boolean or integer constants or a
 * named field or variable. Only the named form reports a dependency, and only it is replaced by
 * subst, becoming a constant or another name. Equality holds only between indexes of the same kind
 * with equal contents.
 */
package type_system

import exceptions.InvalidSubstitutionException

// Algebra in Haskell syntax
// data Index = 
// BoolIndex     Bool 
// | IntIndex    Int 
// | FieldOrVar  String

trait Index {
  def isEquals(other: Index): Boolean
  def subst[T](variable: String, value: T): Index
  def getDependency: Option[String]
}

case class BoolIndex(bool: Boolean) extends Index {
  override def subst[T](variable: String, value: T): Index = this

  override def isEquals(other: Index): Boolean = other match {
    case BoolIndex(otherBool) => bool == otherBool
    case _ => false
  }

  def getDependency: Option[String] = None
}

case class IntIndex(n: Int) extends Index {
  override def subst[T](variable: String, value: T): Index = this

  override def isEquals(other: Index): Boolean = other match {
    case IntIndex(otherN) => n == otherN
    case _ => false
  }

  def getDependency: Option[String] = None
}

case class FieldOrVarIndex(variable: String) extends Index {
  /**
   * The parameter shadows the field, so this.variable is the index's own name; e.g.
   * FieldOrVarIndex("x").subst("x", 3) gives IntIndex(3), while a Double value throws.
   */
  override def subst[T](variable: String, value: T): Index = if (this.variable.equals(variable)) {
    value match {
      case vInt: Int => IntIndex(vInt)
      case vBool: Boolean => BoolIndex(vBool)
      case vStr: String => FieldOrVarIndex(vStr)
      case _ => throw new InvalidSubstitutionException(variable, value)
    }
  } else {
    this
  }

  override def isEquals(other: Index): Boolean = other match {
    case FieldOrVarIndex(otherVar) => variable.equals(otherVar)
    case _ => false
  }
  
  def getDependency: Option[String] = Some(variable)
}
