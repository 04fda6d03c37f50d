/*
 * Integer type, equal only to IntType; substitution returns the same instance since nothing inside
 * can change.
 */
package type_system

case class IntType() extends Type {
  override def isEquals(other: Type): Boolean = other match {
    case IntType() => true
    case _ => false
  }

  override def subst[T](variable: String, value: T): Type = this
}
